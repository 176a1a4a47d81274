package com.galrotia.nlstore.push;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cloud.mindbox.mobile_sdk.Mindbox;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.notification_center.NotificationCenterPushData;
import com.galrotia.nlstore.push_notifications.NLFirebaseMessagingService;
import com.galrotia.nlstore.push_notifications.PushData;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CategoryActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.NotificationCenterActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.activity.SplashActivity;
import com.galrotia.nlstore.ui.dialog.FeedbackServiceDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.pushwoosh.firebase.PushwooshFcmHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.Disposable;

/**
 * NLFirebaseMessagingService's routing of FCM messages (Pushwoosh's notification-centre pushes, other Pushwoosh
 * messages, Mindbox pushes and review pushes), the tap on a Mindbox notification through SplashActivity, and the
 * token hand-over.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    /**
     * Addressed to user 1000123, so it is shown only while that user is signed in; with 2000456 it
     * goes to Pushwoosh.
     */
    private static final String CENTRE_PUSH = "{\"notification\":{\"id\":502,\"user_id\":\"1000123\",\"title\":\"Заказ 1190057 доставлен\","
            + "\"type_title\":\"Доставка\",\"content\":\"Оцените, пожалуйста, доставку.\",\"type\":\"OR_DD\"}}";

    private ShopBackend backend;
    private NLFirebaseMessagingService service;
    private ShadowNotificationManager notifications;
    /**
     * What push_data_subject emitted while listen()'s subscription was active.
     */
    private final List<PushData> published = new ArrayList<>();
    /**
     * Set only by listen(); null in tests that never listen.
     */
    private Disposable subscription;
    /**
     * Set only by tests that build MainActivity; paused in stop().
     */
    private ActivityController<MainActivity> main_controller;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        // The SDK stand-ins keep what they are given in static fields, which outlive a test.
        Mindbox.INSTANCE.operations.clear();
        Mindbox.INSTANCE.push_clicks.clear();
        PushwooshFcmHelper.received.clear();
        PushwooshFcmHelper.token = null;
        // Not a first run, so the splash goes on to MainActivity rather than the onboarding.
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
        // create() runs the service's onCreate before its message methods are called directly.
        service = Robolectric.buildService(NLFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stop() {
        // The subject is static; without disposing, later tests' pushes would still be added to
        // this instance's list.
        if (subscription != null) subscription.dispose();
        // The review-push test shows that a resumed MainActivity takes review pushes itself, so no
        // screen is left resumed here.
        if (main_controller != null) main_controller.pause();
        backend.close();
    }

    private void listen() {
        // Called before onMessageReceived in each test that checks published.
        subscription = NLFirebaseMessagingService.push_data_subject.subscribe(published::add);
    }

    private static RemoteMessage message(String... kv) {
        Map<String, String> data = new HashMap<>();
        // Pairs the arguments as key, value: message("a", "1", "b", "2") gives {a=1, b=2}. A
        // repeated key keeps its last value, and an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    @Test
    public void notificationCentrePushForTheSignedInUserIsShownAndMarkedReceived() {
        signIn("1000123", "client123");
        listen();
        service.onMessageReceived(message("pw_msg", "1", "u", CENTRE_PUSH));

        // Centre notifications are posted under NOTIFICATION_CENTER_TAG together with the pushed
        // notification's own id.
        Notification shown = notifications.getNotification(NLFirebaseMessagingService.NOTIFICATION_CENTER_TAG, 502);
        assertNotNull(shown);
        assertEquals("Заказ 1190057 доставлен", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Оцените, пожалуйста, доставку.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra(NLFirebaseMessagingService.NOTIFICATION_CENTER_PUSH, false));

        // The push is published once, as NotificationCenterPushData carrying the same
        // notification.
        assertEquals(1, published.size());
        assertEquals(502, ((NotificationCenterPushData) published.get(0)).notification.id);
        assertTrue(PushwooshFcmHelper.received.isEmpty());
        // The mark-received request goes out asynchronously, so it is polled for up to 5 s.
        assertTrue(waitFor(() -> backend.requests.contains("POST shop.example /catalog/mobileapp/notifications/mark-notification-received/"), 5000));
        // The stand-in now counts it as read: no unread notification is left.
        app().getNotificationCenterVM().fetch_count();
        assertTrue(waitFor(() -> Integer.valueOf(0).equals(app().getNotificationCenterVM().count_ld().getValue()), 5000));

        // The tap: the splash passes the flag on to MainActivity, which opens the notification centre.
        loadCatalog();
        // The tap intent is replayed exactly as the notification would fire it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        settle();
        Intent to_main = next(splash);
        assertEquals(MainActivity.class.getName(), to_main.getComponent().getClassName());
        // The flag travels under the literal key, not under NLFirebaseMessagingService's constant.
        assertTrue(to_main.getBooleanExtra("NOTIFICATION_CENTER_PUSH", false));
        main_controller = Robolectric.buildActivity(MainActivity.class, to_main).setup();
        settle();
        assertEquals(NotificationCenterActivity.class.getName(), next(main_controller.get()).getComponent().getClassName());
    }

    @Test
    public void notificationCentrePushForAnotherUserIsLeftToPushwoosh() {
        signIn("2000456", "manager456");
        listen();
        RemoteMessage push = message("pw_msg", "1", "u", CENTRE_PUSH);
        service.onMessageReceived(push);

        assertEquals(1, PushwooshFcmHelper.received.size());
        // The very same RemoteMessage object is handed on, not a copy.
        assertSame(push, PushwooshFcmHelper.received.get(0));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(published.isEmpty());
    }

    @Test
    public void mindboxPushIsShownAndItsTapReportsTheClickFromSplash() {
        // The message has three lines; the title is the first line and the text is the second.
        service.onMessageReceived(message("message", "Скидки недели\nДо 20% на витамины\nТолько до воскресенья",
                "uniqueKey", "mb-key-77", "clickUrl", "nlstore://category?id=20"));

        // Mindbox pushes are posted under REVIEW_NOTIFICATION_ID with no tag.
        Notification shown = notifications.getNotification(NLFirebaseMessagingService.REVIEW_NOTIFICATION_ID);
        assertNotNull(shown);
        assertEquals("Скидки недели", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("До 20% на витамины", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(PushwooshFcmHelper.received.isEmpty());
        // Kept for MainActivity, which opens its link when it is shown next.
        assertEquals("mb-key-77", NLPrefs.readReviewPush(app()).getUniqueKey());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        String json = tap.getStringExtra(NLFirebaseMessagingService.MIND_BOX_PUSH_DATA);
        assertNotNull(json);

        // Nothing is reported on receipt; the click is reported only when the splash handles the
        // tap.
        assertTrue(Mindbox.INSTANCE.push_clicks.isEmpty());
        // create() alone is enough: the click is reported during the splash's creation.
        Robolectric.buildActivity(SplashActivity.class, tap).create();
        assertEquals(1, Mindbox.INSTANCE.push_clicks.size());
        assertArrayEquals(new String[]{"mb-key-77", null}, Mindbox.INSTANCE.push_clicks.get(0));
        assertTrue(app().getAppSettingsVM().start_by_push);

        // The splash goes on to MainActivity, which opens the push's link at once.
        main_controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        Intent link = next(main_controller.get());
        assertEquals(CategoryActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(20, link.getIntExtra("category_id", -1));
        // Opening the link consumes the stored push and clears start_by_push, so the link is not
        // opened a second time.
        assertNull(NLPrefs.readReviewPush(app()));
        assertFalse(app().getAppSettingsVM().start_by_push);
    }

    @Test
    public void linkPushNotTappedIsOfferedByMainInASnackbar() {
        service.onMessageReceived(message("message", "Витамин D3\nСнова в продаже", "uniqueKey", "mb-key-79",
                "clickUrl", "nlstore://product?id=2001"));
        main_controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = main_controller.get();
        settle();
        // No activity starts on its own, and the stored push is already consumed by the time the
        // snackbar is offered.
        assertNull(next(main));
        assertNull(NLPrefs.readReviewPush(app()));

        TextView action = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("the snackbar offering the push's link", action);
        assertEquals(main.getString(R.string.push_link_default), action.getText().toString());
        // The snackbar shows the whole message, both lines, while the notification splits them
        // into title and text.
        assertEquals("Витамин D3\nСнова в продаже",
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        action.performClick();
        Intent product = next(main);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(2001, product.getIntExtra("product_id", -1));
    }

    /** The next activity the screen started, skipping the system's permission requests. */
    private static Intent next(Activity activity) {
        // Each call to getNextStartedActivity takes an intent off the shadow's queue, so skipped
        // intents are gone.
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null)
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) return next;
        // null once the queue is drained without an app screen.
        return null;
    }

    @Test
    public void splashStartedWithoutPushReportsNoClick() {
        // A plain launch intent carries no MIND_BOX_PUSH_DATA extra.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app(), SplashActivity.class)).create();
        assertTrue(Mindbox.INSTANCE.push_clicks.isEmpty());
        assertFalse(app().getAppSettingsVM().start_by_push);
    }

    @Test
    public void mindboxPushWithAnImageIsShownOnceTheImageIsSettled() {
        // An imageUrl makes the service fetch the picture before posting.
        service.onMessageReceived(message("message", "Новинка\nКрем для рук", "uniqueKey", "mb-key-78",
                "imageUrl", "https://www.shop-host.example/media/push/new-cream.jpg"));
        // Not before the picture has been fetched (the stand-in has none, so it is shown without it).
        assertNull(notifications.getNotification(NLFirebaseMessagingService.REVIEW_NOTIFICATION_ID));
        // The fetch happens off the main thread, so the notification is polled for up to 5 s.
        assertTrue(waitFor(() -> notifications.getNotification(NLFirebaseMessagingService.REVIEW_NOTIFICATION_ID) != null, 5000));
        assertEquals("Новинка", notifications.getNotification(NLFirebaseMessagingService.REVIEW_NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void reviewPushGoesToTheOpenMainScreenWhichAsksForTheReview() {
        signIn("1000123", "client123");
        // MainActivity is resumed before the push arrives; this is what makes it take the push.
        main_controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();

        // The review link names order 1190057.
        service.onMessageReceived(message("message", "Как вам заказ?\nОцените доставку", "uniqueKey", "mb-review-1",
                "clickUrl", "nlstore://review?order=1190057"));

        // No notification: the shown MainActivity takes it, fetches the order and opens the service review.
        assertTrue(notifications.getAllNotifications().isEmpty());
        // (The dialog then asks the backend for the invoice's review form, which the stand-in does not serve.)
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof FeedbackServiceDialog, 5000));
        // Checked without waiting: the dialog is opened only after the order has been fetched.
        assertTrue(backend.requests.contains("GET www.shop.example /catalog/mobileapp/my-orders/order/1190057/"));
        // The review request follows the dialog's opening, so it is polled for up to 3 s.
        assertTrue(waitFor(() -> backend.requests.contains("GET www.shop.example /api/reviews/service_review/5590042/"), 3000));
        assertNull(NLPrefs.readReviewPush(app()));
    }

    @Test
    public void newTokenIsHandedToPushwooshAndMindbox() {
        service.onNewToken("fcm-token-123");
        assertEquals("fcm-token-123", PushwooshFcmHelper.token);
        assertEquals("fcm-token-123", Mindbox.INSTANCE.push_token);
    }
}
