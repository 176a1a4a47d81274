/*
 * Runs the check-scan example under Robolectric, with ThreadSafeCookieManager as a shadow and a
 * ShopBackend opened for the test only. Each step is awaited with ScreensTestSupport.waitFor for
 * up to 8000 ms, and its boolean result is asserted. The backend's request log is then used to
 * count the add-check posts.
 */
package com.ixletra.cfbscansdk;

import static com.galrotia.nlstore.ui.ScreensTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.galrotia.nlstore.order.ThreadSafeCookieManager;
import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.ixletra.cfbscansdk.example.CheckScanActivity;
import com.ixletra.cfbscansdk.example.CheckScanExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The check-scan example's path against the stand-in: a code handed on as the scanner does is accepted and shows
 * the overlay with the result image, the same check again is refused on the screen, and another check accepted
 * shows the overlay a second time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThreadSafeCookieManager.class)
public class CheckScanTest {

    /**
     * Matches backend.requests entries, which take the form "METHOD host path".
     */
    private static final String ADD_CHECK = "POST checkscan.example /showcase/api/apps/offline_products_add_check/";

    @Test
    public void accepted_check_shows_overlay_and_repeat_is_refused() {
        // try-with-resources closes the backend even when an assertion fails.
        try (ShopBackend backend = ShopBackend.start()) {
            CheckScanActivity activity = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            String first = CheckScanExample.CODES[0], second = CheckScanExample.CODES[1];

            // Hands the code to the activity the way the scanner does, with no camera involved.
            CFBScanManager.sendQrCode(activity, first);
            assertTrue("overlay", waitFor(() -> CheckScanExample.overlay(root) != null, 8000));
            ScanAlertView overlay = CheckScanExample.overlay(root);
            ImageView image = overlay.findViewById(R.id.image);
            assertNotNull("result image", ((BitmapDrawable) image.getDrawable()).getBitmap());
            // Pressing the scan button removes the overlay at once; the null check right after it
            // needs no wait.
            overlay.findViewById(R.id.scanBtn).performClick();
            assertNull(CheckScanExample.overlay(root));

            CFBScanManager.sendQrCode(activity, first);
            // The refusal is shown as the server's raw JSON body, found among the visible texts
            // under root.
            assertTrue("refusal", waitFor(() -> AppStart.texts(root).contains("{\"error\":\"Этот чек уже отправлен.\"}"), 8000));
            assertNull(CheckScanExample.overlay(root));

            CFBScanManager.sendQrCode(activity, second);
            assertTrue("overlay again", waitFor(() -> CheckScanExample.overlay(root) != null, 8000));
            // There are three posts: the first code, its repeat (refused by the server, not the
            // app) and the second code.
            assertEquals(3, backend.requests.stream().filter(ADD_CHECK::equals).count());
        }
    }
}
