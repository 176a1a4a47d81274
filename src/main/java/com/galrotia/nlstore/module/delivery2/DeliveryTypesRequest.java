/*
 * Request for delivery options. It copies a CityRequest through the superclass copy constructor
 * and fixes the delivery type and continue_unregistered at construction. The optional office,
 * postamat and store fields are set through chaining setters that return this.
 */
package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

public class DeliveryTypesRequest extends CityRequest implements Serializable {
    @Deprecated
    public Integer postamat;

    public Long delivery_office;

    public String store_id;

    public final boolean continue_unregistered;

    public final int delivery_type;

    public DeliveryTypesRequest(CityRequest cityRequest, int delivery_type) {
        super(cityRequest);
        // This constructor always sets the flag to false.
        this.continue_unregistered = false;
        this.delivery_type = delivery_type;
    }

    /**
     * Returns this, so calls chain, for example new DeliveryTypesRequest(city,
     * 1).set_delivery_office(id).set_store_id(store).
     */
    public DeliveryTypesRequest set_delivery_office(Long delivery_office) {
        this.delivery_office = delivery_office;
        return this;
    }

    @Deprecated
    public DeliveryTypesRequest set_postamat(Integer postamat) {
        this.postamat = postamat;
        return this;
    }

    public DeliveryTypesRequest set_store_id(String store_id) {
        this.store_id = store_id;
        return this;
    }
}
