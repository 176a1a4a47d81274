package com.galrotia.nlstore.module.delivery2;

import android.view.View;

/**
 * A checkout step that cannot go on; the message is shown to the user. view is the form field
 * whose value is missing or wrong, or null when no single field is to blame.
 */
public class DeliveryException extends Exception {
    /**
     * The form field to point the user at. It can be null, so check before use.
     */
    public final View view;

    public DeliveryException(String message) {
        this(message, null);
    }

    public DeliveryException(String message, View view) {
        super(message);
        this.view = view;
    }
}
