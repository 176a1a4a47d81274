/*
 * Checks that a failed payment-result link shows PaymentErrorDialog both when the link starts the
 * app and when it arrives while MainActivity runs. AppStart.run delivers an intent and returns the
 * activity then shown. Each test runs against a new ShopBackend with the first-launch flag cleared
 * and the city prolonged. Each ends by checking that the latest dialog is a showing
 * PaymentErrorDialog whose description is the link's messages parameter.
 */
package com.galrotia.nlstore.ui;

import static com.galrotia.nlstore.ui.ScreensTestSupport.app;
import static com.galrotia.nlstore.ui.ScreensTestSupport.startPicasso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.dialog.PaymentErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A link that reaches the app while MainActivity runs goes through the launcher's SplashActivity to that same
 * MainActivity (its manifest launch mode), whose onNewIntent handles it; one that starts the app reaches the
 * MainActivity that SplashActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class RunningMainLinkTest {

    private ShopBackend backend;

    @Before
    public void start() {
        backend = ShopBackend.start();
        startPicasso();
        NLPrefs.setPrefFirstTime(app(), false);
        NLPrefs.prolongCity(app());
    }

    @After
    public void stop() {
        backend.close();
    }

    /**
     * The expected description is the messages parameter of the link used in both tests.
     */
    private static void assertPaymentErrorDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof PaymentErrorDialog && dialog.isShowing());
        assertEquals("Платёж отклонён банком", ((TextView) dialog.findViewById(R.id.description_view)).getText().toString());
    }

    @Test
    public void failedPaymentReturnThatStartsTheAppShowsAnErrorDialog() throws Exception {
        Intent link = AppStart.launcher_intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("nlstore://payment_result?order_id=1200001&error=1&messages=Платёж отклонён банком"));
        Activity shown = AppStart.run(link, 4000, 20000);
        assertTrue("shown: " + shown, shown instanceof MainActivity);
        assertPaymentErrorDialog();
    }

    @Test
    public void failedPaymentReturnReachesTheRunningMainScreenAsAnErrorDialog() throws Exception {
        // First starts the app with no link, so MainActivity is already running when the link
        // arrives.
        Activity main = AppStart.run(AppStart.launcher_intent(), 4000, 20000);
        assertTrue("shown: " + main, main instanceof MainActivity);

        Intent link = AppStart.launcher_intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("nlstore://payment_result?order_id=1200001&error=1&messages=Платёж отклонён банком"));
        Activity shown = AppStart.run(link, 1000, 20000);
        // The link is handled by the same instance, not by a new MainActivity.
        assertSame(main, shown);
        assertPaymentErrorDialog();
    }
}
