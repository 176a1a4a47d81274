/*
 * Identifies a region by pk and title and builds a display name for it that includes the country.
 */
package com.galrotia.nlstore.module.contacts;

import java.io.Serializable;

public class RegionItem implements Serializable {
    public final int pk;
    public final String title;
    public final String country_title;

    public RegionItem(int pk, String title, String country_title) {
        this.pk = pk;
        this.title = title;
        this.country_title = country_title;
    }

    /**
     * Leaves out the country when it equals the title: X and X give "X", while country X with
     * title Y gives "X, Y".
     */
    public String getName() {
        return title.equals(country_title)
                ? title
                : country_title + ", " + title;
    }
}
