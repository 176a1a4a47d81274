/*
 * Holds one centre's address, schedule, phone, contact and certified flag in final fields, which
 * the constructor sets once and the class makes Serializable.
 */
package com.galrotia.nlstore.module.contacts;

import java.io.Serializable;

/**
 * A representative centre of a city with its contact person.
 */
public class RCenterInfo implements Serializable {
    public final String address;
    public final String schedule;
    public final String phone;
    public final String contact;
    public final boolean certified;

    /**
     * Stores each argument as given, with no checks, so a null string passed in stays null.
     */
    public RCenterInfo(String address, String schedule, String phone, String contact, boolean certified) {
        this.address = address;
        this.schedule = schedule;
        this.phone = phone;
        this.contact = contact;
        this.certified = certified;
    }
}
