// Stand-in for Yandex MapKit, which no registry serves: no tiles, no geocoder; see MapKitFactory.
package com.yandex.mapkit.search;

public final class SearchOptions {
    public int search_types;

    public SearchOptions setSearchTypes(int search_types) {
        this.search_types = search_types;
        return this;
    }
}
