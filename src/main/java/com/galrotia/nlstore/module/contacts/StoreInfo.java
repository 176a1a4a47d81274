package com.galrotia.nlstore.module.contacts;

import java.io.Serializable;

/**
 * A store of a city; status is its kind as shown in bold above the address.
 */
public class StoreInfo implements Serializable {
    public final String status;
    public final String address;
    public final String schedule;
    public final String phone;
    public final String contact;
    /**
     * certified and is_valid_certificate are independent, so a certified store may hold a
     * certificate that is not valid.
     */
    public final boolean certified;
    public final boolean is_valid_certificate;

    public StoreInfo(String status, String address, String schedule, String phone, String contact, boolean certified, boolean is_valid_certificate) {
        this.status = status;
        this.address = address;
        this.schedule = schedule;
        this.phone = phone;
        this.contact = contact;
        this.certified = certified;
        this.is_valid_certificate = is_valid_certificate;
    }
}
