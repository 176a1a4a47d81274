/*
 * Immutable, serializable city record holding its display label, region and country with their
 * ids, plus a fallback instance and a string form that never comes out null.
 */
package com.galrotia.nlstore.module.cities;

import java.io.Serializable;

public class City implements Serializable {
    public final int id, region_id;
    public final boolean is_megalopolis;
    public final String city, region, label, country;
    public final int country_id;
    public City(int id, String label, String city, String region, int region_id, String country, int country_id, boolean is_megalopolis){
        this.id = id;
        this.label = label;
        this.city = city;
        this.region = region;
        this.region_id = region_id;
        this.country = country;
        this.country_id = country_id;
        this.is_megalopolis = is_megalopolis;
    }
    /**
     * Fallback that CityVM shows when NLPrefs has no stored city.
     */
    public static final City DEFAULT = new City(1878, "Россия, Москва", "Москва", "Москва и Московская область", 40, "Россия", 1, true);

    @Override
    public String toString() {
        // A city with a null name prints its id instead, so id 5 gives "city_id: 5".
        if (city != null) { return city; }
        else { return "city_id: " + id; }
    }
}
