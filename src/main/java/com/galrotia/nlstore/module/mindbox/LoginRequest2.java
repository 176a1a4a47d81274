/*
 * Builds the request body for the login and push-switch calls. It holds a customer with a mobile
 * phone and one mobile-push subscription, plus the app installation description, both taken from
 * the given Context once, when the object is constructed.
 */
package com.galrotia.nlstore.module.mindbox;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class LoginRequest2 implements Serializable {
    public static class Customer implements Serializable {
        public final String mobilePhone;
        public final ArrayList<HashMap<String,String>> subscriptions;

        public Customer(final String mobilePhone, final boolean isSubscribed) {
            this.mobilePhone = mobilePhone;
            // Always holds exactly one map. isSubscribed is the string "true" or "false" because
            // the boolean is concatenated onto an empty string.
            this.subscriptions = new ArrayList<HashMap<String,String>>() {{
                add(new HashMap<String,String>() {{
                    put("pointOfContact", "mobilePush");
                    put("isSubscribed", "" + isSubscribed);
                }}
            );
            }};
        }
    }
    public final Customer customer;
    public final MobileApplicationInstallation mobileApplicationInstallation;

    public LoginRequest2(Context context, String mobile_number) {
        boolean push_enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        this.customer = new Customer(mobile_number, push_enabled);
        this.mobileApplicationInstallation = new MobileApplicationInstallation(context);
    }
}
