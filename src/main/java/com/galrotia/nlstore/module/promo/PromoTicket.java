/*
 * Serializable promo ticket that carries only its numeric id.
 */
package com.galrotia.nlstore.module.promo;

import java.io.Serializable;

public class PromoTicket implements Serializable {

    public final long id;

    public PromoTicket(long id) {
        this.id = id;
    }

}
