package com.galrotia.nlstore.module.history.feedback;

import java.io.Serializable;
import java.util.List;

/**
 * Review of one product of an invoice: stars, the ticked reason ids (null when the reasons were
 * not offered), a comment and image links.
 */
public class FeedbackProductRequest implements Serializable {
    /**
     * product and star are primitives and always sent. comment and image may be null.
     */
    protected final int product;
    protected final int star;
    protected final List<Integer> reasons;
    protected final String comment;
    protected final List<String> image;

    /**
     * The lists are kept by reference, not copied.
     */
    public FeedbackProductRequest(int product, int star, List<Integer> reasons, String comment, List<String> image) {
        this.product = product;
        this.star = star;
        this.reasons = reasons;
        this.comment = comment;
        this.image = image;
    }
}
