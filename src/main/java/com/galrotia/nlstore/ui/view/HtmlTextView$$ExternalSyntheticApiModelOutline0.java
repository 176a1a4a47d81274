package com.galrotia.nlstore.ui.view;

import android.app.NotificationChannel;

/**
 * Holds a static factory for NotificationChannel, a class available only from API 26.
 */
public final class HtmlTextView$$ExternalSyntheticApiModelOutline0 {
    /**
     * Callers must be on API 26 or higher before calling this.
     */
    public static NotificationChannel m(String id, CharSequence name, int importance){
        return new NotificationChannel(id, name, importance);
    }

    public static void m(){
    }
}
