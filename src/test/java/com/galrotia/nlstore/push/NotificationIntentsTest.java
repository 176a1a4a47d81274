/*
 * Checks that the two notifications NLFirebaseMessagingService posts keep separate tap intents. It
 * sends a notification-centre push for the signed-in customer and then a Mindbox push. It reads
 * each notification back from Robolectric's notification-manager shadow and checks that each tap
 * intent carries its own push's extra and not the other's. If the second push overwrote the
 * first's extras, the centre notification would open the Mindbox push.
 */
package com.galrotia.nlstore.push;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.push_notifications.NLFirebaseMessagingService;
import com.galrotia.nlstore.standin.ShopBackend;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

/** Each notification the push service shows opens its own push, whatever came after it (a notification-centre push, then a Mindbox one). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class NotificationIntentsTest {

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        backend.close();
    }

    @Test
    public void anOlderNotificationStillOpensItsOwnPushAfterANewerOne() {
        // The centre push below is addressed to this user_id; for another user it goes to
        // Pushwoosh and no notification is shown.
        signIn("1000123", "client123");
        NLFirebaseMessagingService service = Robolectric.buildService(NLFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

        // The pw_msg and u keys take the notification-centre route, keyed by the tag and the
        // notification's id 502.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(Map.of("pw_msg", "1", "u",
                "{\"notification\":{\"id\":502,\"user_id\":\"1000123\",\"title\":\"Заказ 1190057 доставлен\",\"type_title\":\"Доставка\","
                        + "\"content\":\"Оцените, пожалуйста, доставку.\",\"type\":\"OR_DD\"}}")).build());
        // A Mindbox push: title and text are the message's first two lines, and it is posted under
        // the fixed REVIEW_NOTIFICATION_ID with no tag.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(Map.of("message", "Скидки недели\nДо 20% на витамины",
                "uniqueKey", "mb-key-80", "clickUrl", "nlstore://category?id=20")).build());

        // getSavedIntent returns the Intent wrapped by the notification's PendingIntent, so these
        // are the extras a tap would deliver.
        Intent centre = shadowOf(notifications.getNotification(NLFirebaseMessagingService.NOTIFICATION_CENTER_TAG, 502).contentIntent).getSavedIntent();
        Intent review = shadowOf(notifications.getNotification(NLFirebaseMessagingService.REVIEW_NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertTrue(centre.getBooleanExtra(NLFirebaseMessagingService.NOTIFICATION_CENTER_PUSH, false));
        assertNull(centre.getStringExtra(NLFirebaseMessagingService.MIND_BOX_PUSH_DATA));
        assertTrue(review.getStringExtra(NLFirebaseMessagingService.MIND_BOX_PUSH_DATA).contains("mb-key-80"));
        assertFalse(review.getBooleanExtra(NLFirebaseMessagingService.NOTIFICATION_CENTER_PUSH, false));
    }
}
