package com.galrotia.nlstore.module.history;

import java.io.Serializable;

/**
 * The QR code of an order: id is the order id, raw_code the text to encode.
 */
public class OrderQR implements Serializable {
    public final long id;
    public final String raw_code;

    /**
     * Both values are stored as given, and a null raw_code is not checked.
     */
    public OrderQR(long id, String raw_code) {
        this.id = id;
        this.raw_code = raw_code;
    }
}
