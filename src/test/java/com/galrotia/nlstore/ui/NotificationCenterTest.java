/*
 * Exercises NotificationCenterActivity and the header of MainActivity against a ShopBackend that
 * is started fresh for each test and closed after it. Before any activity is built, the setup also
 * writes the first-time flag and prolongs the city in NLPrefs. Tests that need a session sign in
 * as a fixed client; the last test deliberately has none. Lists are awaited through openList until
 * the row count matches and the refresh spinner has stopped. Navigation is followed through the
 * intents Robolectric records instead of launching.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.history.OrderHistoryDetailsResponse;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.HistoryDetailsActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.NotificationCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The notification centre against the stand-in: the signed-in client's list (newest first, unread in bold),
 * the unread count in MainActivity's header, and a notification about an order leading to its details.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    /**
     * Its request log lets tests assert which calls the screens made.
     */
    private ShopBackend backend;
    /**
     * Set only by tests that build MainActivity and null otherwise, which is why stop checks it
     * before pausing.
     */
    private ActivityController<MainActivity> main_controller;

    @Before
    public void start() {
        // Started before any activity so that their first requests reach it.
        backend = ShopBackend.start();
        startPicasso();
        // Both preferences are written before any activity is built, so their setup reads these
        // values.
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
    }

    @After
    public void stop() {
        // MainActivity is paused before the backend closes.
        if (main_controller != null) main_controller.pause();
        backend.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Bold as the typeface or, where the font has no bold face, as the paint's fake bold. */
    private static boolean bold(TextView view) {
        // getTypeface can return null, hence the check before getStyle. A title drawn with fake
        // bold on a face without BOLD still counts as bold through isFakeBoldText.
        Typeface face = view.getTypeface();
        return (face != null && (face.getStyle() & Typeface.BOLD) != 0) || view.getPaint().isFakeBoldText();
    }

    private static RecyclerView openList(NotificationCenterActivity centre, int rows) {
        RecyclerView list = centre.findViewById(R.id.list_view);
        SwipeRefreshLayout refresh = centre.findViewById(R.id.swipe_refresh_layout);
        // Both conditions must hold: the adapter shows exactly the given number of rows and
        // refreshing has stopped, so the assertions read a finished load.
        assertTrue(waitFor(() -> list.getChildCount() == rows && !refresh.isRefreshing(), 5000));
        return list;
    }

    @Test
    public void listShowsTheUsersNotificationsNewestFirstWithTheUnreadInBold() {
        // Signing in happens before the activity is built, so its first load already carries the
        // session.
        signIn("1000123", "client123");
        NotificationCenterActivity centre = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        RecyclerView list = openList(centre, 2);

        View newest = list.getChildAt(0);
        assertEquals("Заказ 1190057 доставлен", text(newest, R.id.title_view));
        assertEquals("Доставка", text(newest, R.id.type_view));
        assertEquals("Спасибо за покупку! Оцените, пожалуйста, доставку.", text(newest, R.id.text_view));
        // The newest notification is unread, so its title is bold; the older one is read and
        // plain.
        assertTrue(bold(newest.findViewById(R.id.title_view)));

        View older = list.getChildAt(1);
        assertEquals("Добро пожаловать в клуб!", text(older, R.id.title_view));
        assertFalse(bold(older.findViewById(R.id.title_view)));
        assertEquals(View.GONE, centre.findViewById(R.id.empty_hint_view).getVisibility());

        // One unread notification in the list matches a count of one in the view model.
        assertEquals(Integer.valueOf(1), app().getNotificationCenterVM().count_ld().getValue());
    }

    @Test
    public void notificationAboutAnOrderOpensItsDetailsThroughMain() {
        signIn("1000123", "client123");
        // MainActivity is built first so it sits below the centre and can take the centre's intent
        // through newIntent.
        main_controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationCenterActivity centre = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        RecyclerView list = openList(centre, 2);
        // Only a notification with an order or invoice is clickable.
        assertFalse(list.getChildAt(1).hasOnClickListeners());

        list.getChildAt(0).performClick();
        Intent to_main = shadowOf(centre).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), to_main.getComponent().getClassName());
        // The order number travels as a long extra; the default of 0 would mean the extra is
        // missing.
        assertEquals(1190057L, to_main.getLongExtra(MainActivity.TAG_HISTORY_ORDER, 0));
        // CLEAR_TOP sends the intent to the MainActivity already on the stack instead of a new
        // one.
        assertTrue((to_main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // MainActivity below takes it in onNewIntent, fetches the order and shows its details.
        shadowOf(main_controller.get()).clearNextStartedActivities();
        main_controller.newIntent(to_main);
        MainActivity main = main_controller.get();
        assertTrue(waitFor(() -> {
            // peek rather than get leaves the intent in place, so the details extra can be read
            // from it afterwards.
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && HistoryDetailsActivity.class.getName().equals(next.getComponent().getClassName());
        }, 5000));
        // Request log entries take the form method, host, path; this one is the fetch of the
        // order's details.
        assertTrue(backend.requests.contains("GET www.shop.example /catalog/mobileapp/my-orders/order/1190057/"));
        OrderHistoryDetailsResponse details = (OrderHistoryDetailsResponse) shadowOf(main).peekNextStartedActivity().getSerializableExtra("tag_details");
        assertEquals(2, details.getDocuments().size());
    }

    @Test
    public void mainHeaderShowsTheUnreadCountOnlyToASignedInUser() {
        main_controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = main_controller.get();
        // settle lets main's startup requests finish, so the hidden button reflects the state
        // without a session and not an unfinished load.
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.notifications_button).getVisibility());
        // Clears intents started so far so that later checks see only the click on the button.
        shadowOf(main).clearNextStartedActivities();

        // Back from signing in, the header asks for the count again.
        signIn("1000123", "client123");
        // Pausing and resuming mimics returning from sign-in, and the resume is what makes the
        // header ask for the count.
        main_controller.pause().resume();
        TextView badge = main.findViewById(R.id.notifications_badge);
        assertEquals(View.VISIBLE, main.findViewById(R.id.notifications_button).getVisibility());
        // The badge shows the same unread count of 1 that the list reports.
        assertTrue(waitFor(() -> "1".equals(badge.getText().toString()), 5000));
        assertEquals(View.VISIBLE, badge.getVisibility());

        main.findViewById(R.id.notifications_button).performClick();
        assertEquals(NotificationCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutSessionTheListFailsWithAnErrorAndTheEmptyHint() {
        // No signIn here, so the list request has no session.
        NotificationCenterActivity centre = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        View empty = centre.findViewById(R.id.empty_hint_view);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE, 5000));
        assertEquals(0, ((RecyclerView) centre.findViewById(R.id.list_view)).getChildCount());
        // The failure is shown as the generic error_unknown toast together with the empty hint.
        assertEquals(centre.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
    }
}
