/*
 * Groups a city's name with three lists of points, counts the points and reports which lists have
 * entries; a null list counts as empty throughout.
 */
package com.galrotia.nlstore.module.contacts;

import java.io.Serializable;
import java.util.List;

public class CityInfo implements Serializable {
    public final String name;
    public final List<ShopInfo> shops;
    public final List<RCenterInfo> r_centers;
    public final List<StoreInfo> stores;

    public CityInfo(String name, List<ShopInfo> shops, List<RCenterInfo> r_centers, List<StoreInfo> stores) {
        this.name = name;
        this.shops = shops;
        this.r_centers = r_centers;
        this.stores = stores;
    }

    /**
     * Sums the sizes of the three lists, treating null as zero; for example 2 shops, a null
     * r_centers list and 3 stores give 5.
     */
    public int point_count() {
        final int shop_count = shops != null ? shops.size() : 0;
        final int r_center_count = r_centers != null ? r_centers.size() : 0;
        final int stores_count = stores != null ? stores.size() : 0;
        return shop_count + r_center_count + stores_count;
    }

    public boolean has_shops() {
        return shops != null && shops.size() > 0;
    }

    public boolean has_r_centers() {
        return r_centers != null && r_centers.size() > 0;
    }

    public boolean has_stores() {
        return stores != null && stores.size() > 0;
    }

    /**
     * False only when all three lists are null or empty.
     */
    public boolean has_any() {
        return has_shops() || has_r_centers() || has_stores();
    }
}
