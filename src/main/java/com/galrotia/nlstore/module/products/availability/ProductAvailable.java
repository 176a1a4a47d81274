package com.galrotia.nlstore.module.products.availability;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * Availability of one product in the current city (products-availability answer and the
 * availability table). status is the text the backend sends: "available", "on_transfer" or
 * "out_of_stock".
 */
public class ProductAvailable implements Serializable {

    /**
     * Matches the catalog product id; insert replaces an existing row with this id.
     */
    @SerializedName("id") public final int id;
    @SerializedName("status") public final String status;
    @SerializedName("message") public final String message;
    @SerializedName("discount") public final Discount discount;

    public ProductAvailable(int id, String status, String message, Discount discount) {
        this.id = id;
        this.status = status;
        this.message = message;
        this.discount = discount;
    }

    /**
     * The status as an enum, read without regard to case. A missing or unknown status counts as
     * OUT_OF_STOCK, so such a product can't be ordered.
     */
    public Status getStatus() {
        if (status != null) {
            for (Status s : Status.values()) {
                // Locale.ROOT keeps upper-casing independent of the device locale, and trim drops
                // spaces, so " on_transfer " maps to ON_TRANSFER.
                if (s.name().equals(status.trim().toUpperCase(Locale.ROOT)))
                    return s;
            }
        }
        return Status.OUT_OF_STOCK;
    }

    /** скидка на товар */

    public static class Discount implements Serializable {
        @SerializedName("id") public final String id;
        /**
         * Boxed, so it is null when the server sends no percent.
         */
        @SerializedName("percent") public final Integer percent;

        public Discount(String id, Integer percent) {
            this.id = id;
            this.percent = percent;
        }
    }
}
