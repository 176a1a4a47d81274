package com.galrotia.nlstore.module.products.reviews;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a product's reviews. next is the URL of the following page; null or empty on the
 * last page.
 */
public class ProductReviewResponse implements Serializable {
    public final List<ProductReview> results;
    /**
     * Test both null and empty to detect the last page.
     */
    public final String next;

    public ProductReviewResponse(List<ProductReview> results, String next) {
        this.results = results;
        this.next = next;
    }
}
