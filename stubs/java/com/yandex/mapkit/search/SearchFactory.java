// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.search;

public final class SearchFactory {
    private static final SearchFactory instance = new SearchFactory();

    public static SearchFactory getInstance() {
        return instance;
    }

    public SearchManager createSearchManager(SearchManagerType type) {
        return new SearchManager();
    }
}
