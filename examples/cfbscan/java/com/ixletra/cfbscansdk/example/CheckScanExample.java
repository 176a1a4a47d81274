// The check-scan example's runner, for Robolectric: it starts the backend stand-in (which serves checkscan.example
// too), then CheckScanActivity, and does the scanner's part, a device's camera and Play services' detector: it hands
// each check code to CFBScanManager.sendQrCode as CFBScanView does on a detection, prints what the screen shows and
// writes a PNG of it (target/checkscan-N.png); a shown overlay is closed with its button before the next code.
// Run by the README's command: mvn -B test -Dtest=CheckScanExample.
package com.ixletra.cfbscansdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrotia.nlstore.standin.AppStart;
import com.galrotia.nlstore.standin.ShopBackend;
import com.ixletra.cfbscansdk.CFBScanManager;
import com.ixletra.cfbscansdk.R;
import com.ixletra.cfbscansdk.ScanAlertView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckScanExample {

    /** Two receipts' QR texts, the first sent again, and a QR code that is no receipt's. */
    public static final String[] CODES = {
            "t=20261212T1843&s=2480.00&fn=7380440700123456&i=4417&fp=2901775416&n=1",
            "t=20261213T0921&s=915.50&fn=7380440700123456&i=4452&fp=1187306622&n=1",
            "t=20261212T1843&s=2480.00&fn=7380440700123456&i=4417&fp=2901775416&n=1",
            "https://shop.example/catalog/mobileapp/products/",
    };

    /** The ScanAlertView shown on the screen, or null. */
    public static ScanAlertView overlay(View root) {
        // A hidden view hides its whole subtree, so a closed overlay is not found.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Depth first in child order; the first visible overlay found is returned.
        if (root instanceof ScanAlertView) return (ScanAlertView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ScanAlertView found = overlay(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void run() throws Exception {
        try (ShopBackend backend = ShopBackend.start()) {
            CheckScanActivity activity = Robolectric.buildActivity(CheckScanActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            for (int n = 1; n <= CODES.length; n++) {
                // Texts before sending, to tell when the screen has reacted.
                List<String> before = AppStart.texts(root);
                CFBScanManager.sendQrCode(activity, CODES[n - 1]);
                // Waits at most 10 s for an overlay or changed texts; a code that changes nothing
                // uses the whole 10 s.
                long end = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < end && overlay(root) == null && AppStart.texts(root).equals(before)) {
                    // Runs the tasks posted to the main looper, so answers from background work
                    // reach the views; the sleep gives that work time.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                // One more pass, for tasks posted just as the wait ended.
                shadowOf(Looper.getMainLooper()).idle();

                ScanAlertView overlay = overlay(root);
                System.out.println("=== Code " + n + ": " + CODES[n - 1]);
                for (String text : AppStart.texts(root)) System.out.println("  " + text);
                if (overlay != null) {
                    Drawable image = ((ImageView) overlay.findViewById(R.id.image)).getDrawable();
                    // A missing or non-bitmap drawable is printed as "none".
                    Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
                    System.out.println("  [overlay, image " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()) + "]");
                }
                // createBitmap rejects a zero size, so a root that was never laid out still gets a
                // 1x1 bitmap.
                Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(screen));
                // Relative to the working directory; codes 1 to 4 give checkscan-1.png to
                // checkscan-4.png.
                File png = new File("target/checkscan-" + n + ".png").getAbsoluteFile();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality value has no effect.
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("=== Screen: " + png);
                // Without closing it, the next wait would end at once on this overlay.
                if (overlay != null) overlay.findViewById(R.id.scanBtn).performClick();
            }
        }
    }
}
