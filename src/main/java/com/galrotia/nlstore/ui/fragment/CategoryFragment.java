/*
 * Shows a two-column grid of products for one category passed in the fragment arguments,
 * optionally headed by extra views (a starter offers button, promo button and image card, and an
 * info button) that go to CategoryAdapter as a list of holders. onViewCreated reads the arguments,
 * takes the shared view models from the NLApp, builds those header views, and wires the adapter to
 * an ArrayBufferProcessor that batches viewed products for analytics. It then subscribes to
 * catalog view and cart events to refresh the adapter. Each vertical scroll delta is relayed
 * through a PublishSubject exposed by getScrollObservable. If the arguments or category are
 * missing, setup stops early and the grid stays empty.
 */
package com.galrotia.nlstore.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.promo.PromoResponse;
import com.galrotia.nlstore.module.promo.PromoVM;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.galrotia.nlstore.ui.activity.StartOffersActivity;
import com.galrotia.nlstore.ui.activity.WebActivity;
import com.galrotia.nlstore.ui.adapter.CategoryAdapter;
import com.galrotia.nlstore.ui.dialog.WWInfoDialog;
import com.galrotia.nlstore.utils.ArrayBufferProcessor;
import com.galrotia.nlstore.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CategoryFragment extends Fragment {

    /**
     * Argument keys read in onViewCreated: CATEGORY_ARG must hold a Serializable Category,
     * ANALYTICS_LIST_NAME_ARG a String, and the other three are booleans that default to false.
     */
    public static final String CATEGORY_ARG = "CategoryArgument";
    public static final String STARTEROFFERS_ARG = "StarteroffersArgument";
    public static final String PROMO_ARG = "PromoArgument";
    public static final String WW_INFO_ARG = "WWInfoArgument";
    public static final String ANALYTICS_LIST_NAME_ARG = "AnalyticsListName";

    private static final String LOG_TAG = "CATEGORY_FRAG";

    @Nullable
    private String analytics_list_name;

    @Nullable
    private Category category;

    @Nullable
    private RecyclerView list_view;

    @Nullable
    private RecyclerView.OnScrollListener onScrollListener;

    @Nullable
    private PromoVM promoVM;

    @Nullable
    private CategoryAdapter adapter;
    @Nullable
    private AppSettingsVM appSettingsVM;

    @Nullable
    private DeliveryVM2 deliveryVM2;

    @Nullable
    private Disposable catalog_view_observer;

    @Nullable
    private Disposable cart_observer;

    @Nullable
    private Disposable analytics_disposable;

    private ArrayBufferProcessor<AnalyticsVM.ProductItem> arrayBufferProcessor;

    /**
     * Created once per fragment instance, so subscribers keep the same source even when the view
     * is rebuilt and a new scroll listener starts feeding it.
     */
    private PublishSubject<Integer> scroll_subject = PublishSubject.create();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = this.getArguments();

        if( arguments != null ) analytics_list_name = arguments.getString(ANALYTICS_LIST_NAME_ARG);

        // These early returns leave list_view, adapter and every subscription unset, so nothing is
        // shown and the scroll observable never emits.
        if( arguments == null ) {
            Log.e(LOG_TAG, " arguments is NULL!!!! need category");
            return;
        }

        category = (Category) arguments.getSerializable(CATEGORY_ARG);

        if( category == null ) {
            Log.e(LOG_TAG, " category is NULL!! need category");
            return;
        }

        NLApp app = (NLApp) getActivity().getApplication();

        appSettingsVM = app.getAppSettingsVM();
        deliveryVM2 = app.getDeliveryVM2();
        promoVM = app.getPromoVM();

        // True only when the direct parent fragment is a CatalogFragment; the adapter receives it
        // as is_head.
        boolean is_head = getParentFragment() instanceof CatalogFragment;

        list_view = view.findViewById(R.id.list_view);
        list_view.setLayoutManager( new GridLayoutManager( getContext(), 2) );

        // Header views go in the order they are added: starter offers, promo text button, promo
        // image card, info button.
        List<View> holders = new ArrayList<>();

        if( arguments.getBoolean(STARTEROFFERS_ARG, false) ) {
            View button = View.inflate(getContext(), R.layout.view_starteroffers_button, null);
            button.setOnClickListener( v -> {
                app.getAnalyticsVM().main_constructor_click();
                City city = app.getCityVM().current_city();
                StartOffersActivity.start(getContext(), city);
            });
            holders.add(button);
        }

        if( arguments.getBoolean(PROMO_ARG, false) ) {
            // The response may be null; then no promo view is added. The two checks below share
            // the show flag but test different country conditions, so zero, one or both promo
            // views can appear.
            PromoResponse promoResponse = promoVM.promo_response();
            Country country = app.getCityVM().current_country();

            if( promoResponse != null && promoResponse.show
                    && promoResponse.hasDenominatorForCountry(country)) {

                View button = View.inflate(getContext(), R.layout.view_promo_button, null);
                button.setOnClickListener( v -> WebActivity.start(v.getContext(), promoResponse.promo_page_url));

                TextView textView = button.findViewById(R.id.button_name);
                textView.setText(promoResponse.promo_title);
                holders.add(button);

            }
            if( promoResponse != null && promoResponse.show
                    && promoResponse.hasCourceForCountry(country)) {

                View card = View.inflate(getContext(), R.layout.view_promo_image_button, null);
                ImageView image = card.findViewById(R.id.promo_image_button);

                card.setOnClickListener( v -> {
                    WebActivity.start(v.getContext(), promoResponse.promo_page_url);
                });
                holders.add(card);

                // The image loads asynchronously into a card already in holders, with corners
                // rounded to the conner_radius dimension.
                Picasso.get()
                        .load(promoResponse.promo_image)
                        .transform(new RoundedTransformation( getResources().getDimensionPixelSize(R.dimen.conner_radius) ))
                        .into(image);
            }
        }

        if( arguments.getBoolean(WW_INFO_ARG, false) ) {
            View button  = View.inflate(getContext(), R.layout.view_ww_info_button, null);
            // One dialog is built per view creation and shown again on each click.
            Dialog dialog = new WWInfoDialog(getActivity());
            button.setOnClickListener(v -> {
                dialog.show();
            });
            holders.add( button );
        }

        // Collects viewed products and reports them to analytics in batches
        arrayBufferProcessor = new ArrayBufferProcessor<AnalyticsVM.ProductItem>() {
            @Override
            protected void process(List<AnalyticsVM.ProductItem> array) {
                // Empty batches are skipped, so no analytics event is sent with zero items.
                if( !array.isEmpty() ) {
                    app.getAnalyticsVM().view_item_list(CategoryFragment.this.getActivity(), AnalyticsVM.Section.main, array.toArray(new AnalyticsVM.ProductItem[0]));
                }
            }
        };

        // onViewCreated can run again on the same instance when its view is recreated, so the
        // previous batching subscription is dropped before a new one replaces it.
        if( analytics_disposable != null ) analytics_disposable.dispose();

        // The arguments 3 and SECONDS are passed to the processor's subscribe.
        analytics_disposable = arrayBufferProcessor.subscribe(3,TimeUnit.SECONDS);

        // The adapter gets the buffer processor to feed viewed products into it; the click
        // callback opens CartActivity.
        adapter = new CategoryAdapter(
                app,
                (AppCompatActivity) getActivity(),
                list_view,
                arrayBufferProcessor,
                analytics_list_name,
                true,
                null,
                category,
                v -> {
                    Intent intent = new Intent(v.getContext(), CartActivity.class);
                    startActivity(intent);
                },
                is_head,
                holders,
                false
        );

        list_view.setAdapter(adapter);

        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when content scrolls up (user swipes toward the end) and negative
                // the other way; RecyclerView can also report 0 after a layout change, and that is
                // forwarded too.
                scroll_subject.onNext(dy);
            }
        };

        list_view.addOnScrollListener(onScrollListener);

        // Subscriptions are disposed in onDestroy, not onDestroyView, and previous ones are
        // disposed here before being replaced.
        if( catalog_view_observer != null ) catalog_view_observer.dispose();
        if( cart_observer != null ) cart_observer.dispose();

        // The lambdas read the adapter field when they run, not when they are created, so after a
        // view rebuild they update the newest adapter.
        catalog_view_observer = appSettingsVM.getCatalogViewObservable().subscribe(catalogView -> {
            adapter.setCatalogView(catalogView);
        });

        cart_observer = deliveryVM2.observable().subscribe( event -> {
            if( event == DeliveryVM2.Event.CART_LOCAL ) {
                // Only CART_LOCAL refreshes the amounts; every other event is ignored.
                adapter.updateAmounts();
            }
        });
    }

    @Override
    public void onDestroy() {

        // The null checks cover the early-return case in onViewCreated, where these were never
        // created.
        if( catalog_view_observer != null ) catalog_view_observer.dispose();
        if( cart_observer != null ) cart_observer.dispose();
        if( analytics_disposable != null ) analytics_disposable.dispose();

        super.onDestroy();
    }

    /**
     * Returns the subject itself, typed as Observable, emitting each dy from onScrolled.
     */
    Observable<Integer> getScrollObservable() {
        return scroll_subject;
    }
}
