/*
 * Runs ShopBackend for each test, signs in two users one after the other, and polls the app's
 * single PromoVM until its response and held tickets match each user's values. promo_of is the
 * predicate that waitFor retries on the main looper. It returns false rather than failing, so a
 * late or stale answer just keeps the wait going, up to 10000 ms.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.signIn;
import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.galrotia.nlstore.module.promo.PromoResponse;
import com.galrotia.nlstore.module.promo.PromoTicket;
import com.galrotia.nlstore.module.promo.PromoVM;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The NG promo and its tickets, fetched by PromoVM on each NG login, answer for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class PromoTest {

    /**
     * One instance per test: opened in start and closed in stop, so each test talks to its own
     * backend.
     */
    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
    }

    @After
    public void stop() {
        backend.close();
    }

    /**
     * Returns false while either list or response is still null. Otherwise it compares tries and
     * points through Integer.valueOf(..).equals, which is also false if a response field is null,
     * and compares ticket ids in order with the varargs. For example, promo_of(promo, 0, 12600)
     * expects an empty ticket list.
     */
    private static boolean promo_of(PromoVM promo, int try_count, int love_points, Long... tickets) {
        PromoResponse response = promo.promo_response();
        List<PromoTicket> held = promo.promo_tickets();
        if (response == null || held == null) return false;
        List<Long> ids = new ArrayList<>();
        for (PromoTicket t : held) ids.add(t.id);
        return Integer.valueOf(try_count).equals(response.try_count) && Integer.valueOf(love_points).equals(response.love_points)
                && ids.equals(Arrays.asList(tickets));
    }

    @Test
    public void eachUserGetsOwnTriesPointsAndTickets() {
        PromoVM promo = app().getPromoVM();
        signIn("1000123", "client123");
        assertTrue(waitFor(() -> promo_of(promo, 2, 4200, 88001L), 10000));
        signIn("2000456", "manager456");
        // The same PromoVM must drop the first user's ticket 88001: no varargs means no tickets at
        // all.
        assertTrue(waitFor(() -> promo_of(promo, 0, 12600), 10000));
    }
}
