/*
 * Opens a link either in an in-app WebView screen or in another app through ACTION_VIEW. The
 * choice depends on the mode and on whether the URL is http(s) on one of two store hosts. start
 * makes that choice and passes the URL and mode to onCreate as intent extras. onCreate stores the
 * mode in the mode field, and the WebViewClient reads that field on every navigation to decide
 * whether a link stays in the WebView or goes to another app. After each page loads, its title is
 * copied into the header, and on one host two page elements are removed by script.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;

import com.galrotia.nlstore.R;

public class WebActivity extends AppCompatActivity {

    private static final String LOG_TAG = "WEB_ACTIVITY";

    /**
     * Intent extra keys written by start and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String EXTRA_URL = "WebActivityUrl";
    private static final String EXTRA_MODE = "WebActivityMode";

    /**
     * Read by the WebViewClient on every link, so onCreate sets it from the intent before loadUrl
     * is called.
     */
    private Mode mode = Mode.AUTO;

    /**
     * WEB_VIEW keeps every link in the app, ACTION_VIEW sends every link to another app, and AUTO
     * decides per link with is_nl_uri.
     */
    public enum Mode {
        WEB_VIEW,
        ACTION_VIEW,
        AUTO,
    }

    public static void start(Context context, String url) {
        start(context, url, Mode.AUTO);
    }

    public static void start(Context context, int url_res) {
        start(context, context.getString(url_res), Mode.AUTO);
    }

    public static void start(Context context, String url, Mode mode) {
        // && binds tighter than ||, so this means WEB_VIEW, or AUTO with a store URL. ACTION_VIEW,
        // and AUTO with any other host or scheme, go to start_action_view without opening this
        // screen.
        if (mode == Mode.WEB_VIEW || mode == Mode.AUTO && is_nl_url(url)) {
            context.startActivity(
                    new Intent(context, WebActivity.class)
                            .putExtra(EXTRA_URL, url)
                            .putExtra(EXTRA_MODE, mode)
            );
        } else {
            start_action_view(context, url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no URL there is nothing to load, so the screen closes before the layout is
        // inflated.
        if (url == null || url.isEmpty()) { Log.e(LOG_TAG, "EMPTY URL!!!"); finish(); return; }
        mode = (Mode) getIntent().getExtras().getSerializable(EXTRA_MODE);
        // A missing extra falls back to AUTO, the same default the field has.
        if (mode == null) mode = Mode.AUTO;

        setContentView(R.layout.activity_web);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        // Shares the URL this screen was opened with, not the page currently shown after in-page
        // navigation.
        findViewById(R.id.share_button).setOnClickListener(v -> new ShareCompat.IntentBuilder(this)
                .setType("text/plain")
                .setChooserTitle("Поделиться ссылкой")
                .setText(url)
                .startChooser());

        TextView title_view = findViewById(R.id.title_view);

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request gives a null URI; is_nl_uri then returns false, so in AUTO mode
                // it goes to start_action_view.
                Uri new_uri = request != null ? request.getUrl() : null;

                // Returning false lets the WebView load the link itself. Returning true means the
                // link was handed to another app and the WebView stays on the current page.
                switch (mode) {
                    case WEB_VIEW:
                        return false;
                    case ACTION_VIEW:
                        start_action_view(WebActivity.this, new_uri);
                        return true;
                    case AUTO:
                        if (is_nl_uri(new_uri)) {
                            return false;
                        } else {
                            start_action_view(WebActivity.this, new_uri);
                            return true;
                        }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.d(LOG_TAG, "Title = " + view.getTitle());
                title_view.setText(view.getTitle());

                // Any exception here is swallowed, so trimming the page never breaks loading.
                try {
                    String host = Uri.parse(url).getHost();
                    Log.d(LOG_TAG, "host = " + host);
                    // On this host only, the site's own mobile header and navigation are removed,
                    // leaving this activity's header with its back and share buttons.
                    if ("ng.shop.example".equalsIgnoreCase(host)) {
                        view.evaluateJavascript("document.querySelector('.ns-header-mobile').remove();", null);
                        view.evaluateJavascript("document.querySelector('.ns-mobile-nav').remove();", null);
                    }
                } catch (Exception ignored) {}
            }
        };
        webView.setWebViewClient(webViewClient);

        CookieManager.getInstance().acceptThirdPartyCookies(webView);
        CookieManager.getInstance().flush();

        // Loading starts after the client is installed, so redirects from the first URL also pass
        // through shouldOverrideUrlLoading.
        webView.loadUrl(url);
    }


    /**
     * If parsing throws, the URL counts as not a store URL, so start sends it to another app.
     */
    public static boolean is_nl_url(String url) {
        try {
            return is_nl_uri(Uri.parse(url));
        } catch (Exception e) {
            Log.e(LOG_TAG, "is_nl_url() exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * The host must equal one of the two listed hosts exactly, ignoring case, so any other
     * subdomain fails. The scheme must be http or https in any case; a URI without a scheme or
     * host is rejected.
     */
    public static boolean is_nl_uri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return host != null && (host.equalsIgnoreCase("shop.example") || host.equalsIgnoreCase("ng.shop.example")) &&
                scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * If no app can take the URI, starting the activity throws; the error is logged and a toast is
     * shown instead of crashing.
     */
    private static void start_action_view(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        } catch (Exception e) {
            Log.e(LOG_TAG, "CAN'T START ACTION_VIEW. uri = " + uri + " --- " + e.getMessage());
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Same as the Uri overload, but also catches errors from parsing the string.
     */
    private static void start_action_view(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
        } catch (Exception e) {
            Log.e(LOG_TAG, "CAN'T START ACTION_VIEW. url = " + url + " --- " + e.getMessage());
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
    }


}
