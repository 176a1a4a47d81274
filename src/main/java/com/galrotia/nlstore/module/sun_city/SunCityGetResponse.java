package com.galrotia.nlstore.module.sun_city;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Current Sun help state: the active entry (null when there is none) and the preset sums to
 * choose from.
 */
public class SunCityGetResponse implements Serializable {
    public final SunCityActive active;
    /**
     * Declared as ArrayList<Integer> so NLApp.gson reads it with BadIntArrayDeserializer, which
     * also accepts the sums as strings or as [value, label] pairs and never yields null elements.
     */
    private final ArrayList<Integer> choices;

    public SunCityGetResponse(SunCityActive active, ArrayList<Integer> choices) {
        this.active = active;
        this.choices = choices;
    }

    /**
     * The preset sums in server order; null when the body has none.
     */
    public List<Integer> getChoices() {
        // Returns the stored list, not a copy, so callers must not modify it.
        return choices;
    }
}
