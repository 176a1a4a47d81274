/*
 * Carries the delivery facts of an order answer in final fields that are set once in the
 * constructor.
 */
package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * The delivery part of a validate or create answer, as shown on the confirmation screen.
 */
public class Delivery implements Serializable {
    public final DeliveryType delivery_type;
    public final String delivery_address;
    public final String recipient;
    public final String phone;
    public final String delivery_date;
    /**
     * Boxed Float rather than float, so the price can be null when the answer carries none.
     * delivery_date is kept as text and is not parsed here.
     */
    public final Float delivery_price;

    public Delivery(DeliveryType delivery_type, String delivery_address, String recipient, String phone, String delivery_date, Float delivery_price) {
        this.delivery_type = delivery_type;
        this.delivery_address = delivery_address;
        this.recipient = recipient;
        this.phone = phone;
        this.delivery_date = delivery_date;
        this.delivery_price = delivery_price;
    }
}
