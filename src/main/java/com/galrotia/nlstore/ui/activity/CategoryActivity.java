/*
 * Shows one catalog category as a two-column product list. The category comes from a serialized
 * extra, or else from an id looked up in CatalogVM; if neither gives one, the screen finishes
 * before building any views. Toolbar buttons change the shared catalog view setting, and
 * subscriptions to that setting and to cart events keep the adapter and buttons in sync. Product
 * views are batched for analytics through ArrayBufferProcessor. Every subscription is released in
 * onDestroy, and the screen closes when the current country changes.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.ui.adapter.CategoryAdapter;
import com.galrotia.nlstore.utils.ArrayBufferProcessor;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CategoryActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "CATEGORY_ACTIVITY";
    private static final String CATEGORY = "category_object";
    private static final String CATEGORY_ID = "category_id";

    private final CompositeDisposable disposables = new CompositeDisposable();

    private View toolbar;
    private View back_button;
    private View cards_view_button;
    private View list_view_button;
    private View checkout_button;
    private TextView screen_title;
    private RecyclerView list_view;

    private CategoryAdapter adapter;
    private GridLayoutManager layoutManager;
    private CatalogVM catalogVM;
    private AppSettingsVM appSettingsVM;
    private DeliveryVM2 deliveryVM2;
    private Disposable catalog_view_observer;
    private Disposable cart_observer;
    private Category category;
    private String category_description;
    private CityVM cityVM;

    private ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor;
    private Disposable analytics_disposable;

    /**
     * Passes the whole category; onCreate prefers this extra over an id.
     */
    public static void start(Context context, Category category) {
        final Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra(CATEGORY, category);
        context.startActivity(intent);
    }

    /**
     * Passes only an id, which onCreate resolves through CatalogVM.
     */
    public static void start(Context context, int category_id) {
        final Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra(CATEGORY_ID, category_id);
        context.startActivity(intent);
    }

    /**
     * Shared by the checkout button and the adapter, so both open the cart the same way.
     */
    private final View.OnClickListener cartClickListener = v -> startActivity(new Intent(v.getContext(), CartActivity.class));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final NLApp app = (NLApp) getApplication();
        app.getAnalyticsVM().screen_view(this, R.string.ga_category_screen);
        appSettingsVM = app.getAppSettingsVM();
        catalogVM = app.getCatalogVM();
        deliveryVM2 = app.getDeliveryVM2();
        cityVM = app.getCityVM();


        // Captured once at creation. The observer compares later values with it by reference and
        // closes the screen on any change.
        final Country country = cityVM.current_country();

        cityVM.country_ld.observe(this, current_country -> {

            if (country != current_country)
                finish();
        });

        // getting category object
        category = (Category) getIntent().getSerializableExtra(CATEGORY);
        if (category == null)
            category = catalogVM.getCategoryById(getIntent().getIntExtra(CATEGORY_ID, -1));

        if (category == null) {
            Log.e(LOG_TAG, "CATEGORY IS NULL!!!");
            // Returning before setContentView means no views or subscriptions exist, so
            // onDestroy's null checks matter.
            finish();
            return;
        }

        category_description = category.getFormatedDescription();

        setContentView(R.layout.activity_category);

        toolbar = findViewById(R.id.toolbar);
        back_button = findViewById(R.id.back_button);
        cards_view_button = findViewById(R.id.cards_view_button);
        list_view_button = findViewById(R.id.list_view_button);
        checkout_button = findViewById(R.id.checkout_button);
        screen_title = findViewById(R.id.screen_title);
        list_view = findViewById(R.id.list_view);

        back_button.setOnClickListener(this);
        cards_view_button.setOnClickListener(this);
        list_view_button.setOnClickListener(this);
        checkout_button.setOnClickListener(cartClickListener);
        screen_title.setText(category.title_rus);


        // Two spans per row for the card layout.
        layoutManager = new GridLayoutManager(this, 2);
        list_view.setLayoutManager(layoutManager);


        final ArrayList<View> additional_views = new ArrayList<>();
        boolean use_additional_views_for_header = false;

        // The extra header is added only for category 11, and only when the country at open time
        // is RU.
        if ((category.id == 11) && (country == Country.RU)) {
            // header with a button switching to the RU city

            View additional_view = LayoutInflater.from(this).inflate(R.layout.item_category_header_additional_11, null, false);
            additional_view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            additional_view.findViewById(R.id.smart_kz_ru_button).setOnClickListener(v -> {
                // The subscription goes into disposables, so closing the screen before a reply
                // disposes it in onDestroy.
                cityVM.call_RU_from_KZ_city().subscribe(new SingleObserver<City>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(City ru_city) {
                        // The screen finishes after the city is set because the catalog shown here
                        // belongs to the previous city.
                        cityVM.set_city(ru_city, true);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f \u0433\u043e\u0440\u043e\u0434\u0430 RU_FROM_KZ: " + e.getMessage());
                        Toast.makeText(CategoryActivity.this, "\u041e\u0448\u0438\u0431\u043a\u0430", Toast.LENGTH_LONG).show();
                    }
                });
            });

            additional_views.add(additional_view);
            use_additional_views_for_header = true;
        }


        // The adapter feeds viewed items into this processor, and process receives them in
        // batches. Empty batches send nothing to analytics.
        arrayBufferProcessor = new ArrayBufferProcessor<AnalyticsVM.ProductItem>() {
            @Override
            protected void process(List<AnalyticsVM.ProductItem> list) {
                // отправляю данные в аналитику
                if (!list.isEmpty())
                    app.getAnalyticsVM().view_item_list(CategoryActivity.this,
                            AnalyticsVM.Section.category,
                            list.toArray(new AnalyticsVM.ProductItem[0]));
            }
        };

        if (analytics_disposable != null)
            analytics_disposable.dispose();

        // Subscribed with a 3-second interval. The returned Disposable is kept so onDestroy can
        // stop the processing.
        analytics_disposable = arrayBufferProcessor.subscribe(3, TimeUnit.SECONDS);


        adapter = new CategoryAdapter(app, CategoryActivity.this, list_view, arrayBufferProcessor,
                null, false, category_description, category, cartClickListener, false, additional_views, use_additional_views_for_header);
        list_view.setAdapter(adapter);

        // Each mode shows the button for the other mode. For example, LIST hides the list button
        // and shows the cards button, so the toolbar always offers a switch.
        catalog_view_observer = appSettingsVM.getCatalogViewObservable().subscribe(catalogView -> {

            adapter.setCatalogView(catalogView);

            switch (catalogView) {
                case LIST: {
                    list_view_button.setVisibility(View.GONE);
                    cards_view_button.setVisibility(View.VISIBLE);
                }
                break;

                case CARDS: {
                    list_view_button.setVisibility(View.VISIBLE);
                    cards_view_button.setVisibility(View.GONE);
                }
                break;

                default:
                    break;
            }

        });

        // Only CART_LOCAL events refresh quantities. The checkout button shows only while the cart
        // total is above zero.
        cart_observer = deliveryVM2.observable().subscribe(event -> {
            if (event == DeliveryVM2.Event.CART_LOCAL) {
                adapter.updateAmounts();

                if (deliveryVM2.cart_total() > 0)
                    checkout_button.setVisibility(View.VISIBLE);
                else
                    checkout_button.setVisibility(View.GONE);
            }
        });

        // mindbox - category event
        final Profile profile = app.getUserVM().profile();
        // Sends null as the profile id when no user is signed in.
        app.getMindboxSDKVM().view_category_event((profile != null) ? profile.id : null, category.id);
    }

    @Override
    public void onClick(View v) {
        if (v == back_button) {
            finish();
        } else if (v == cards_view_button) {
            appSettingsVM.setCatalogView(AppSettingsVM.CatalogView.CARDS);
        } else if (v == list_view_button) {
            appSettingsVM.setCatalogView(AppSettingsVM.CatalogView.LIST);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // clear disposes the city-request subscriptions collected from the header button.
        disposables.clear();

        if (catalog_view_observer != null)
            catalog_view_observer.dispose();

        if (cart_observer != null)
            cart_observer.dispose();

        if (analytics_disposable != null)
            analytics_disposable.dispose();
    }
}
