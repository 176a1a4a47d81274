// Stand-in for Pushwoosh's FCM helper, which no registry serves: it shows no notification. A message is Pushwoosh's
// when its data carries the "pw_msg" flag; the messages and the token handed on are kept.
package com.pushwoosh.firebase;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public final class PushwooshFcmHelper {
    public static final List<RemoteMessage> received = new ArrayList<>();
    public static String token;

    private PushwooshFcmHelper() {
    }

    public static boolean isPushwooshMessage(RemoteMessage message) {
        return message.getData().containsKey("pw_msg");
    }

    public static boolean onMessageReceived(Context context, RemoteMessage message) {
        if (!isPushwooshMessage(message)) return false;
        received.add(message);
        return true;
    }

    public static void onTokenRefresh(String new_token) {
        token = new_token;
    }
}
