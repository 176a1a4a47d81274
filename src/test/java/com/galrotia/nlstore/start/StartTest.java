package com.galrotia.nlstore.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Geocoder;
import android.os.Looper;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.SplashActivity;
import com.galrotia.nlstore.ui.activity.WelcomeActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start on the backend stand-in: the launcher's activity (the splash) loads the catalog into Room, then
 * opens the onboarding on a first run and the main screen later; later starts check X-Timestamp with a HEAD first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String CDN_CATALOG = "cdn.shop.example /media/catalog/mobileapp/dev/products.json";
    private static final String GET_CATALOG = "GET " + CDN_CATALOG;
    private static final String HEAD_CATALOG = "HEAD " + CDN_CATALOG;
    /**
     * Used instead of the CDN file when the HEAD gives no X-Timestamp.
     */
    private static final String GET_FALLBACK = "GET www.shop.example /catalog/mobileapp/products/";

    private NLApp app;
    private final List<CatalogVM.Event> events = new ArrayList<>();

    /**
     * Android creates the manifest's content providers (Picasso's among them) when the app starts; Robolectric
     * leaves that to the test.
     */
    @Before
    public void providers() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        app = (NLApp) RuntimeEnvironment.getApplication();
    }

    /**
     * The host has no geocoding service: Robolectric's Geocoder waits 15 s for one on the main thread before
     * failing (MainActivity's city dialog geocodes the city). This one fails at once, as no service would.
     */
    @Implements(Geocoder.class)
    public static class NoGeocodingService {
        /**
         * Only this overload, the one taking a listener, is replaced.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double ll_lat, double ll_lon, double ur_lat,
                                           double ur_lon, Geocoder.GeocodeListener listener) {
            // Reported at once, on the caller's thread.
            listener.onError("no geocoding service");
        }
    }

    /** Idles the main looper until the condition holds or the deadline passes. */
    private static boolean until(BooleanSupplier condition, long max_ms) throws InterruptedException {
        // Wall-clock deadline; the looper is idled on each pass so posted work can run.
        long end = System.currentTimeMillis() + max_ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // Gives background threads time between checks.
            Thread.sleep(20);
        }
        // One last idle and check, so a condition met during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** Starts the launcher's activity and waits until it starts the next screen; returns that screen's intent. */
    private Intent start_splash() throws InterruptedException {
        return next_of(Robolectric.buildActivity(SplashActivity.class, AppStart.launcher_intent()).setup().get());
    }

    private static Intent next_of(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes what it returns; waits up to 15 s, the longest a start
        // may take here.
        assertTrue(activity + " opened nothing", until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 15000));
        return next[0];
    }

    private boolean recording;

    /** Records the catalog's events from now on. */
    private void record_events() {
        // The observer is added only once per test; later calls only clear the list. Null values
        // are skipped.
        if (!recording) app.getCatalogVM().current_event.observeForever(e -> { if (e != null) events.add(e); });
        recording = true;
        events.clear(); // the value held from before was delivered at once
    }

    /**
     * The requests made since index from, read at once.
     */
    private static List<String> since(ShopBackend backend, int from) {
        return backend.requests.subList(from, backend.requests.size());
    }

    @Test
    @Config(shadows = NoGeocodingService.class)
    public void first_start_goes_through_welcome_to_the_catalog() throws Exception {
        try (ShopBackend backend = ShopBackend.start()) {
            Intent intent = start_splash();
            assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();

            // the user presses the button through the onboarding's four steps
            for (int i = 0; i < 4; i++) welcome.findViewById(R.id.button).performClick();
            Intent next = next_of(welcome);
            // Cleared by the onboarding, so later starts skip it.
            assertFalse(NLPrefs.isFirstTime(app));

            Activity main = AppStart.run(next, 1000, 20000);
            assertTrue("shown: " + main, main instanceof MainActivity);
            List<String> texts = AppStart.texts(main.getWindow().getDecorView());
            // the home screen lists the stand-in's categories (products.json's Title_Rus)
            JsonElement catalog = JsonParser.parseString(Files.readString(Path.of(System.getProperty("stand_in.data"), "products.json")));
            for (JsonElement category : catalog.getAsJsonObject().getAsJsonArray("categories")) {
                // category 11 has goods of Russia-from-Kazakhstan only, not sold in Moscow
                if (category.getAsJsonObject().get("id").getAsInt() == 11) continue;
                String title = category.getAsJsonObject().get("Title_Rus").getAsString();
                assertTrue(title + " not in " + texts, texts.contains(title));
            }
        }
    }

    @Test
    public void later_start_checks_the_timestamp_and_downloads_only_when_it_changed() throws Exception {
        try (ShopBackend backend = ShopBackend.start()) {
            // first run: the stored DB version differs, so products.json is fetched without a HEAD
            assertEquals(WelcomeActivity.class.getName(), start_splash().getComponent().getClassName());
            // The stored timestamp shows the download has ended.
            assertTrue(until(() -> NLPrefs.readLastProductUpdate(app) > 0, 5000));
            assertTrue(backend.requests.contains(GET_CATALOG));
            assertFalse(backend.requests.contains(HEAD_CATALOG));
            assertEquals(1735689600L, NLPrefs.readLastProductUpdate(app)); // served as "1735689600.0"
            NLPrefs.setPrefFirstTime(app, false); // as WelcomeActivity leaves it

            // X-Timestamp unchanged: HEAD only, the local catalog is used, the main screen follows
            record_events();
            // Only requests from here on belong to this start.
            int from = backend.requests.size();
            assertEquals(MainActivity.class.getName(), start_splash().getComponent().getClassName());
            assertTrue(until(() -> events.contains(CatalogVM.Event.LOCAL_CATALOG), 5000));
            assertTrue(since(backend, from).contains(HEAD_CATALOG));
            assertFalse(since(backend, from).contains(GET_CATALOG));

            // X-Timestamp changed (a plain integer now): downloaded again, the new timestamp is kept
            backend.set_catalog_timestamp("1735689601");
            record_events();
            int from2 = backend.requests.size();
            assertEquals(MainActivity.class.getName(), start_splash().getComponent().getClassName());
            assertTrue(until(() -> events.contains(CatalogVM.Event.LOCAL_CATALOG), 5000));
            List<String> served = since(backend, from2);
            // indexOf gives -1 when absent; a GET after the HEAD shows the HEAD came first and
            // decided the download.
            assertTrue(served.toString(), served.indexOf(HEAD_CATALOG) >= 0 && served.indexOf(GET_CATALOG) > served.indexOf(HEAD_CATALOG));
            assertEquals(1735689601L, NLPrefs.readLastProductUpdate(app));
        }
    }

    @Test
    public void later_start_without_a_timestamp_falls_back_to_the_products_endpoint() throws Exception {
        try (ShopBackend backend = ShopBackend.start()) {
            // A first start only to fill the local catalog; its next screen is not checked.
            start_splash();
            assertTrue(until(() -> NLPrefs.readLastProductUpdate(app) > 0, 5000));
            NLPrefs.setPrefFirstTime(app, false);

            // An empty X-Timestamp sends the start to the products endpoint instead of the CDN
            // file.
            backend.set_catalog_timestamp("");
            record_events();
            int from = backend.requests.size();
            assertEquals(MainActivity.class.getName(), start_splash().getComponent().getClassName());
            assertTrue(until(() -> events.contains(CatalogVM.Event.LOCAL_CATALOG), 5000));
            List<String> served = since(backend, from);
            assertTrue(served.toString(), served.contains(HEAD_CATALOG) && served.contains(GET_FALLBACK));
            assertFalse(served.contains(GET_CATALOG));
            assertEquals(1735689600L, NLPrefs.readLastProductUpdate(app)); // nothing to store
        }
    }

    @Test
    public void splash_offers_a_retry_when_the_catalog_cannot_be_had() throws Exception {
        // No backend is running yet, so the catalog cannot be loaded.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, AppStart.launcher_intent()).setup().get();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = AppStart.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Ошибка загрузки каталога с сервера. Проверьте интернет соединение."));
        assertNotNull(dialog.findViewById(R.id.cancel_button));
        // Not cancelable: the user has to choose retry or cancel.
        assertFalse(shadowOf(dialog).isCancelable());
        // The splash waits on the dialog and opens nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Started only now, so the retry finds the catalog served.
        try (ShopBackend backend = ShopBackend.start()) {
            dialog.findViewById(R.id.try_button).performClick();
            assertFalse(dialog.isShowing());
            // Still a first run, so the onboarding follows.
            assertEquals(WelcomeActivity.class.getName(), next_of(splash).getComponent().getClassName());
            assertTrue(backend.requests.contains(GET_CATALOG));
        }
    }
}
