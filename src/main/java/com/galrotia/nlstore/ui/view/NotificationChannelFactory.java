/*
 * Creates a notification channel from id, name and importance; the platform class needs API 26 or
 * newer.
 */
package com.galrotia.nlstore.ui.view;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance){
        return new NotificationChannel(id, name, importance);
    }

    public static void m(){
    }
}
