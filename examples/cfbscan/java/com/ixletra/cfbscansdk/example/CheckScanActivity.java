// An example of the bundled check-scan library com.ixletra.cfbscansdk, used the way its own code says a host app
// does: the activity implements both listeners that the scanner fragment casts its host to, gives the library its
// settings, binds the scanner into a container of its layout and starts scanning. An answer to a scanned code goes
// to Remote.getImage, whose callback shows the ScanAlertView overlay with the result image; an error's message is
// shown on the screen. Run by CheckScanExample (see the README).
package com.ixletra.cfbscansdk.example;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.BuildConfig;
import com.ixletra.cfbscansdk.CFBScanManager;
import com.ixletra.cfbscansdk.CFBScanView;
import com.ixletra.cfbscansdk.Remote;
import com.ixletra.cfbscansdk.ScanAlertView;

public class CheckScanActivity extends AppCompatActivity
        implements CFBScanManager.CFBScanManagerListener, CFBScanView.CFBScanViewListener {

    /** The showcase key that the check-scan service gives this app. */
    static final String SHOWCASE_KEY = "nlstore-showcase-4b7e21";
    /** The purchaser that the checks are sent for. */
    static final String PURCHASER_ID = "1000123";

    private TextView message;
    private ScanAlertView overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        // 16 dp in pixels, rounded; at density 2.0 the padding is 32 px on each side.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        message.setPadding(pad, pad, pad, pad);
        layout.addView(message, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        FrameLayout scanner = new FrameLayout(this);
        // The library is given this id, not the view, so the container needs one; generateViewId
        // avoids clashing with other generated ids.
        scanner.setId(View.generateViewId());
        // Zero height with weight 1 makes the scanner take all the height the message leaves.
        layout.addView(scanner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        // The layout is already set, so the container exists when the library gets its id; the
        // settings come before binding and starting the scan.
        CFBScanManager.startWithAccessToken(SHOWCASE_KEY);
        CFBScanManager.setPurchaserId(PURCHASER_ID);
        CFBScanManager.setAppVersion(String.valueOf(BuildConfig.VERSION_CODE));
        CFBScanManager.bindCFBScanView(this, scanner.getId());
        CFBScanManager.startScan();
        // The screen's one overlay, made from an empty answer; each accepted check's image is shown in it.
        overlay = new ScanAlertView(this, "{}");
    }

    @Override
    public void startRequest() {
        // A new request clears the text of the last error.
        message.setText(null);
    }

    @Override
    public void successScan(String answer) {
        message.setText(null);
        Remote.getImage(answer, this, overlay);
    }

    @Override
    public void error(String text) {
        message.setText(text);
    }

    @Override
    public void scanViewError(Integer errorCode) {
        // A null code prints as "null" through string concatenation.
        message.setText("Ошибка сканера: " + errorCode);
    }
}
