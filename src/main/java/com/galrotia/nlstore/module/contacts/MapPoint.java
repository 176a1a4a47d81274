package com.galrotia.nlstore.module.contacts;

import java.io.Serializable;

/**
 * A contact point on the map. point_type 0 opens the info panel with html and gets the orange
 * marker; 1 gets the black marker. status is the marker title ("Магазин" for shops).
 */
public class MapPoint implements Serializable {
    /**
     * Only 0 and 1 have a meaning here; html matters only for type 0.
     */
    public final int point_type;
    public final String status;
    public final String html;
    public final double lat;
    public final double lng;

    public MapPoint(int point_type, String status, String html, double lat, double lng) {
        this.point_type = point_type;
        this.status = status;
        this.html = html;
        this.lat = lat;
        this.lng = lng;
    }
}
