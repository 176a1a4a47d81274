package com.galrotia.nlstore.module.mindbox.SDK;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Body of the push-subscription change: the customer by phone and site id, with one mobilePush
 * subscription set to the requested state.
 */
public class EditSubscriptionRequestSDK implements Serializable {
    public final Customer customer;

    /**
     * All three values go into one customer, and is_subscribed sets the only subscription sent.
     */
    public EditSubscriptionRequestSDK(String phone, String profile_id, boolean is_subscribed) {
        this.customer = new Customer(phone, profile_id, is_subscribed);
    }

    public static class Customer implements Serializable {
        public final String mobilePhone;
        public final HashMap<String, String> ids = new HashMap<>();
        /**
         * This always holds exactly one entry, the mobilePush one added below.
         */
        public final List<Subscription> subscriptions = new ArrayList<>();

        public Customer(String mobilePhone, String profile_id, boolean is_subscribed) {
            this.mobilePhone = mobilePhone;
            // Same key as the user id of the view and cart events.
            ids.put("nlstarwebsiteid", profile_id);
            // Only the mobilePush point of contact is sent, so no other subscription is named in
            // the request.
            subscriptions.add(new Subscription("mobilePush", is_subscribed));
        }
    }

    public static class Subscription implements Serializable {
        public final String pointOfContact;
        public final boolean isSubscribed;

        public Subscription(String pointOfContact, boolean isSubscribed) {
            this.pointOfContact = pointOfContact;
            this.isSubscribed = isSubscribed;
        }
    }
}
