/*
 * Holds one page of history documents, each an order or an invoice with its order, client, arrival
 * dates, totals, currency sign and period. order_ids collects the distinct order ids of the page
 * for follow-up requests. Every nested type is Serializable, so a whole page can be serialized.
 */
package com.galrotia.nlstore.module.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One page of the NG order history: orders and invoices, each with its order, client, amounts and
 * status.
 */
public class NgOrderHistoryResponse implements Serializable {
    public final List<Item> results;

    public NgOrderHistoryResponse(List<Item> results) {
        this.results = results;
    }

    /**
     * The ids of the orders in this page, each once, in list order; documents without an order
     * are left out. Empty when there are no results.
     */
    public List<Long> order_ids() {
        // For items whose orders have ids 7, 7, none and 9, the result is [7, 9]: the duplicate
        // and the item without an order are skipped.
        List<Long> ids = new ArrayList<>();
        if (results != null) {
            for (Item item : results) {
                // Each null check skips a missing item, order or id instead of throwing. contains
                // compares the boxed Long ids with equals, so equal ids match by value.
                if (item != null && item.order != null && item.order.id != null && !ids.contains(item.order.id)) {
                    ids.add(item.order.id);
                }
            }
        }
        return ids;
    }

    /**
     * The type checks below compare with ==, and both are false when type is null.
     */
    public static class Item implements Serializable {
        public final long id;
        public final OrderHistoryDocumentType type;
        public final String id_1c;
        public final Order order;
        public final Client client;
        public final ArrivalInfo arrival_info;
        /**
         * Both totals are boxed Floats, so either can be null, unlike the primitive id.
         */
        public final Float total_price;
        public final Float total_pv;
        public final CurrencyInfo currency_info;
        /**
         * The month the document counts for.
         */
        public final Date period;
        /**
         * The status arrives as display text and is not turned into an enum.
         */
        public final String status_string;

        public Item(long id, OrderHistoryDocumentType type, String id_1c, Order order, Client client, ArrivalInfo arrival_info, Float total_price, Float total_pv, CurrencyInfo currency_info, Date period, String status_string) {
            this.id = id;
            this.type = type;
            this.id_1c = id_1c;
            this.order = order;
            this.client = client;
            this.arrival_info = arrival_info;
            this.total_price = total_price;
            this.total_pv = total_pv;
            this.currency_info = currency_info;
            this.period = period;
            this.status_string = status_string;
        }

        public boolean is_order_type() {
            return type == OrderHistoryDocumentType.ORDER;
        }

        public boolean is_invoice_type() {
            return type == OrderHistoryDocumentType.INVOICE;
        }
    }

    public static class Order implements Serializable {
        public final Long id;
        public final Date created;

        public Order(Long id, Date created) {
            this.id = id;
            this.created = created;
        }
    }

    public static class Client implements Serializable {
        public final String id;
        public final String fullname;

        public Client(String id, String fullname) {
            this.id = id;
            this.fullname = fullname;
        }
    }

    public static class ArrivalInfo implements Serializable {
        public final Date arrival_date_actual;
        public final Date arrival_date_planned;

        public ArrivalInfo(Date arrival_date_actual, Date arrival_date_planned) {
            this.arrival_date_actual = arrival_date_actual;
            this.arrival_date_planned = arrival_date_planned;
        }
    }

    public static class CurrencyInfo implements Serializable {
        public final String sign;

        public CurrencyInfo(String sign) {
            this.sign = sign;
        }
    }
}
