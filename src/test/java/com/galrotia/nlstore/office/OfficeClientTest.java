package com.galrotia.nlstore.office;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.user.GetManagerResponse;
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

/** The client's office: bonus info, joining a consultant's club and the call-back request, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class OfficeClientTest {

    private ShopBackend backend;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
    }

    @After
    public void stop() {
        if (controller != null) controller.pause();
        backend.close();
    }

    /** The signed-in client's office tab, with its bonus info loaded. */
    private MainActivity office() {
        signIn("1000123", "client123");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        main.findViewById(R.id.bottom_nav_item_office).performClick();
        settle();
        assertTrue(String.valueOf(main.getTopFragment()), main.getTopFragment() instanceof OfficeClientFragment);
        assertTrue("bonus info", waitFor(() -> app().getUserVM().getClientInfoResponse() != null && !app().getUserVM().info_progress(), 8000));
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The percent comes from the client's received orders (6622 ₽: 5 %, 7 % from 15000 ₽), with the balance. */
    @Test
    public void officeShowsTheClientsPercentNextStepAndBalances() {
        MainActivity main = office();
        assertEquals("5%", text(main, R.id.bonus_view));
        String description = text(main, R.id.bonus_description);
        assertTrue(description, description.startsWith("До скидки 7% осталось купить на 8") && description.contains("378"));
        ViewGroup values = main.findViewById(R.id.values_layout);
        assertEquals(1, values.getChildCount());
        assertTrue(backend.requests.contains("GET www.shop.example /catalog/mobileapp/client-bonus-info/"));
    }

    /** An unknown consultant's number is refused with the server's message; a known one joins. */
    @Test
    public void joiningTheClubTakesAKnownConsultantOnly() {
        MainActivity main = office();
        UserVM user_vm = app().getUserVM();

        user_vm.join_client_club("999-9999");
        assertTrue(waitFor(() -> !user_vm.get_manager_progress() && user_vm.getGetManagerResponse() != null, 8000));
        assertFalse(user_vm.getGetManagerResponse().isOk());
        assertEquals("Консультант с номером 999-9999 не найден.", text(main, R.id.requested_manager_message));

        user_vm.join_client_club("200-0456");
        assertTrue(waitFor(() -> !user_vm.get_manager_progress() && user_vm.getGetManagerResponse() != null, 8000));
        GetManagerResponse joined = user_vm.getGetManagerResponse();
        assertTrue(joined.message, joined.isOk());
        assertEquals("Вы в клубе клиентов консультанта Смирнов Алексей Викторович (2000456).", text(main, R.id.requested_manager_message));
    }

    /** The call-back request is taken once for the client's phone; a second one is refused with the server's message. */
    @Test
    public void callMeBackIsTakenOnce() {
        MainActivity main = office();
        UserVM user_vm = app().getUserVM();

        user_vm.need_manager();
        assertTrue(waitFor(() -> !user_vm.get_manager_progress() && user_vm.getGetManagerResponse() != null, 8000));
        assertTrue(user_vm.getGetManagerResponse().isOk());
        assertEquals("Заявка принята. Ваш консультант Смирнов Алексей Викторович позвонит вам по номеру +7 916 555-12-34.",
                text(main, R.id.requested_manager_message));

        user_vm.need_manager();
        assertTrue(waitFor(() -> !user_vm.get_manager_progress() && user_vm.getGetManagerResponse() != null, 8000));
        assertFalse(user_vm.getGetManagerResponse().isOk());
        assertEquals("Заявка уже принята: консультант позвонит вам по номеру +7 916 555-12-34.", text(main, R.id.requested_manager_message));
    }
}
