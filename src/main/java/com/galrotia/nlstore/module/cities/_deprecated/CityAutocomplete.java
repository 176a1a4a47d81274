package com.galrotia.nlstore.module.cities._deprecated;

import java.io.Serializable;

/**
 * One entry of the old city autocomplete: the id, the short title and the full label.
 */
@Deprecated
public class CityAutocomplete implements Serializable {
    public final int id;
    public final String title;
    public final String label;

    /**
     * All three values are stored as given; nothing is checked or trimmed.
     */
    public CityAutocomplete(int id, String title, String label) {
        this.id = id;
        this.title = title;
        this.label = label;
    }
}
