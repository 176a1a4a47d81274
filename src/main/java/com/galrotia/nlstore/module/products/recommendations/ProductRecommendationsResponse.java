package com.galrotia.nlstore.module.products.recommendations;

import java.io.Serializable;
import java.util.List;

/**
 * One recommendation set for a product: a title, an icon URL (smile) and the recommended products.
 */
public class ProductRecommendationsResponse implements Serializable {
    public final String title;
    public final String smile;
    /**
     * Null when the JSON has no products key.
     */
    public final List<Product> products;

    public ProductRecommendationsResponse(String title, String smile, List<Product> products) {
        this.title = title;
        this.smile = smile;
        this.products = products;
    }

    /**
     * A recommended product as the store sends it. id is the catalog id, so the screen can open
     * the product and put it in the cart. price and pv are boxed and may be null.
     */
    public static class Product implements Serializable {
        /**
         * A missing id reads as 0, and a missing is_new or payment_present_allowed reads as false.
         */
        public final int id;
        public final String short_name;
        public final Float price;
        public final Float pv;
        /**
         * Thumbnail URLs; null when the server leaves the key out.
         */
        public final List<String> images_thumb_300;
        public final boolean payment_present_allowed;
        public final boolean is_new;

        public Product(int id, String short_name, Float price, Float pv, List<String> images_thumb_300,
                       boolean payment_present_allowed, boolean is_new) {
            this.id = id;
            this.short_name = short_name;
            this.price = price;
            this.pv = pv;
            this.images_thumb_300 = images_thumb_300;
            this.payment_present_allowed = payment_present_allowed;
            this.is_new = is_new;
        }
    }
}
