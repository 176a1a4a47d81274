package com.galrotia.nlstore.module.sun_city;

import java.io.Serializable;

/**
 * The user's active monthly Sun help entry; sum_r is its amount in roubles.
 */
public class SunCityActive implements Serializable {
    /**
     * Boxed: null when the server sends no sum.
     */
    public final Float sum_r;

    public SunCityActive(Float sum_r) {
        this.sum_r = sum_r;
    }
}
