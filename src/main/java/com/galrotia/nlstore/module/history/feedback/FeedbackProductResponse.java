/*
 * Holds a product-feedback reply: a list of per-product review entries plus a FeedbackExtra block,
 * with every type Serializable. The only logic is hasReview, which checks whether any entry in the
 * list belongs to a given product id.
 */
package com.galrotia.nlstore.module.history.feedback;

import java.io.Serializable;
import java.util.List;

public class FeedbackProductResponse implements Serializable {
    public final List<Data> data;
    public final FeedbackExtra extra;

    public FeedbackProductResponse(List<Data> data, FeedbackExtra extra) {
        this.data = data;
        this.extra = extra;
    }

    /**
     * Scans the list in order and stops at the first entry whose product matches. A null or empty
     * list, or a list holding only null entries, yields false. For example, with entries for
     * products 5 and 9, hasReview(9) is true and hasReview(7) is false.
     */
    public boolean hasReview(int product_id) {
        if (data != null && !data.isEmpty()) {
            for (Data item : data) {
                if (item != null && item.product == product_id) return true;
            }
        }
        return false;
    }

    /**
     * One review entry. Every field is final and set only by the constructor, so an entry does not
     * change after it is built.
     */
    public static class Data implements Serializable {
        public final int product;
        public final int star;
        public final long invoice;
        public final List<Reason> reasons;
        public final String comment;
        public final List<Image> image;

        public Data(int product, int star, long invoice, List<Reason> reasons, String comment, List<Image> image) {
            this.product = product;
            this.star = star;
            this.invoice = invoice;
            this.reasons = reasons;
            this.comment = comment;
            this.image = image;
        }
    }

    /**
     * Wraps a single image string for a review entry.
     */
    public static class Image implements Serializable {
        public final String image;

        public Image(String image) {
            this.image = image;
        }
    }
}
