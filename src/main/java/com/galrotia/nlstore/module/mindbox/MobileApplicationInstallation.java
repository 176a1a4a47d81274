package com.galrotia.nlstore.module.mindbox;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.galrotia.nlstore.data.NLPrefs;

import java.io.Serializable;
import java.util.HashMap;

/**
 * This app installation as the Mindbox requests name it: the installation id stored from the
 * push registration, and whether the system lets the app show notifications.
 */
public class MobileApplicationInstallation implements Serializable {
    /**
     * The id sits in a map so it serializes as an object under ids, keyed installationId.
     */
    public final HashMap<String, String> ids = new HashMap<>();
    public final boolean isNotificationsEnabled;

    /**
     * Both values are read when the object is built. Before registration there is no stored id,
     * and the null value is left out of the JSON.
     */
    public MobileApplicationInstallation(Context context) {
        ids.put("installationId", NLPrefs.readInstallationID(context));
        // This holds the system setting at this moment, so a later change needs a new object.
        this.isNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
