package com.galrotia.nlstore.module.cities;

import java.io.Serializable;

/**
 * Answer holding one city; data is null when the server found none.
 */
public class CityResponse implements Serializable {
    /**
     * Check for null before reading the city.
     */
    public final City data;

    public CityResponse(City data) {
        this.data = data;
    }
}
