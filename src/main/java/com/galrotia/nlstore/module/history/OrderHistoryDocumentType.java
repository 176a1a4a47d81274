package com.galrotia.nlstore.module.history;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of an order history document. The JSON and the details URL path both use the lower-case
 * name, so toString gives that name for the Retrofit path.
 */
public enum OrderHistoryDocumentType {
    @SerializedName("order")
    ORDER("order"),

    @SerializedName("invoice")
    INVOICE("invoice");

    private final String value;

    OrderHistoryDocumentType(String value) {
        this.value = value;
    }

    /**
     * Retrofit turns path values into text with toString. This value must stay equal to the
     * SerializedName value.
     */
    @Override
    public String toString() {
        return value;
    }
}
