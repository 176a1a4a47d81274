/*
 * Immutable holder for one client's details: the client record plus an array of purchases. Each
 * purchase pairs order data (id, creation time, points total) with invoice data, a period, a
 * currency and a total price. ClientListVM stores one of these as item_response when an item
 * request returns a body.
 */
package com.galrotia.nlstore.module.user.client_list;

import java.util.Date;

public class ClientListItemResponse {
    public static class Purchase{
        public final String status;
        /**
         * Boxed, so it can hold null, whereas the primitive total_price always holds a number.
         */
        public final Float total_pv;
        public final Long order_id;
        public final String invoice_id;

        public final Date period;
        public final String currency;
        public final float total_price;

        public final Date order_created;
        public final Date invoice_created;

        public Purchase(String status, Float total_pv, Long order_id, String invoice_id, Date period, String currency, float total_price, Date order_created, Date invoice_created) {
            this.status = status;
            this.total_pv = total_pv;
            this.order_id = order_id;
            this.invoice_id = invoice_id;
            this.period = period;
            this.currency = currency;
            this.total_price = total_price;
            this.order_created = order_created;
            this.invoice_created = invoice_created;
        }
    }

    public final Purchase[] purchases;
    public final Client client;

    public ClientListItemResponse(Purchase[] purchases, Client client) {
        this.purchases = purchases;
        this.client = client;
    }
}
