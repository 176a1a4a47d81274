/*
 * Extends a region with its cities and an order URL, and uses the cities to derive a place name
 * for geocoding and whether the region is large.
 */
package com.galrotia.nlstore.module.contacts;

import java.io.Serializable;
import java.util.List;

public class RegionInfo extends RegionItem implements Serializable {
    public final List<CityInfo> cities;
    public final String e_order_url;

    public RegionInfo(RegionItem region_item, List<CityInfo> cities, String e_order_url) {
        super(region_item.pk, region_item.title, region_item.country_title);

        this.cities = cities;
        this.e_order_url = e_order_url;
    }

    /**
     * Picks the city with the most points, and the strict comparison keeps the first city on a
     * tie, so counts 3, 5, 5 choose the second city. With a null or empty city list it falls back
     * to getName().
     */
    public String name_for_geocoding() {
        if (cities == null || cities.size() <= 0)
            return getName();

        CityInfo biggest_city = cities.get(0);

        int max_count = biggest_city.point_count();

        for (CityInfo ci : cities) {
            final int count = ci.point_count();

            if (count > max_count) {
                max_count = count;
                biggest_city = ci;
            }
        }

        return country_title + ", " + biggest_city.name;
    }

    private static final int BIG_COUNT = 15;

    /**
     * True when the cities hold at least BIG_COUNT points in total; for example 10 + 5 = 15 counts
     * as big.
     */
    public boolean is_big() {
        int count = 0;

        for (CityInfo ci : cities)
            count += ci.point_count();

        return count >= BIG_COUNT;
    }
}
