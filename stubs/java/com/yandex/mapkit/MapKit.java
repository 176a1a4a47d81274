// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit;

public final class MapKit {
    public int started;

    public void onStart() {
        started++;
    }

    public void onStop() {
        started--;
    }
}
