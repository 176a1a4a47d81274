package com.galrotia.nlstore.module.notification_center;

import java.io.Serializable;
import java.util.Date;

public class Notification implements Serializable {
    public final long id;
    public final String user_id;
    public final String type;
    public final String title;
    public final String body;
    public final String type_display;
    public final Date created;
    public final boolean read;
    public final Data data;

    public Notification(long id, String user_id, String type, String title, String body, String type_display, Date created, boolean read, Data data) {
        this.id = id;
        this.user_id = user_id;
        this.type = type;
        this.title = title;
        this.body = body;
        this.type_display = type_display;
        this.created = created;
        this.read = read;
        this.data = data;
    }

    /**
     * The type codes are compared case-insensitively, and a null type matches none of them.
     */
    public boolean is_system_message() {
        return "SM_NN".equalsIgnoreCase(type);
    }

    public boolean is_delivery_notification() {
        return "OR_DD".equalsIgnoreCase(type);
    }

    public boolean is_delivery_password() {
        return "OR_RE".equalsIgnoreCase(type);
    }

    /**
     * This returns null when data is missing or has no order id, so callers must check for null.
     */
    public Long order_id() {
        return data == null ? null : data.order_id;
    }

    public Long invoice_id() {
        return data == null ? null : data.invoice_id;
    }

    /**
     * Both ids are boxed and may be null.
     */
    public static class Data implements Serializable {
        public final Long order_id;
        public final Long invoice_id;

        public Data(Long order_id, Long invoice_id) {
            this.order_id = order_id;
            this.invoice_id = invoice_id;
        }
    }
}
