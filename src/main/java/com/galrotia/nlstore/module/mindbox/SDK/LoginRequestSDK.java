package com.galrotia.nlstore.module.mindbox.SDK;

import java.io.Serializable;

/**
 * Body of the authorization operation: the customer is found by the phone number.
 */
public class LoginRequestSDK implements Serializable {
    public final Customer customer;

    /**
     * Only the phone is sent. Unlike the subscription change, no site id goes with it.
     */
    public LoginRequestSDK(String phone) {
        this.customer = new Customer(phone);
    }

    public static class Customer implements Serializable {
        public final String mobilePhone;

        public Customer(String mobilePhone) {
            this.mobilePhone = mobilePhone;
        }
    }
}
