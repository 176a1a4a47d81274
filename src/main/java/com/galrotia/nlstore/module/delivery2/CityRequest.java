package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * The cart together with the delivery city; the base of every later checkout request.
 */
public class CityRequest extends CartRequest implements Serializable {

    public CityRequest(CartRequest cartRequest, int city) {
        super(cartRequest);
        // city is declared in CartRequest; the cart itself comes from super.
        this.city = city;
    }

    /**
     * Copies the cart (shared, as CartRequest does) and the city of an earlier request.
     */
    public CityRequest(CityRequest cityRequest) {
        super(cityRequest);
        // The city comes from the earlier request, not from its cart.
        this.city = cityRequest.city;
    }
}
