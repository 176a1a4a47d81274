package com.galrotia.nlstore.module.cities;

import java.io.Serializable;

/**
 * Answer of a city search; data may be null or empty when nothing matched.
 */
public class CityListResponse implements Serializable {
    /**
     * Check both for null and for zero length before reading a city.
     */
    public final City[] data;

    public CityListResponse(City[] data) {
        this.data = data;
    }
}
