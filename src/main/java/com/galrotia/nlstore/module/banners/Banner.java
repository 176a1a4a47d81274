package com.galrotia.nlstore.module.banners;

import com.google.gson.annotations.Expose;

/**
 * A main-screen banner, as the banners endpoint sends it and as the banners table keeps it. type
 * is "category", "product" or a web link, and link holds the category id, the product id or the
 * URL.
 */
public class Banner {

    /** порядок в таблице (не из JSON) */

    @Expose
    public int list_order;

    public final int id;

    public final String category_image;

    public final String main_image;

    /**
     * Read link according to type: a category id, a product id or a URL, all as strings.
     */
    public final String link;

    public final String type;

    public Banner(int list_order, int id, String category_image, String main_image, String link, String type) {
        // list_order comes from the caller, since the JSON has no order field.
        this.list_order = list_order;
        this.id = id;
        this.category_image = category_image;
        this.main_image = main_image;
        this.link = link;
        this.type = type;
    }
}
