package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One product line of the server cart, also used for offer and present products. offer_n is set
 * only for lines that belong to an offer; present_name is the name shown on the order summary.
 */
public class CartItem implements Serializable {
    public final int id;
    public final int quantity;
    /**
     * Boxed, so price and pv may be null.
     */
    public final Float price;
    public final Float pv;
    public final String short_name;
    public final String present_name;
    public final String main_image_thumb_300;
    /**
     * Null when the line is not part of an offer.
     */
    public final Integer offer_n;

    public CartItem(int id, int quantity, Float price, Float pv, String short_name, String present_name, String main_image_thumb_300, Integer offer_n) {
        this.id = id;
        this.quantity = quantity;
        this.price = price;
        this.pv = pv;
        this.short_name = short_name;
        this.present_name = present_name;
        this.main_image_thumb_300 = main_image_thumb_300;
        this.offer_n = offer_n;
    }

    /**
     * Lines without an offer come first, then the offer lines by ascending offer_n, so the lines
     * of one offer end up next to each other. Lines that compare equal keep the server order,
     * since the sort used on it is stable.
     */
    public static final Comparator<CartItem> cart_comparator = (i1, i2) -> {
        // Two lines without an offer compare equal and keep their server order.
        if (i1.offer_n == null && i2.offer_n == null) return 0;
        if (i1.offer_n == null) return -1;
        if (i2.offer_n == null) return 1;
        // For example, offer_n null, 3, null, 1 sorts to null, null, 1, 3.
        return Integer.compare(i1.offer_n, i2.offer_n);
    };
}
