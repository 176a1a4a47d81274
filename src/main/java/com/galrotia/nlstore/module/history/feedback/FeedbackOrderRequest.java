package com.galrotia.nlstore.module.history.feedback;

import java.io.Serializable;
import java.util.List;

/**
 * Review of the service for an invoice: stars, the ticked reason ids and the wish to be contacted
 * (both null when not offered), a comment, and the unique key of the push that asked for the
 * review (null when not opened from a push).
 */
public class FeedbackOrderRequest implements Serializable {
    /**
     * star is a primitive, so it is always sent. reasons, contact and unique_key are references
     * and may be null.
     */
    protected final int star;
    protected final List<Integer> reasons;
    protected final String comment;
    protected final Boolean contact;
    protected final String unique_key;

    /**
     * No value is checked here, and star is stored whatever its range.
     */
    public FeedbackOrderRequest(int star, List<Integer> reasons, String comment, Boolean contact, String unique_key) {
        this.star = star;
        this.reasons = reasons;
        this.comment = comment;
        this.contact = contact;
        this.unique_key = unique_key;
    }
}
