package com.galrotia.nlstore.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.squareup.picasso.PicassoProvider;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Shared steps of the screen and push tests: the app from the manifest, waits on the main looper, sign-in, catalog. */
public final class ScreensTestSupport {

    private ScreensTestSupport() {
    }

    /**
     * Picasso finds its context through its ContentProvider, which Android creates from the manifest at start;
     * Robolectric creates manifest providers only when asked.
     */
    public static void startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static NLApp app() {
        return (NLApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper's due tasks until it is idle. A screen that keeps the main thread busy for
     * ever (work that reposts itself at once, such as a layout pass asking for the next one) fails here
     * instead of hanging the test.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A bound of 5000 tasks tells a looper that never idles apart from one with a long queue.
        for (int i = 0; i < 5000; i++) {
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
        fail("the main thread never goes idle: some work reposts itself at once");
    }

    /** Runs the main looper until the condition holds or max_ms pass; returns the condition's last value. */
    public static boolean waitFor(BooleanSupplier condition, long max_ms) {
        // The deadline is in wall-clock time, since the backend answers on other threads, while
        // the looper's clock moves only 16 ms per round.
        long deadline = System.currentTimeMillis() + max_ms;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            // The next frame: animations and delayed main-thread work move on.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                // Real sleep lets network and io threads run between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, and treats the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The app whose start-up has been followed (Robolectric creates one per test). */
    private static NLApp started_up;

    /**
     * Waits until the start-up has settled: the guest's profile answered 403, on which the app signs out
     * (MainActivity goes back to the catalog, so a screen opened before would be closed again) and resets its
     * cookies on the io scheduler; that reset is followed to its end, so it can't clear a session made later.
     * The stand-in starts after Robolectric has created the app, so the start-up's profile call may have met
     * no server, or been answered before this step: the profile is then asked again, as the app does after
     * a login. A user acts only after the app has started.
     */
    public static void startedUp() {
        NLApp app = app();
        if (started_up == app) return;
        UserVM user_vm = app.getUserVM();
        AtomicBoolean signed_out = new AtomicBoolean();
        AtomicBoolean reset = new AtomicBoolean();
        // logout() emits LOGOUT, then schedules the reset from the main thread: that next task is followed.
        Disposable logout = user_vm.getObservable().filter(e -> e == UserVM.Event.LOGOUT).subscribe(e -> {
            signed_out.set(true);
            // Wraps only the next task scheduled from the main thread, which is the cookie reset,
            // and removes itself at once. Schedules from other threads pass through unchanged.
            RxJavaPlugins.setScheduleHandler(task -> {
                if (!Looper.getMainLooper().isCurrentThread()) return task;
                RxJavaPlugins.setScheduleHandler(null);
                return () -> {
                    try {
                        task.run();
                    } finally {
                        // In finally, so the flag is set even if the reset throws.
                        reset.set(true);
                    }
                };
            });
        });
        try {
            assertTrue("start-up", waitFor(() -> {
                // The profile is asked again only while no call is in flight and no sign-out has
                // been seen; after the 403's sign-out it stops.
                if (!user_vm.progress() && !signed_out.get()) user_vm.fetchProfile();
                return reset.get() && !user_vm.progress() && app.getCookieMonster().getCsrftoken() != null;
            }, 8000));
        } finally {
            logout.dispose();
            RxJavaPlugins.setScheduleHandler(null);
        }
        started_up = app;
    }

    /** Signs in through the app's UserVM, as the login screen does, once started, and waits for the profile. */
    public static Profile signIn(String login, String password) {
        UserVM user_vm = app().getUserVM();
        // Start-up settles first, so its sign-out and cookie reset can't undo this login.
        startedUp();
        user_vm.login(login, password);
        assertTrue("profile of " + login, waitFor(() -> {
            Profile p = app().getUserVM().profile();
            // Matching the profile's id to the login keeps a previous user's profile from passing.
            return p != null && login.equals(p.id);
        }, 8000));
        return app().getUserVM().profile();
    }

    /** Loads the catalog from the stand-in as the splash screen does, once started, and waits for the products. */
    public static List<ProductEx> loadCatalog() {
        startedUp();
        app().getCatalogVM().fetch();
        assertTrue("catalog", waitFor(() -> {
            List<ProductEx> list = app().getCatalogVM().productsExLD.getValue();
            return list != null && !list.isEmpty();
        }, 10000));
        return app().getCatalogVM().productsExLD.getValue();
    }
}
