/*
 * Tests the cart through ProductActivity, CartActivity and the launcher against a ShopBackend
 * started for each test, after OrderFlow sets up a returning user and the catalog. Cart state
 * lives in the app's DeliveryVM2, read directly by the tests: local quantities through
 * cart_quantity and cart_positions, the server's priced cart in cart_remote once cart_process is
 * false. Activities are launched by hand from the intents each screen starts, and the backend's
 * request log confirms which calls went out.
 */
package com.galrotia.nlstore.order;

import static com.galrotia.nlstore.order.OrderFlow.app;
import static com.galrotia.nlstore.order.OrderFlow.cart_with;
import static com.galrotia.nlstore.order.OrderFlow.catalog;
import static com.galrotia.nlstore.order.OrderFlow.next_started;
import static com.galrotia.nlstore.order.OrderFlow.open_cart;
import static com.galrotia.nlstore.order.OrderFlow.returning_user;
import static com.galrotia.nlstore.order.OrderFlow.start;
import static com.galrotia.nlstore.order.OrderFlow.texts;
import static com.galrotia.nlstore.order.OrderFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.galrotia.nlstore.ui.activity.LoginActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.ui.activity.WelcomeActivity;
import com.galrotia.nlstore.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The cart: products put in from the product card, priced by the server, shared by link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class CartTest {

    /**
     * A new backend for each test, closed in stop_backend.
     */
    private ShopBackend backend;

    @Before
    public void start_backend() throws Exception {
        backend = ShopBackend.start();
        // The returning user is set up before the catalog is loaded, in that order, for every
        // test.
        returning_user();
        catalog();
    }

    @After
    public void stop_backend() {
        backend.close();
    }

    /** Buy and "+" on the product card, then the cart screen shows the server's totals for the two. */
    @Test
    public void productCardPutsProductInCartPricedByServer() throws Exception {
        // The card is opened for product 1001 through the "product_id" extra.
        Intent product_intent = new Intent(app(), ProductActivity.class).putExtra("product_id", 1001);
        ProductActivity product = start(product_intent);
        product.findViewById(R.id.product_card_button).performClick();
        product.findViewById(R.id.product_card_increment).performClick();
        DeliveryVM2 vm = app().getDeliveryVM2();
        // Buy put one in and "+" made it two; this is the local count, before any server answer.
        assertEquals(2, vm.cart_quantity(1001));

        // with the product in the cart the same button opens the cart
        product.findViewById(R.id.product_card_button).performClick();
        // The card only starts the intent; the test checks its target and launches CartActivity
        // itself.
        Intent cart_intent = next_started(product);
        assertEquals(CartActivity.class.getName(), cart_intent.getComponent().getClassName());
        CartActivity cart = start(cart_intent);

        // Waits up to 10 s for the server's cart to hold one position of quantity 2.
        assertTrue(waitFor(() -> !vm.cart_process() && vm.cart_remote != null && vm.cart_remote.extra.cart.length == 1
                && vm.cart_remote.extra.cart[0].quantity == 2, 10000));
        assertTrue(backend.requests.contains("POST www.shop.example /api/catalog3/v1/cart/"));
        List<String> shown = texts(cart);
        assertTrue(shown.toString(), shown.contains("Коктейль «Энерджи Диет» шоколад"));
        // 2 × 2190 = 4380, compared as the exact text formatDecimal builds with the ruble sign.
        assertTrue(shown.toString(), shown.contains(StringUtils.formatDecimal(4380f, cart.getString(R.string.ru_sign))));
        // The PV total for the two units, formatted the same way with "PV".
        assertTrue(shown.toString(), shown.contains(StringUtils.formatDecimal(25f, "PV")));
    }

    /** Share makes a link (cart-to-url); opening it through the launcher fills another cart with those products. */
    @Test
    public void sharedCartLinkThroughSplashFillsCart() throws Exception {
        // Pairs of product id and quantity: 1003 three times, 2001 once.
        DeliveryVM2 vm = cart_with(1003, 3, 2001, 1);
        CartActivity cart = open_cart(vm, backend);
        cart.findViewById(R.id.share_button).performClick();
        Intent chooser = next_started(cart);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The link is the EXTRA_TEXT of the share intent wrapped inside the chooser.
        String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(url, url.startsWith("https://share.example/share-cart/"));
        cart.finish();

        // The cart is emptied and the server's empty cart awaited, so any products found later
        // come from the link alone.
        vm.cart_clear();
        assertTrue(waitFor(() -> !vm.cart_process() && vm.cart_remote.extra.cart.length == 0, 5000));

        // The launcher intent turned into a VIEW of the link, as when the link is tapped outside
        // the app.
        Intent link = AppStart.launcher_intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        // The launcher activity starts another; that one is launched and kept as the screen the
        // user sees.
        Activity shown = start(next_started(start(link)));

        // The code is the second path segment, after share-cart; the GET for it must reach
        // shop.example.
        String code = Uri.parse(url).getPathSegments().get(1);
        assertTrue(waitFor(() -> vm.cart_quantity(1003) == 3, 5000));
        assertTrue(backend.requests.contains("GET shop.example /share-cart/" + code + "/"));
        assertEquals(1, vm.cart_quantity(2001));
        // With a returning user, the link ends on MainActivity.
        assertTrue(shown instanceof MainActivity);
        // Both products must come back in the server's cart, not only in the local counts.
        assertTrue(waitFor(() -> !vm.cart_process() && vm.cart_remote.extra.cart.length == 2, 5000));
        List<String> texts = texts(shown);
        assertTrue(texts.toString(), texts.contains("Протеиновый батончик «Орех»"));
        assertTrue(texts.toString(), texts.contains("Витамин D3 2000 МЕ, 60 капсул"));
    }

    /** On a first start the link is taken by SplashActivity itself: onboarding follows, the cart is already filled. */
    @Test
    public void sharedCartLinkOnFirstStartFillsCartBeforeOnboarding() throws Exception {
        DeliveryVM2 vm = cart_with(3001, 2);
        String[] url = new String[1];
        // Subscribed before cart_share_create so the emitted URL is not missed; the one-element
        // array lets the lambda store it.
        vm.cart_share_create_observable().subscribe(u -> url[0] = u);
        vm.cart_share_create();
        assertTrue(waitFor(() -> url[0] != null, 5000));
        vm.cart_clear();
        assertTrue(waitFor(() -> !vm.cart_process() && vm.cart_remote.extra.cart.length == 0, 5000));

        // The first-time flag is set only after the link was made, just before the launch.
        NLPrefs.setPrefFirstTime(app(), true);
        Activity splash = start(AppStart.launcher_intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url[0])));
        // The splash goes on to WelcomeActivity, yet the cart fills from the link all the same.
        assertEquals(WelcomeActivity.class.getName(), next_started(splash).getComponent().getClassName());
        assertTrue(waitFor(() -> vm.cart_quantity(3001) == 2, 5000));
        assertEquals(1, vm.cart_positions());
    }

    /** Checkout from the cart asks a guest to sign in first. */
    @Test
    public void guestCheckoutGoesToSignIn() throws Exception {
        DeliveryVM2 vm = cart_with(1001, 1);
        CartActivity cart = open_cart(vm, backend);
        cart.findViewById(R.id.checkout_button).performClick();
        Intent next = next_started(cart);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The sign-in screen is started with CART_FLAG true.
        assertTrue(next.getBooleanExtra("CART_FLAG", false));
    }

    /** A share code the server does not know leaves the cart as it was and says so. */
    @Test
    public void unknownShareCodeKeepsCartAndShowsError() throws Exception {
        DeliveryVM2 vm = cart_with(1001, 1);
        ShadowToast.reset();
        // The unknown code is given straight to CartActivity through TAG_CART_SHARE_CODE, without
        // a link.
        start(new Intent(app(), CartActivity.class).putExtra(MainActivity.TAG_CART_SHARE_CODE, "0000000000"));

        // Waits for any toast, then checks it is the unknown-error text.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(app().getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests.contains("GET shop.example /share-cart/0000000000/"));
        // The cart keeps its one position of 1001 × 1.
        assertEquals(1, vm.cart_quantity(1001));
        assertEquals(1, vm.cart_positions());
    }
}
