/*
 * Checks how CallExecutor runs one Retrofit call at a time, using real NLApi calls served by
 * ShopBackend and a Recorder subclass that counts onStart and keeps each call passed to onResponse
 * or onFailure. Each test hands calls to start, either without breaking the running call, with
 * breakPrev set, or with a delay, then drives the main looper through waitFor until a callback
 * lands. The assertions then compare the recorded calls by identity, the executor's progress flag
 * and how many banner requests the backend logged.
 */
package com.galrotia.nlstore.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.standin.ShopBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Response;

/**
 * CallExecutor's rules, with NLApi calls against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExecutorTest {

    /**
     * The log entry ShopBackend records for one banner fetch; banner_requests counts exact matches
     * of it to tell how many calls reached the server.
     */
    private static final String BANNERS = "GET www.shop.example /catalog/mobileapp/banners";

    private ShopBackend backend;
    /**
     * Taken from the application, so calls go through the app's own Retrofit setup rather than a
     * test-built client.
     */
    private NLApi api;

    /** Records what the executor passes on. */
    private static class Recorder<T> extends CallExecutor<T> {
        /**
         * A refused start never reaches onStart, so it shows up as an unchanged count.
         */
        final AtomicInteger starts = new AtomicInteger();
        /**
         * Thread-safe lists, so the waitFor lambdas can poll them while callbacks add to them.
         */
        final List<Call<T>> responses = new CopyOnWriteArrayList<>();
        final List<Call<T>> failures = new CopyOnWriteArrayList<>();

        @Override
        protected void onStart() {
            starts.incrementAndGet();
        }

        @Override
        protected void onResponse(Call<T> call, Response<T> response) {
            responses.add(call);
        }

        @Override
        protected void onFailure(Call<T> call, Throwable t) {
            failures.add(call);
        }
    }

    @Before
    public void start() {
        backend = ShopBackend.start();
        api = ((NLApp) RuntimeEnvironment.getApplication()).getNlApi();
    }

    @After
    public void stop() {
        backend.close();
    }

    /**
     * Polls done for up to ms milliseconds, running pending main-looper tasks before each check,
     * because Retrofit delivers Android callbacks through the main looper. It returns quietly on
     * timeout and leaves the failure to the caller's asserts. Called with a supplier that is
     * always false, it becomes a plain wait that keeps draining the looper.
     */
    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Runs tasks posted during the last sleep so the caller sees them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long banner_requests() {
        return backend.requests.stream().filter(BANNERS::equals).count();
    }

    @Test
    public void withoutBreakPrevASecondCallIsRefusedWhileOneRuns() throws Exception {
        Recorder<Object> rec = new Recorder<>();
        Call<Object> first = cast(api.getBanners());
        Call<Object> second = cast(api.getBanners());

        rec.start(first, false);
        assertTrue(rec.progress());
        // breakPrev is false and the first call is still in progress, so the test expects this
        // start to be dropped: no onStart and the call is never executed.
        rec.start(second, false);

        assertEquals(1, rec.starts.get());
        assertFalse(second.isExecuted());
        waitFor(() -> !rec.responses.isEmpty(), 5000);
        assertEquals(1, rec.responses.size());
        assertSame(first, rec.responses.get(0));
        assertFalse(rec.progress());
        // Only the first call reached the server.
        assertEquals(1, banner_requests());

        // Once the call has ended the next one is taken.
        rec.start(second, false);
        assertTrue(rec.progress());
        waitFor(() -> rec.responses.size() == 2, 5000);
        assertSame(second, rec.responses.get(1));
        assertFalse(rec.progress());
    }

    @Test
    public void breakPrevCancelsTheRunningCallAndIgnoresItsCallback() throws Exception {
        Recorder<Object> rec = new Recorder<>();
        Call<Object> first = cast(api.getBanners());
        Call<Object> second = cast(api.getBanners());

        rec.start(first, false);
        // breakPrev true cancels the running call and starts the new one, so onStart has run
        // twice.
        rec.start(second, true);

        assertTrue(first.isCanceled());
        assertEquals(2, rec.starts.get());
        assertTrue(rec.progress());
        waitFor(() -> !rec.responses.isEmpty(), 5000);
        // Give the cancelled call's failure time to come back through the main looper.
        waitFor(() -> false, 300);

        assertEquals(1, rec.responses.size());
        assertSame(second, rec.responses.get(0));
        assertTrue("the cancelled call's failure is not passed on", rec.failures.isEmpty());
        assertFalse(rec.progress());
    }

    @Test
    public void aFailureEndsTheCallAndFreesTheExecutor() throws Exception {
        Recorder<Object> rec = new Recorder<>();
        // A host the test machine cannot resolve: the call fails without reaching any server.
        Call<Object> unreachable = cast(api.getNotifications("https://unknown.shop.invalid/notifications/"));
        Call<Object> next = cast(api.getBanners());

        rec.start(unreachable, false);
        waitFor(() -> !rec.failures.isEmpty(), 5000);

        assertSame(unreachable, rec.failures.get(0));
        assertTrue(rec.responses.isEmpty());
        // A failure clears progress, so the next start is accepted rather than refused.
        assertFalse(rec.progress());

        rec.start(next, false);
        waitFor(() -> !rec.responses.isEmpty(), 5000);
        assertSame(next, rec.responses.get(0));
    }

    @Test
    public void cancelStopsTheCallSilently() throws Exception {
        Recorder<Object> rec = new Recorder<>();
        Call<Object> call = cast(api.getBanners());

        rec.start(call, false);
        // Cancelling right after start, before any answer can arrive.
        rec.cancel();

        assertTrue(call.isCanceled());
        assertFalse(rec.progress());
        // Waits long enough for a late response or failure to show up if one were delivered.
        waitFor(() -> false, 300);
        assertTrue(rec.responses.isEmpty());
        assertTrue(rec.failures.isEmpty());
    }

    @Test
    public void aDelayedStartKeepsOnlyTheLastCall() throws Exception {
        Recorder<Object> rec = new Recorder<>();
        Call<Object> first = cast(api.getBanners());
        Call<Object> second = cast(api.getBanners());

        rec.start(first, 200L);
        // The second delayed start replaces the first before its 200 ms delay ends, so only the
        // second call is ever sent.
        rec.start(second, 200L);
        // progress stays false during the delay because nothing has been executed yet.
        assertFalse("nothing is sent before the delay", rec.progress());

        waitFor(() -> !rec.responses.isEmpty(), 5000);
        waitFor(() -> false, 300);

        assertEquals(1, rec.starts.get());
        assertFalse(first.isExecuted());
        assertEquals(1, rec.responses.size());
        assertSame(second, rec.responses.get(0));
        assertEquals(1, banner_requests());
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}
