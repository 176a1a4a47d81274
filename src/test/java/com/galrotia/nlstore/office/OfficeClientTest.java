package com.galrotia.nlstore.office;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.fragment.OfficeClientFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The client's office against the stand-in: the bonus info of the club member 1000123; joining a consultant's club
 * and the call-back request from the office's form as 1000247, who is not in a club.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class OfficeClientTest {

    /**
     * The join request's line; its absence shows a form press sent nothing.
     */
    private static final String JOIN = "POST www.shop.example /catalog/mobileapp/join-client-club/";

    private ShopBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        // Set before any activity is built, so MainActivity starts from these preferences.
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
    }

    @After
    public void stop() {
        // Only tests that built an activity have one to pause.
        if (controller != null) controller.pause();
        backend.close();
    }

    /** The signed-in client's office tab, with its bonus info loaded. */
    private MainActivity office(String login, String password) {
        // Signed in before the activity is built, so MainActivity starts with the session.
        signIn(login, password);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        open_office(main);
        return main;
    }

    /** Opens the office tab (a new OfficeClientFragment, which fetches the bonus info again). */
    private static void open_office(MainActivity main) {
        main.findViewById(R.id.bottom_nav_item_office).performClick();
        settle();
        assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof OfficeClientFragment);
        // Waits on both the response and the progress flag. A reopened office fetches again, and a
        // held answer alone could end the wait before that fetch is done.
        assertTrue("bonus info", waitFor(() -> app().getUserVM().getClientInfoResponse() != null && !app().getUserVM().info_progress(), 8000));
    }

    /** Presses a button of the form and waits for the server's answer. */
    private static void press(MainActivity main, int id) {
        // Taken before the click, so the wait below checks the same UserVM the button talks to.
        UserVM user_vm = app().getUserVM();
        main.findViewById(id).performClick();
        assertTrue(waitFor(() -> !user_vm.get_manager_progress() && user_vm.getGetManagerResponse() != null, 8000));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The percent comes from the client's received orders (6622 ₽: 5 %, 7 % from 15000 ₽), with the balance. */
    @Test
    public void officeShowsTheClientsPercentNextStepAndBalances() {
        MainActivity main = office("1000123", "client123");
        assertEquals("5%", text(main, R.id.bonus_view));
        String description = text(main, R.id.bonus_description);
        // 15000 − 6622 = 8378 left to the 7 % step. Only its parts are checked, since the amount
        // may be split by a thousands separator.
        assertTrue(description, description.startsWith("До скидки 7% осталось купить на 8") && description.contains("378"));
        ViewGroup values = main.findViewById(R.id.values_layout);
        // One row: the client's single balance.
        assertEquals(1, values.getChildCount());
        assertTrue(backend.requests.contains("GET www.shop.example /catalog/mobileapp/client-bonus-info/"));
    }

    /**
     * A client outside the club joins from the office's form: an empty number is not sent, an unknown one is
     * refused (the form stays; the fragment puts the server's message in the hidden confirmation), a known one
     * joins and is confirmed, and the office opened again shows the club's next percent.
     */
    @Test
    public void joiningTheClubFromTheFormTakesAKnownConsultantOnly() {
        MainActivity main = office("1000247", "client247");
        assertEquals("3%", text(main, R.id.bonus_view));
        assertEquals(main.getString(R.string.office_circle_need_manager), text(main, R.id.bonus_description));
        assertTrue(shown(main, R.id.need_manager_layout));

        // An empty number only gives a toast; nothing is sent.
        main.findViewById(R.id.i_have_manager_button).performClick();
        settle();
        assertEquals(main.getString(R.string.office_error_need_manager_id), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests.contains(JOIN));

        ((TextView) main.findViewById(R.id.i_have_manager_field)).setText("999-9999");
        press(main, R.id.i_have_manager_button);
        assertTrue(backend.requests.contains(JOIN));
        assertTrue(shown(main, R.id.need_manager_layout));
        assertFalse(shown(main, R.id.requested_manager_layout));
        assertEquals("Консультант с номером 999-9999 не найден.", text(main, R.id.requested_manager_message));

        ((TextView) main.findViewById(R.id.i_have_manager_field)).setText("200-0456");
        press(main, R.id.i_have_manager_button);
        assertFalse(shown(main, R.id.need_manager_layout));
        assertTrue(shown(main, R.id.requested_manager_layout));
        assertEquals("Вы в клубе клиентов консультанта Смирнов Алексей Викторович (2000456).", text(main, R.id.requested_manager_message));

        // Reopening fetches the bonus info again, now with the club's next step.
        open_office(main);
        String description = text(main, R.id.bonus_description);
        assertTrue(description, description.startsWith("До скидки 5% осталось купить на 5"));
    }

    /** "Call me back" from the form is taken for the client's phone and confirmed; pressed again later, it is refused. */
    @Test
    public void callMeBackFromTheFormIsTakenOnce() {
        MainActivity main = office("1000247", "client247");

        press(main, R.id.call_me_button);
        assertFalse(shown(main, R.id.need_manager_layout));
        assertTrue(shown(main, R.id.requested_manager_layout));
        assertEquals("Заявка принята. Консультант позвонит вам по номеру +7 912 555-24-70.", text(main, R.id.requested_manager_message));

        // A new fragment shows the form again, even after a taken request.
        open_office(main);
        assertTrue(shown(main, R.id.need_manager_layout));
        // The second request is refused: the form stays and the confirmation stays hidden.
        press(main, R.id.call_me_button);
        assertTrue(shown(main, R.id.need_manager_layout));
        assertFalse(shown(main, R.id.requested_manager_layout));
        assertEquals("Заявка уже принята: консультант позвонит вам по номеру +7 912 555-24-70.", text(main, R.id.requested_manager_message));
    }
}
