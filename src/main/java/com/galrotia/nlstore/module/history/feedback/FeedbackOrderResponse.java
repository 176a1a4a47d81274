package com.galrotia.nlstore.module.history.feedback;

import java.io.Serializable;

/**
 * Answer of the service review requests; data is the review stored for the invoice (null when
 * there is none yet) and extra holds the reason choices.
 */
public class FeedbackOrderResponse implements Serializable {
    public final Data data;
    public final FeedbackExtra extra;

    public FeedbackOrderResponse(Data data, FeedbackExtra extra) {
        this.data = data;
        this.extra = extra;
    }

    /**
     * contact is a primitive, so a stored review always carries true or false.
     */
    public static class Data implements Serializable {
        /**
         * invoice is a long, like the id of an order QR.
         */
        public final long invoice;
        public final boolean contact;

        public Data(long invoice, boolean contact) {
            this.invoice = invoice;
            this.contact = contact;
        }
    }
}
