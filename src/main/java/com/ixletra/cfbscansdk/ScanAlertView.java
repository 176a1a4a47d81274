/*
 * Overlay view that shows a scan result on top of the activity. The constructor reads the msg and
 * success fields from the server's JSON and asks Remote.getImage to fetch the image. When the
 * bitmap arrives, callback fills in the image and the message and adds the view to the activity's
 * decor view. Every button and the close control hide it and re-arm scanning through
 * CFBScanManager.startScan. Errors go to the activity only when it implements
 * CFBScanManagerListener.
 */
package com.ixletra.cfbscansdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

public class ScanAlertView extends FrameLayout implements Remote.ImageCallback {
    private FrameLayout close;
    private Button applyBtn;
    private Button scanBtn;
    private TextView textView;
    private ImageView imageView;
    /**
     * With msg or success absent, the defaults give an empty message and the scan button rather
     * than the apply button.
     */
    private String message = "";
    private boolean success = false;
    private Activity activity;

    public ScanAlertView(Activity activity, String data) {
        super(activity);

        this.activity = activity;

        try {
            JSONObject json = new JSONObject(data);

            // When the activity is a listener, the early return skips both getImage and init(), so
            // no layout is inflated and no callback follows. An activity that is not a listener
            // falls through even when the JSON holds "error".
            if(json.has("error") && activity instanceof CFBScanManager.CFBScanManagerListener) {
                ((CFBScanManager.CFBScanManagerListener) activity).error(StringEscapeUtils.unescapeJava(data));
                return;
            } else {
                if(json.has("msg")) {
                    message = json.getString("msg");
                }
                if(json.has("success")) {
                    success = json.getBoolean("success");
                }
            }

            // The bitmap reaches callback through a post to the main thread. When the constructor
            // runs on the main thread, init() below has already inflated the views by then.
            Remote.getImage(data, new CFBScanManager.CFBScanManagerListener() {

                @Override
                public void startRequest() {

                }

                @Override
                public void successScan(String message) {

                }

                @Override
                public void error(String message) {
                    if(activity instanceof CFBScanManager.CFBScanManagerListener) {
                        ((CFBScanManager.CFBScanManagerListener) activity).error(message);
                    }
                }
            }, this);
        }
        catch (Exception e) {
            e.printStackTrace();
            if(activity instanceof CFBScanManager.CFBScanManagerListener) {
                ((CFBScanManager.CFBScanManagerListener) activity).error(String.valueOf(e.getMessage()));
            }
            // Any failure, a JSON parse error included, re-arms scanning, and init() still runs
            // after the catch.
            CFBScanManager.startScan();
        }

        init();
    }

    private void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.scan_alert, this, true);

        applyBtn = view.findViewById(R.id.applyBtn);
        // Both buttons start hidden and exactly one is then shown: apply when success is true,
        // scan otherwise.
        applyBtn.setVisibility(GONE);
        scanBtn = view.findViewById(R.id.scanBtn);
        scanBtn.setVisibility(GONE);

        if(success) applyBtn.setVisibility(VISIBLE);
        else scanBtn.setVisibility(VISIBLE);

        close = view.findViewById(R.id.close);
        imageView = view.findViewById(R.id.image);
        textView = view.findViewById(R.id.message);

        if(applyBtn != null) {
            // All three controls do the same thing: hide the overlay and let the scanner accept
            // the next code.
            applyBtn.setOnClickListener(v -> {
                hide();
                CFBScanManager.startScan();
            });
        }
        if(scanBtn != null) {
            scanBtn.setOnClickListener(v -> {
                hide();
                CFBScanManager.startScan();
            });
        }
        if(close != null) {
            close.setOnClickListener(v -> {
                hide();
                CFBScanManager.startScan();
            });
        }
    }

    /**
     * The first call adds this view to the decor view; later calls, after hide(), only show it.
     */
    void show() {
        if(activity != null && getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this);
        }
        if(activity != null) fadeIn();
    }

    public void hide() {
        // Only makes the view invisible; it stays in the decor view, and a later show() reuses it
        // without adding it again.
        fadeOut();
    }

    private void fadeIn() {
        setVisibility(View.VISIBLE);
    }

    private void fadeOut() {
        setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("deprecation")
    private void fromHtml(TextView tv, String html){
        // The mode argument exists only from API 24; older versions fall back to the deprecated
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv.setText(Html.fromHtml(html));
        }
    }

    @Override
    public void callback(Bitmap bitmap) {
        // The image and text are set before show(), so the overlay first appears already filled
        // in.
        imageView.setImageBitmap(bitmap);
        fromHtml(textView, message);
        show();
    }
}
