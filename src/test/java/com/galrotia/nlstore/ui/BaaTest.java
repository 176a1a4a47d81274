/*
 * Drives MainActivity's BAA tab under Robolectric against a ShopBackend started for each test,
 * then checks both what the views show and which requests ShopBackend logged. The setup marks the
 * app as past its first start and fixes the city before any activity is built. Each test then
 * calls baa to load the catalog, sign in, wait for the token header and open the tab. The helpers
 * read the answer buttons, the title and the program layout straight from the view tree. The
 * second test drives BaaVM directly to reach its two error states and reads the message each one
 * puts under Next.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.loadCatalog;
import static com.galrotia.nlstore.ui.ScreensTestSupport.settle;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.baa.BaaVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.delivery2.CartItem;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.fragment.BaaFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The BAA tab, signed in, against the stand-in's quiz and programs: the quiz leads to a program chosen and
 * kept per user, whose products go to the cart; an unknown program is refused on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class BaaTest {

    /**
     * Prefix of the BAA entries in backend.requests: each entry is the method, a space, then host
     * and path, so every check below compares a whole string such as "GET " + NG +
     * "selected-program/".
     */
    private static final String NG = "ng.shop.example /ru/api/baa/";

    private ShopBackend backend;
    /**
     * Set only once baa builds the activity, so it stays null in a test that fails before that,
     * hence the null check in stop.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        NLPrefs.setPrefFirstTime(app(), false);
        // Written in @Before, before any activity exists, so MainActivity finds a chosen city when
        // it is created.
        app().getCityVM().set_city(City.DEFAULT, false);
        NLPrefs.prolongCity(app());
    }

    @After
    public void stop() {
        if (controller != null) controller.pause();
        backend.close();
    }

    /** Signed in, MainActivity with its BAA tab open. */
    private MainActivity baa(String login, String password) {
        loadCatalog();
        signIn(login, password);
        // The catalog and the sign-in come before the activity is built; waiting up to 8000 ms for
        // the token header means the tab opens for a signed-in user, and the test fails if sign-in
        // never completes.
        assertTrue(waitFor(() -> app().getUserVM().ng_token_header() != null, 8000));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity main = controller.get();
        main.findViewById(R.id.bottom_nav_item_baa).performClick();
        settle();
        // Confirms the click really replaced the top fragment before any BAA view is looked up.
        assertTrue(main.getTopFragment() instanceof BaaFragment);
        return main;
    }

    private static List<String> answers(MainActivity main) {
        ViewGroup answers = main.findViewById(R.id.answers_layout);
        List<String> out = new ArrayList<>();
        // A hidden answers layout yields an empty list rather than whatever children it still
        // holds, so waitFor(size() == 2) passes only while the quiz is on screen.
        if (answers.getVisibility() == View.VISIBLE)
            for (int i = 0; i < answers.getChildCount(); i++) out.add(((TextView) answers.getChildAt(i)).getText().toString());
        return out;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Checks the answer at the index and presses Next. */
    private static void answer(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.answers_layout)).getChildAt(index).performClick();
        // Next is pressed only after the click that checks the answer, and settle lets the quiz
        // move on before the next read.
        main.findViewById(R.id.next_button).performClick();
        settle();
    }

    private static boolean program_shown(MainActivity main) {
        return main.findViewById(R.id.program_layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theQuizLeadsToAProgramKeptForTheUserWhoseProductsFillTheCart() {
        MainActivity main = baa("1000123", "client123");
        // No program chosen yet: the quiz.
        assertTrue(waitFor(() -> answers(main).size() == 2, 8000));
        assertEquals(List.of("Хочу снизить вес", "Хочу поддержать здоровье"), answers(main));
        assertTrue(backend.requests.contains("GET " + NG + "selected-program/"));

        answer(main, 0);
        assertEquals(List.of("Мне важен мягкий темп без стресса", "Не хватает сил в течение дня"), answers(main));
        answer(main, 0);
        // Two answers end the quiz, and the choice is posted to selected-program/, which is what
        // lets the second visit skip the quiz.
        assertTrue(waitFor(() -> program_shown(main), 8000));
        assertTrue(backend.requests.contains("POST " + NG + "selected-program/"));
        assertEquals("Мария, ваша программа: Лёгкость", text(main, R.id.title_view));
        ViewGroup left = main.findViewById(R.id.product_layout_l);
        ViewGroup right = main.findViewById(R.id.product_layout_r);
        // The products are split over a left and a right column, so their total is the sum, 3,
        // matching the three ids the cart gets below.
        assertEquals(3, left.getChildCount() + right.getChildCount());
        // The ration's lines are the catalog's products.
        ViewGroup dinner = main.findViewById(R.id.dinner_products_n_labels_layout);
        assertEquals("Коктейль «Энерджи Диет» шоколад", ((TextView) dinner.getChildAt(0)).getText().toString());

        // "Всё в корзину": the cart holds the program's products, priced by the server.
        main.findViewById(R.id.all_cart_button).performClick();
        DeliveryVM2 cart = app().getDeliveryVM2();
        // Waits until the cart request is no longer in progress and the server's cart has exactly
        // three lines; the ids are then checked as a set because their order is not asserted.
        assertTrue(waitFor(() -> !cart.cart_process() && cart.cart_remote != null
                && cart.cart_remote.extra.cart.length == 3, 8000));
        List<Integer> ids = new ArrayList<>();
        for (CartItem item : cart.cart_remote.extra.cart) ids.add(item.id);
        assertTrue(ids.containsAll(List.of(1001, 1003, 2003)));

        // The choice is kept: the tab opened again shows the program at once.
        main.findViewById(R.id.bottom_nav_item_home).performClick();
        settle();
        // Clearing the log here means the checks below see only the requests made by the second
        // visit to the tab.
        backend.requests.clear();
        main.findViewById(R.id.bottom_nav_item_baa).performClick();
        // The stored choice is fetched by its key with program/slim/, and no answers/ request
        // follows, so the quiz is not loaded again.
        assertTrue(waitFor(() -> backend.requests.contains("GET " + NG + "program/slim/") && program_shown(main), 8000));
        assertEquals("Мария, ваша программа: Лёгкость", text(main, R.id.title_view));
        assertTrue(backend.requests.contains("GET " + NG + "selected-program/"));
        assertTrue(!backend.requests.contains("GET " + NG + "answers/"));

        // Another user has chosen nothing: the quiz.
        main.findViewById(R.id.bottom_nav_item_home).performClick();
        // Signs in a second user while MainActivity stays alive; waiting for that customer's name
        // in the login response confirms the switch before the tab is reopened.
        signIn("2000456", "manager456");
        assertTrue(waitFor(() -> app().getUserVM().ng_login_response() != null
                && "Алексей".equals(app().getUserVM().ng_login_response().customer.name), 8000));
        main.findViewById(R.id.bottom_nav_item_baa).performClick();
        assertTrue(waitFor(() -> answers(main).size() == 2, 8000));
    }

    @Test
    public void anUnknownProgramIsRefusedOnTheScreen() {
        MainActivity main = baa("2000456", "manager456");
        assertTrue(waitFor(() -> answers(main).size() == 2, 8000));
        BaaVM vm = app().getBaaVM();

        // A key ShopBackend does not know: the state turns into BaaSelectedException, and the post
        // error shows under Next.
        vm.select_program("no-such-program");
        assertTrue(waitFor(() -> vm.state_ld().getValue() instanceof BaaVM.BaaSelectedException, 8000));
        // The LiveData changes first, and settle lets its observer update the view before the text
        // is read.
        settle();
        assertEquals(main.getString(R.string.baa_error_selected_program_post), text(main, R.id.next_button_description));

        // repeat, given a BaaProgramException for the same key, leads to a GET of
        // program/no-such-program/. The state becomes that exception, and its message differs from
        // the post error.
        vm.repeat(new BaaVM.BaaProgramException("no-such-program"));
        assertTrue(waitFor(() -> vm.state_ld().getValue() instanceof BaaVM.BaaProgramException, 8000));
        settle();
        assertEquals(main.getString(R.string.baa_error_get_program), text(main, R.id.next_button_description));
        assertTrue(backend.requests.contains("GET " + NG + "program/no-such-program/"));
    }
}
