package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * A point on the map as sent in the order request.
 */
public class LatLngPoint implements Serializable {
    /**
     * Floats, so a double coordinate loses precision when it is put here.
     */
    protected final float lat;
    protected final float lng;

    public LatLngPoint(float lat, float lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
