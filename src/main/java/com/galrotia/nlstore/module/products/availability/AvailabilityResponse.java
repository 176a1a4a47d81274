/*
 * Holds an availability payload with a status and a product array, and finds one product by id
 * through a linear scan that treats a null array as having no products.
 */
package com.galrotia.nlstore.module.products.availability;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AvailabilityResponse implements Serializable {
    @SerializedName("status") public final String status;
    @SerializedName("products") public final ProductAvailable[] products;
    @Expose public long city_id;

    public AvailabilityResponse(String status, ProductAvailable[] products) {
        this.status = status;
        this.products = products;
    }

    /**
     * Returns the first product whose id matches, so any later duplicates are never reached;
     * returns null when nothing matches.
     */
    @Nullable public ProductAvailable get(long product_id) {
        if (products == null) return null;

        for (ProductAvailable product : products) {
            if (product.id == product_id)
                return product;
        }

        return null;
    }

    /**
     * Runs the same scan as get but only reports whether a match exists.
     */
    public boolean has(long product_id) {
        if (products == null) return false;

        for (ProductAvailable product : products) {
            if (product.id == product_id)
                return true;
        }

        return false;
    }
}
