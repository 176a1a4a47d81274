package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * Answer of the share-cart creation: the link to the shared cart.
 */
public class CartShareCreateResponse implements Serializable {
    /**
     * The link is kept as a plain string; it is not parsed or checked.
     */
    public final String url;

    public CartShareCreateResponse(String url) {
        this.url = url;
    }
}
