/*
 * Holds one city as an id with its country title, short title and full title, and can be built
 * from an autocomplete entry by resolving the country's name through the app's string resources.
 */
package com.galrotia.nlstore.module.cities._deprecated;

import android.content.Context;

import com.galrotia.nlstore.module.cities.Country;

import java.io.Serializable;

@Deprecated
public class City implements Serializable {
    public final int city_id;
    public final String country_title;
    public final String city_title;
    public final String city_full_title;

    public City(int city_id, String country_title, String city_title, String city_full_title) {
        this.city_id = city_id;
        this.country_title = country_title;
        this.city_title = city_title;
        this.city_full_title = city_full_title;
    }

    public City(Context context, Country country, CityAutocomplete ca) {
        // country_name is passed to getString, so it holds a string resource id; the id, short
        // title and full title come from the autocomplete entry.
        this(ca.id, context.getString(country.country_name), ca.title, ca.label);
    }

    /**
     * True only when the id is positive and none of the three titles is null.
     */
    public boolean isRealValid() {
        return city_id > 0 && country_title != null && city_title != null && city_full_title != null;
    }

    @Override
    public String toString() {
        return city_title;
    }
}
