package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * The order part of a validate or create answer; id is null until the order is created.
 */
public class Order implements Serializable {
    public final Long id;
    public final Payment[] payments;

    public Order(Long id, Payment[] payments) {
        this.id = id;
        this.payments = payments;
    }

    /**
     * One payment line of the order. price is boxed and can be null.
     */
    public static class Payment implements Serializable {
        public final String label;
        public final Float price;

        public Payment(String label, Float price) {
            this.label = label;
            this.price = price;
        }
    }
}
