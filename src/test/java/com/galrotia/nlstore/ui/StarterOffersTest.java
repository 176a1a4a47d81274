/*
 * Each test starts ShopBackend, registers Picasso's provider and loads the catalog, then opens
 * StartOffersActivity for a city through open. open waits until StarterOffersVM publishes a new
 * response with progress off, and checks that the request for that city id was made. The tests
 * then read the offer rows under layout_view, press a row's cart button, and check either
 * DeliveryVM2's cart quantities or the latest toast.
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

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.starter_offers.StartOffersResponse;
import com.galrotia.nlstore.module.starter_offers.StarterOffersVM;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.StartOffersActivity;
import com.galrotia.nlstore.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The starter offers screen ("Стартовые наборы") for a city, against the stand-in's offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class StarterOffersTest {

    /**
     * City id 3500 is a city for which the backend lists no offers, as the second test expects
     * zero rows.
     */
    private static final City MINSK = new City(3500, "Беларусь, Минск", "Минск", "Минская область", 201, "Беларусь", 3, true);

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
        // Picasso must have its provider before any screen loads images; loadCatalog then makes
        // sure products are present before a screen opens.
        startPicasso();
        loadCatalog();
    }

    @After
    public void stop() {
        backend.close();
    }

    /** The screen opened for the city, once its offers have been asked for. */
    private StartOffersActivity open(City city) {
        StarterOffersVM vm = app().getStarterOffersVM();
        // The previous response is kept so the wait compares by reference. Opening the screen a
        // second time in one test would otherwise pass at once on the earlier answer.
        StartOffersResponse before = vm.starter_offers_ld.getValue();
        Intent intent = new Intent(app(), StartOffersActivity.class).putExtra("START_OFFERS_CITY", city); // as StartOffersActivity.start
        StartOffersActivity screen = Robolectric.buildActivity(StartOffersActivity.class, intent).setup().get();
        // The progress value must be FALSE itself: a null progress before the first fetch keeps
        // the wait going.
        assertTrue(waitFor(() -> vm.starter_offers_ld.getValue() != before && Boolean.FALSE.equals(vm.starter_offers_progress_ld.getValue()), 10000));
        // The logged path carries the city id, so opening MINSK expects the request ending in
        // /3500/.
        assertTrue(backend.requests.contains("GET shop.example /api/catalog3/starter-offers/" + city.id + "/"));
        // Runs the main looper's pending tasks so the rows built from the response exist before
        // the caller reads them.
        settle();
        return screen;
    }

    private static String text(ViewGroup view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void moscowOffersArePricedInRoublesAndTheChosenOneGoesToTheCart() {
        StartOffersActivity screen = open(City.DEFAULT);
        ViewGroup offers = screen.findViewById(R.id.layout_view);
        // The default city has two offers, one row each, in the backend's order.
        assertEquals(2, offers.getChildCount());
        ViewGroup first = (ViewGroup) offers.getChildAt(0);
        assertEquals("Стартовый набор «Энерджи Диет»", text(first, R.id.offer_title));
        // the first variant of each slot: 1001 (2190 ₽) and 1003 (129 ₽)
        assertEquals(StringUtils.formatDecimal(2319f, screen.getString(R.string.ru_sign)), text(first, R.id.offer_price_view));
        assertEquals("Стартовый набор «Здоровье»", text((ViewGroup) offers.getChildAt(1), R.id.offer_title));

        // a guest has made no order yet, so may buy it
        first.findViewById(R.id.cart_button).performClick();
        // Lets the click's main-thread work finish before the cart is read.
        settle();
        DeliveryVM2 cart = app().getDeliveryVM2();
        assertEquals(1, cart.cart_quantity(1001));
        assertEquals(1, cart.cart_quantity(1003));
        // After a successful add the screen closes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCityWithoutOffersListsNoneAndAUserWithOrdersCannotBuyOne() {
        ViewGroup offers = open(MINSK).findViewById(R.id.layout_view);
        // Zero rows, yet open still passed, because a new (empty) response did arrive.
        assertEquals(0, offers.getChildCount());

        // the client of the stand-in's data has orders: a starter pack is for the first order only
        signIn("1000123", "client123");
        // Opened again after sign-in; open's reference check needs a fresh response, not the MINSK
        // one.
        StartOffersActivity screen = open(City.DEFAULT);
        ViewGroup first = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.layout_view)).getChildAt(0);
        first.findViewById(R.id.cart_button).performClick();
        settle();
        assertEquals(screen.getString(R.string.start_offer_message_cant_buy), ShadowToast.getTextOfLatestToast());
        // The refused purchase leaves the cart untouched: product 1001 stays at zero.
        assertEquals(0, app().getDeliveryVM2().cart_quantity(1001));
    }
}
