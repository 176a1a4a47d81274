package com.galrotia.nlstore.module.products.availability;

import androidx.lifecycle.LiveData;

/**
 * Availability of the current city's products (table availability). AvailabilityDAO_Impl does
 * the work.
 */
public abstract class AvailabilityDAO {

    // insert or replace by id
    abstract void insert(ProductAvailable[] availability);

    /**
     * Deletes every row; observers of get() are notified as for any other change of the table.
     */
    public abstract void clear();

    // SELECT * FROM availability, again on every change of the table
    public abstract LiveData<ProductAvailable[]> get();
}
