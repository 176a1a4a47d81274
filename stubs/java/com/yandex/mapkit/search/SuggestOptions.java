// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.search;

public final class SuggestOptions {
    public int suggest_types;

    public SuggestOptions setSuggestTypes(int suggest_types) {
        this.suggest_types = suggest_types;
        return this;
    }
}
