/*
 * Lists the starter offers for one city and, on a cart tap, replaces any starter offers in the
 * cart with the chosen bundle. The city arrives as a serializable extra through start(); without
 * it the activity closes before inflating a layout. onCreate observes the offers and progress live
 * data of the shared view model, then requests offers for the city's id, and swipe-to-refresh
 * repeats that request.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.starter_offers.StartOffersResponse;
import com.galrotia.nlstore.module.starter_offers.StarterOffersVM;
import com.galrotia.nlstore.ui.view.StartOfferView;

import java.util.ArrayList;
import java.util.List;

public class StartOffersActivity extends AppCompatActivity {
    private static final String LOG_TAG = "START_OFFERS_A";
    private static final String CITY_TAG = "START_OFFERS_CITY";

    private SwipeRefreshLayout swipe_refresh_layout;
    private ViewGroup layout_view;
    private View progress_frame;

    private City city;

    private StarterOffersVM starterOffersVM;
    private DeliveryVM2 deliveryVM;

    public static void start(Context context, City city){
        Intent intent = new Intent(context, StartOffersActivity.class);
        intent.putExtra(StartOffersActivity.CITY_TAG, city);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        city = (City) getIntent().getSerializableExtra(StartOffersActivity.CITY_TAG);
        if(city == null){
            finish();
            return;
        }
        setContentView(R.layout.activity_start_offers);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        layout_view = findViewById(R.id.layout_view);
        progress_frame = findViewById(R.id.progress_frame);

        NLApp nlApp = (NLApp) getApplication();
        this.starterOffersVM = nlApp.getStarterOffersVM();
        this.deliveryVM = nlApp.getDeliveryVM2();

        nlApp.getAnalyticsVM().screen_view(this, R.string.ga_starteroffers_screen);

        Country city_country = nlApp.getCityVM().current_country();

        this.starterOffersVM.starter_offers_ld.observe(this, starter_offers -> {
            // Views are cleared before the null check, so a null response or a null offer list
            // leaves the screen empty.
            layout_view.removeAllViews();
            if(starter_offers == null || starter_offers.offers == null){
                return;
            }

            // Keys are gathered from every offer, unavailable ones included, so adding a bundle
            // first removes any of these offers already in the cart.
            ArrayList<String> offer_keys = new ArrayList<>();

            for(StartOffersResponse.Offer offer : starter_offers.offers){
                offer_keys.add(offer.key);
            }

            for(StartOffersResponse.Offer offer : starter_offers.offers){
                if(offer.not_available){
                    continue;
                }

                // Each available offer gets its own view, which also receives the response's
                // can_buy_starter_pack flag and the current country.
                StartOfferView offer_view = new StartOfferView(this, city_country, offer, starter_offers.can_buy_starter_pack){

                    @Override
                    protected void onCartButtonClick(List<Integer> bundle_products) {
                        // Removal runs before the add so the new bundle is not removed along with
                        // the old offers; the screen then closes.
                        deliveryVM.cart_remove_offers(offer_keys);
                        deliveryVM.cart_add_bundle(bundle_products);

                        finish();
                    }
                };

                layout_view.addView(offer_view);
            }
        });

        this.starterOffersVM.starter_offers_progress_ld.observe(this, progress -> {
            // Only a true value shows the progress frame; null and false hide it. Any progress
            // update also ends the pull-to-refresh spinner.
            progress_frame.setVisibility(progress != null && progress ? View.VISIBLE : View.GONE);
            swipe_refresh_layout.setRefreshing(false);
        });

        this.starterOffersVM.fetch_starter_offers(city.id);

        swipe_refresh_layout.setOnRefreshListener(() -> {
            this.starterOffersVM.fetch_starter_offers(city.id);
        });
    }
}
