// Stand-in for the Pushwoosh push SDK, which no registry serves in this form: it registers with no server and only
// keeps that the app asked for push notifications.
package com.pushwoosh;

public final class Pushwoosh {
    private static final Pushwoosh instance = new Pushwoosh();

    public boolean registered;

    public static Pushwoosh getInstance() {
        return instance;
    }

    public void registerForPushNotifications() {
        registered = true;
    }
}
