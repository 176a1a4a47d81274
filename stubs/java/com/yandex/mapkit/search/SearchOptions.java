// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.search;

public final class SearchOptions {
    public int search_types;

    public SearchOptions setSearchTypes(int search_types) {
        this.search_types = search_types;
        return this;
    }
}
