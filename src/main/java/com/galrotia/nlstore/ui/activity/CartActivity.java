package com.galrotia.nlstore.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.fragment.CartFragment;

/**
 * The cart screen outside MainActivity. It hosts a CartFragment and hands it the intent extras as
 * arguments, so an "unavailableProducts" extra (CartResponse.Availability) reaches the fragment.
 */
public class CartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        getWindow().setStatusBarColor(getResources().getColor(R.color.red_dark));
        findViewById(R.id.toolbar).setBackgroundColor(getResources().getColor(R.color.red));
        ((TextView) findViewById(R.id.screen_title)).setText(R.string.fragment_title_cart);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        // On recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            CartFragment fragment = new CartFragment();
            // The whole extras bundle becomes the arguments; when the intent has no extras, the
            // fragment gets null arguments.
            fragment.setArguments(getIntent().getExtras());
            // replace, not add, so the container holds only this fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
