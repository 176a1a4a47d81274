package com.galrotia.nlstore.order;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.ScreensTestSupport;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps the order tests share: waiting on the main looper, the catalog, sign-in, a synced cart. */
final class OrderFlow {
    private OrderFlow() {
    }

    static NLApp app() {
        return (NLApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds; false after ms. */
    static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline is wall-clock time. Each round also moves the looper clock 20 ms, and the
        // sleep lets background threads, such as network calls, make progress.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so an answer that lands during the final
        // sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    static void settle(long ms) throws InterruptedException {
        // The condition never holds, so this runs for the full ms and moves the looper clock by
        // about that much.
        waitFor(() -> false, ms);
    }

    /**
     * A user who has been here before: onboarding done, notifications allowed and the city (Moscow)
     * confirmed this week, so MainActivity neither runs onboarding nor asks about these.
     */
    static void returning_user() {
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        NLPrefs.setPrefFirstTime(app(), false);
        app().getCityVM().set_city(City.DEFAULT, false);
    }

    /**
     * The catalog loaded as SplashActivity loads it. First the manifest's Picasso provider is created,
     * as Android does at process start and Robolectric does not (the cart rows load images with it). It first
     * lets the start-up settle, as the guest's late 403 would sign out the session that the test goes on with.
     */
    static void catalog() throws InterruptedException {
        ScreensTestSupport.startedUp();
        // The provider is set up only while its static context is unset, so it is not created
        // twice.
        if (PicassoProvider_context() == null)
            Robolectric.setupContentProvider(PicassoProvider.class, "com.galrotia.nlstore.com.squareup.picasso");
        app().getCatalogVM().fetch();
        assertTrue("catalog loaded", waitFor(() -> app().getCatalogVM().productsExLD.getValue() != null
                && !app().getCatalogVM().productsExLD.getValue().isEmpty(), 15000));
    }

    /** Signs the client in through UserVM as LoginActivity does, and waits for the NG token. */
    static void sign_in_client() throws InterruptedException {
        app().getUserVM().login("1000123", "client123");
        assertTrue("signed in", waitFor(() -> app().getUserVM().profile() != null
                && app().getUserVM().ng_token_header() != null, 10000));
    }

    /** The products (id, quantity, ...) put in the cart, and the server's answer for them awaited. */
    static DeliveryVM2 cart_with(int... id_quantity) throws InterruptedException {
        DeliveryVM2 vm = app().getDeliveryVM2();
        // Arguments come in pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
        // id.
        for (int i = 0; i < id_quantity.length; i += 2) vm.cart_add(id_quantity[i], id_quantity[i + 1]);
        // Waits for as many server cart rows as pairs were given.
        assertTrue("cart synced", waitFor(() -> !vm.cart_process() && vm.cart_remote != null
                && vm.cart_remote.extra.cart.length == id_quantity.length / 2, 10000));
        // 700 ms outlasts the cart's 500 ms delayed sync.
        settle(700);
        return vm;
    }

    private static Object PicassoProvider_context() {
        try {
            java.lang.reflect.Field f = PicassoProvider.class.getDeclaredField("context");
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure counts as not created, and the provider is then set up.
            return null;
        }
    }

    /** The next intent the activity starts, waited for. */
    static Intent next_started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // A one-element array is used because the lambda can't assign a local.
        // getNextStartedActivity removes the intent it returns, so each call yields the next one.
        assertTrue("an activity started", waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        return next[0];
    }

    /** The cart screen, once its own sync with the server (posted 500 ms after it opens) has answered. */
    static CartActivity open_cart(DeliveryVM2 vm, ShopBackend backend) throws InterruptedException {
        // Cart POSTs already made are counted first, so only one sent by this screen ends the
        // wait.
        long posts = backend.requests.stream().filter(r -> r.startsWith("POST www.shop.example /api/catalog3/v1/cart/")).count();
        CartActivity cart = start(CartActivity.class);
        assertTrue("cart screen synced", waitFor(() -> !vm.cart_process() && backend.requests.stream()
                .filter(r -> r.startsWith("POST www.shop.example /api/catalog3/v1/cart/")).count() > posts, 5000));
        // A layout pass binds the cart rows before the test clicks them.
        texts(cart);
        return cart;
    }

    @SuppressWarnings("unchecked")
    static <A extends Activity> A start(Intent intent) throws Exception {
        // The intent needs an explicit component; the class is loaded by its name.
        return (A) Robolectric.buildActivity((Class<A>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    static <A extends Activity> A start(Class<A> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** The texts shown on the activity, after a layout pass. */
    static List<String> texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed 1080 x 8000 px lets long screens lay out and bind all their rows, which texts
        // and find rely on.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        return AppStart.texts(root);
    }

    /** The views under root that are instances of cls, in layout order. */
    static <V extends View> List<V> find(View root, Class<V> cls) {
        List<V> out = new ArrayList<>();
        collect(root, cls, out);
        return out;
    }

    private static <V extends View> void collect(View view, Class<V> cls, List<V> out) {
        // Each view is added before its children, depth first, which gives layout order.
        if (cls.isInstance(view)) out.add(cls.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), cls, out);
    }
}
