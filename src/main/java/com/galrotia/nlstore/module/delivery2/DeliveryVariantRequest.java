package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * A delivery type request with the chosen delivery variant added.
 */
public class DeliveryVariantRequest extends DeliveryTypesRequest implements Serializable {
    public final String delivery_variant;

    /**
     * Keeps the city, cart and delivery type of the type request, and the store, postamat and
     * pick-up point it was sent with, so the variant is asked for the same place.
     */
    public DeliveryVariantRequest(DeliveryTypesRequest typesRequest, String delivery_variant) {
        // The place fields are copied here after super, so the variant is asked for the same
        // store, postamat and pick-up point as typesRequest.
        super(typesRequest, typesRequest.delivery_type);
        this.delivery_variant = delivery_variant;
        this.store_id = typesRequest.store_id;
        this.postamat = typesRequest.postamat;
        this.delivery_office = typesRequest.delivery_office;
    }
}
