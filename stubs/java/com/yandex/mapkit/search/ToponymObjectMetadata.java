// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.search;

import com.yandex.mapkit.geometry.Point;

public final class ToponymObjectMetadata {
    private final Address address;
    private final Point balloon_point;

    public ToponymObjectMetadata(Address address, Point balloon_point) {
        this.address = address;
        this.balloon_point = balloon_point;
    }

    public Address getAddress() {
        return address;
    }

    public Point getBalloonPoint() {
        return balloon_point;
    }
}
