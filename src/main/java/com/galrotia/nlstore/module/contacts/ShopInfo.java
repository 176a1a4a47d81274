package com.galrotia.nlstore.module.contacts;

import java.io.Serializable;

/**
 * A company shop of a city; description (how to get there) and image_url may be null or empty.
 */
public class ShopInfo implements Serializable {
    public final String address;
    public final String schedule;
    public final String phone;
    /**
     * Check description and image_url for null and empty before showing the text or loading the
     * image.
     */
    public final String description;
    public final String image_url;

    public ShopInfo(String address, String schedule, String phone, String description, String image_url) {
        this.address = address;
        this.schedule = schedule;
        this.phone = phone;
        this.description = description;
        this.image_url = image_url;
    }
}
