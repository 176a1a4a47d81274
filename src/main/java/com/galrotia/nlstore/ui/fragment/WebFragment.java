/*
 * Reads a URL from the fragment arguments and loads it into a WebView with JavaScript and DOM
 * storage turned on. A progress view covers the page until it first finishes loading. With no
 * usable URL it hides the progress view and loads nothing.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.R;

/**
 * Shows the page at the "url_tag" argument in a WebView inside the current screen. Links open in
 * the same WebView; the session cookies are the ones CookieMonster keeps in the WebView's
 * CookieManager.
 */
public class WebFragment extends Fragment {

    private static final String LOG_TAG = "WEB_FRAGMENT";
    /**
     * Key under which the creator must put the URL in the arguments.
     */
    private static final String URL_TAG = "url_tag";

    public WebFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View progress_view = view.findViewById(R.id.progress_view);
        WebView web_view = view.findViewById(R.id.web_view);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setDomStorageEnabled(true);
        // Setting any WebViewClient keeps navigation inside this WebView instead of passing links
        // to another app.
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // May be called more than once, for example after a redirect; hiding again does
                // nothing.
                progress_view.setVisibility(View.GONE);
            }
        });

        Bundle arguments = getArguments();
        String url = arguments != null ? arguments.getString(URL_TAG) : null;
        // Null arguments, a missing key and an empty string all end here, leaving the WebView
        // blank.
        if (url == null || url.isEmpty()) {
            Log.e(LOG_TAG, "EMPTY URL!!!");
            progress_view.setVisibility(View.GONE);
            return;
        }
        Log.d(LOG_TAG, "url = " + url);
        web_view.loadUrl(url);
    }
}
