package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;

/**
 * Answer of the order creation. A local order is finished in the app; otherwise payment goes on
 * at redirect_url.
 */
public class CreateOrderResponse implements Serializable {
    public final Data data;

    public CreateOrderResponse(Data data) {
        this.data = data;
    }

    public static class Data implements Serializable {
        public final Order order;
        public final Delivery delivery;
        public final boolean local;
        /**
         * The payment page to open when local is false. For a local order the app finishes the
         * order itself.
         */
        public final String redirect_url;

        public Data(Order order, Delivery delivery, boolean local, String redirect_url) {
            this.order = order;
            this.delivery = delivery;
            this.local = local;
            this.redirect_url = redirect_url;
        }
    }
}
