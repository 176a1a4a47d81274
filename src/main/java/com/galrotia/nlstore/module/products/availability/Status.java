package com.galrotia.nlstore.module.products.availability;

/**
 * Availability of a product in the chosen city, read from ProductAvailable.status.
 */
public enum Status {
    /**
     * Names must stay the upper-case form of the backend texts, because getStatus matches on
     * name().
     */
    AVAILABLE,
    ON_TRANSFER,
    OUT_OF_STOCK
}
