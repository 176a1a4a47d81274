package com.galrotia.nlstore.module.user.client_list;

import java.io.Serializable;
import java.util.Date;

/**
 * A client of the manager, as listed and as returned after a comment change. Passed whole between
 * screens, hence Serializable. Boxed numbers are null when the server has no value.
 */
public class Client implements Serializable {
    /**
     * A string id, unlike the int ids of products.
     */
    public final String id;
    public final String full_name;
    public final String city;
    public final String phone;
    public final String email;
    /**
     * Read by DateDeserializer.
     */
    public final Date birthdate;
    /**
     * Current discount percent.
     */
    public final Float percent;
    /**
     * PV of the current month.
     */
    public final Float pv;
    /**
     * Sum of purchases, in currency.
     */
    public final Float money;
    /**
     * Applies to money; each present_balance entry carries its own currency.
     */
    public final String currency;
    /**
     * Accumulated bonus, one entry per currency.
     */
    public final PresentBalance[] present_balance;
    /**
     * Open entry (the client may see the manager's office).
     */
    public final boolean open;
    public final boolean novice;
    /**
     * The referral link the client came by; null when none.
     */
    public final String ref_link;
    /**
     * The manager's comment on this client.
     */
    public final String comments;

    /**
     * Every field type, including Date and PresentBalance, must stay Serializable, or passing a
     * Client between screens fails.
     */
    public Client(String id, String full_name, String city, String phone, String email, Date birthdate,
                  Float percent, Float pv, Float money, String currency, PresentBalance[] present_balance,
                  boolean open, boolean novice, String ref_link, String comments) {
        this.id = id;
        this.full_name = full_name;
        this.city = city;
        this.phone = phone;
        this.email = email;
        this.birthdate = birthdate;
        this.percent = percent;
        this.pv = pv;
        this.money = money;
        this.currency = currency;
        this.present_balance = present_balance;
        this.open = open;
        this.novice = novice;
        this.ref_link = ref_link;
        this.comments = comments;
    }

    /**
     * One accumulated-bonus amount; value is null when the server sends none.
     */
    public static class PresentBalance implements Serializable {
        public final Float value;
        public final String currency;

        public PresentBalance(Float value, String currency) {
            this.value = value;
            this.currency = currency;
        }
    }
}
