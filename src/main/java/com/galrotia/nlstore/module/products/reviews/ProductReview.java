package com.galrotia.nlstore.module.products.reviews;

import java.io.Serializable;

/**
 * One customer review of a product: who wrote it, from which city, and the text.
 */
public class ProductReview implements Serializable {
    /**
     * Each field is null when the JSON lacks it.
     */
    public final String username;
    public final String author_city;
    public final String text;

    public ProductReview(String username, String author_city, String text) {
        this.username = username;
        this.author_city = author_city;
        this.text = text;
    }
}
