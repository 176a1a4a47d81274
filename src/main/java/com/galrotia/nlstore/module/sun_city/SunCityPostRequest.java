package com.galrotia.nlstore.module.sun_city;

import java.io.Serializable;

/**
 * Request to start Sun help. type 1 is a one-off payment, 2 a monthly one; only one of
 * sum_choices (a preset) and sum_other (a custom sum) is set, and the null one is left out of
 * the JSON.
 */
public class SunCityPostRequest implements Serializable {
    public final Integer type;
    /**
     * Leave the unused sum null, not 0, because Gson omits only null fields.
     */
    public final Integer sum_choices;
    public final Integer sum_other;

    public SunCityPostRequest(Integer type, Integer sum_choices, Integer sum_other) {
        this.type = type;
        this.sum_choices = sum_choices;
        this.sum_other = sum_other;
    }
}
