// Stand-in for Yandex MapKit, which no registry serves: no tiles; searches read a small geodata file; see MapKitFactory.
package com.yandex.mapkit.geometry;

public final class BoundingBox {
    private final Point south_west;
    private final Point north_east;

    public BoundingBox() {
        this(new Point(), new Point());
    }

    public BoundingBox(Point south_west, Point north_east) {
        this.south_west = south_west;
        this.north_east = north_east;
    }

    public Point getSouthWest() {
        return south_west;
    }

    public Point getNorthEast() {
        return north_east;
    }
}
