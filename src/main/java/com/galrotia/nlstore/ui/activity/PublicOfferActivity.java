package com.galrotia.nlstore.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;

/**
 * Displays the public offer bundled in the app assets in a WebView.
 */
public class PublicOfferActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_offer);

        WebView web_view = findViewById(R.id.web_view);
        web_view.loadUrl("file:///android_asset/public_offer.html");
    }
}
