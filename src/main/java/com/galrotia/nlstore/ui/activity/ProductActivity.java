/*
 * Shows one catalog product and keeps the screen in step with the cart, reviews, certificates,
 * variant group and recommendations. onCreate resolves the product from the launch intent, wires
 * the views and hands off to apply_product, which fills every section. apply_product runs again
 * when another variant is picked in the group spinner or a recommendation is tapped, so each run
 * replaces the previous run's listeners, badges, review rows and subscriptions instead of adding
 * to them. Listeners read the product, country and city fields when they fire, so after a switch
 * they act on the newly applied product. onResume subscribes to recommendations, and onDestroy
 * disposes all subscriptions.
 */
package com.galrotia.nlstore.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.mindbox.SDK.MindboxSDKVM;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.module.products.ProductGroup;
import com.galrotia.nlstore.module.products.availability.ProductAvailable;
import com.galrotia.nlstore.module.products.availability.Status;
import com.galrotia.nlstore.module.products.certificates.CertificateVM;
import com.galrotia.nlstore.module.products.recommendations.ProductRecommendationsResponse;
import com.galrotia.nlstore.module.products.recommendations.ProductRecommendationsVM;
import com.galrotia.nlstore.module.products.reviews.ProductReview;
import com.galrotia.nlstore.module.products.reviews.ProductReviewVM;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.network.NLUrls;
import com.galrotia.nlstore.ui.dialog.NFSODialog;
import com.galrotia.nlstore.ui.view.ProductRecommendationItemView;
import com.galrotia.nlstore.ui.view.ReviewView;
import com.galrotia.nlstore.utils.ImageUtils;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener only for the back button; every other view gets its own lambda
 * or anonymous listener.
 */
public class ProductActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Size and URL of the image the launching screen already shows. It is Serializable so it can
     * travel as an intent extra. apply_product decodes the URL at exactly this width and height to
     * use as the first frame before the large image arrives.
     */
    public static class PreviewImage implements Serializable {
        public final int width, height;
        public final String url;

        public PreviewImage(int width, int height, String url) {
            this.width = width;
            this.height = height;
            this.url = url;
        }
    }


    private static final String LOG_TAG = "PRODUCT_ACTIVITY";

    /**
     * Intent extra keys. A launch carries either PROD (a serialized product) or PROD_ID (an int),
     * and always IMG; onCreate tries PROD first.
     */
    private static final String PROD = "product_obj";
    private static final String PROD_ID = "product_id";
    private static final String IMG = "image_obj";

    /**
     * Launch with a full product object, so the screen needs no catalog lookup; img may be null,
     * in which case the large image is loaded straight away.
     */
    public static void start(Context context, ProductEx product, PreviewImage img) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra(PROD, product);
        intent.putExtra(IMG, img);
        context.startActivity(intent);
    }

    /**
     * Launch with only an id; onCreate resolves it through catalogVM.getProductById and closes the
     * screen if the catalog has no such product.
     */
    public static void start(Context context, int product_id, PreviewImage img) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra(PROD_ID, product_id);
        intent.putExtra(IMG, img);
        context.startActivity(intent);
    }

    /**
     * Same as the object variant but passes ActivityOptionsCompat so shared-element transitions
     * can run; options must not be null, since toBundle is called on it directly.
     */
    public static void start(Context context, ProductEx product, PreviewImage img, ActivityOptionsCompat options) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra(PROD, product);
        intent.putExtra(IMG, img);
        context.startActivity(intent, options.toBundle());
    }

    /**
     * Id-based launch with transition options; options must not be null for the same reason.
     */
    public static void start(Context context, int product_id, PreviewImage img, ActivityOptionsCompat options) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra(PROD_ID, product_id);
        intent.putExtra(IMG, img);
        context.startActivity(intent, options.toBundle());
    }

    /**
     * Application-wide view models fetched from NLApp in onCreate; this screen keeps no other data
     * source.
     */
    private NLApp app;
    private CatalogVM catalogVM;
    private CityVM cityVM;
    private ProductReviewVM productReviewVM;
    private CertificateVM certificateVM;
    private ProductRecommendationsVM productRecommendationsVM;
    private DeliveryVM2 deliveryVM2;
    private UserVM userVM;
    private MindboxSDKVM mindboxVM;

    /**
     * Current country and city. apply_product re-reads both from cityVM on every run, so prices,
     * labels and recommendation requests follow the latest selection.
     */
    private Country country;
    private City city;

    private ScrollView scroll_view;
    private View controls_layout;
    private ViewGroup ru_from_kz_layout;
    private View toolbar;
    private View back_button;
    private TextView screen_title;
    private View progress_frame;
    private ImageView product_card_img;
    private View showcase_view, showcase_foreground_view, product_card_gift;
    private TextView product_card_label;
    private TextView product_card_price;
    private TextView product_card_pv;
    private TextView product_card_name;
    private TextView product_card_amount;
    private TextView product_card_button;
    private TextView product_card_description;
    private TextView product_card_message;
    private WebView product_tab_text;
    private TextView product_tab_title;
    private ViewGroup product_tab_buttons_layout;
    private ViewGroup discount_layout;
    private View product_card_decrement, product_card_increment, product_card_price_pv_layout;
    private View certificates_button;
    private View product_tab_button_description, product_tab_button_advantage, product_tab_button_composition, product_tab_button_use,
            product_tab_button_course_program, product_tab_button_course_for_whom, product_tab_button_course_target, product_tab_button_course_process;
    private ViewGroup product_reviews_layout;
    private View product_reviews_more_button;
    /**
     * Product currently on screen. It is reassigned at the start of each apply_product run, and
     * click lambdas read it at click time rather than capturing it.
     */
    private ProductEx product;
    /**
     * Subscription that toggles the certificates button; replaced on each apply_product run and
     * disposed in onDestroy.
     */
    private Disposable certificate_observer;
    /**
     * Subscription to cart events that redraws the buy controls and badges; replaced on each
     * apply_product run so only the current product reacts.
     */
    private Disposable cart_observer;
    /**
     * Subscription to recommendation state; replaced on each onResume.
     */
    private Disposable recommendation_observer;
    private View group_button;
    private Spinner group_spinner;
    private View group_type_icon_view;
    /**
     * Variant group of the current product, or null when it has none; the spinner listener reads
     * it to map a position back to a product.
     */
    private ProductGroup group;
    /**
     * Keeps the preview Target reachable for as long as the image request needs it.
     */
    private Target current_preview_target;
    /**
     * Keeps the Target for the recommendation icon reachable while its request runs.
     */
    private Target smile_target;

    private View recommendation_frame;
    private ViewGroup recommendation_layout;
    private View recommendation_smile_view;
    private TextView recommendation_title_view;

    /**
     * Holds the city-lookup subscriptions started from the RU_from_KZ button; disposed together in
     * onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (NLApp)getApplication();
        app.getAnalyticsVM().screen_view(this, R.string.ga_product_screen);

        catalogVM = app.getCatalogVM();
        deliveryVM2 = app.getDeliveryVM2();
        cityVM = app.getCityVM();
        productReviewVM = app.getProductReviewVM();
        certificateVM = app.getCertificateVM();
        productRecommendationsVM = app.getProductRecommendationsVM();
        userVM = app.getUserVM();
        mindboxVM = app.getMindboxSDKVM();

        // Initial values only; apply_product reads them again before it uses them.
        country = cityVM.current_country();
        city = cityVM.current_city();

        // Must run before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_product);

        toolbar = findViewById(R.id.toolbar);
        back_button = findViewById(R.id.back_button);
        product_card_gift = findViewById(R.id.product_card_gift);
        product_card_decrement = findViewById(R.id.product_card_decrement);
        product_card_increment = findViewById(R.id.product_card_increment);
        certificates_button = findViewById(R.id.certificates_button);
        product_tab_button_description = findViewById(R.id.product_tab_button_description);
        product_tab_button_advantage = findViewById(R.id.product_tab_button_advantage);
        product_tab_button_composition = findViewById(R.id.product_tab_button_composition);
        product_tab_button_use = findViewById(R.id.product_tab_button_use);
        product_tab_button_course_program = findViewById(R.id.product_tab_button_course_program);
        product_tab_button_course_for_whom = findViewById(R.id.product_tab_button_course_for_whom);
        product_tab_button_course_target = findViewById(R.id.product_tab_button_course_target);
        product_tab_button_course_process = findViewById(R.id.product_tab_button_course_process);

        product_reviews_layout = findViewById(R.id.product_reviews_layout);
        product_reviews_more_button = findViewById(R.id.product_reviews_more_button);

        progress_frame = findViewById(R.id.progress_frame);

        screen_title = findViewById(R.id.screen_title);
        product_card_price = findViewById(R.id.product_card_price);
        product_card_pv = findViewById(R.id.product_card_pv);
        product_card_price_pv_layout = findViewById(R.id.product_card_price_pv_layout);
        product_card_label = findViewById(R.id.product_card_label);
        product_card_name = findViewById(R.id.product_card_name);
        product_card_amount = findViewById(R.id.product_card_amount);
        product_card_button = findViewById(R.id.product_card_button);
        product_card_description = findViewById(R.id.product_card_description);
        product_tab_title = findViewById(R.id.product_tab_title);
        product_card_message = findViewById(R.id.product_card_message);
        product_tab_text = findViewById(R.id.product_tab_text);
        product_card_img = findViewById(R.id.product_card_img);
        product_tab_buttons_layout = findViewById(R.id.product_tab_buttons_layout);
        discount_layout = findViewById(R.id.discount_layout);
        controls_layout = findViewById(R.id.controls_layout);
        ru_from_kz_layout = findViewById(R.id.ru_from_kz_layout);
        scroll_view = findViewById(R.id.scroll_view);
        showcase_view = findViewById(R.id.showcase_view);
        showcase_foreground_view = findViewById(R.id.showcase_foreground_view);
        group_button = findViewById(R.id.group_button);
        group_spinner = findViewById(R.id.group_spinner);
        group_type_icon_view = findViewById(R.id.group_type_icon_view);

        recommendation_frame = findViewById(R.id.recommendation_frame);
        recommendation_layout = findViewById(R.id.recommendation_layout);
        recommendation_smile_view = findViewById(R.id.recommendation_smile_view);
        recommendation_title_view = findViewById(R.id.recommendation_title_view);

        // Parallax effect driven by scroll position. alpha is scrollY divided by the showcase
        // height, capped at 1. For a 600 px showcase scrolled 300 px, alpha is 0.5: the foreground
        // gets 0.55 opacity, the showcase moves up 150 px, the gift and label move down 127.5 px,
        // the price layout moves up 127.5 px and the discount layout moves up 142.5 px.
        scroll_view.getViewTreeObserver().addOnScrollChangedListener(() -> {
            int scrollY = scroll_view.getScrollY();
            int detailsHeight = showcase_view.getHeight();
            // Before the first layout the showcase height is 0; dividing by it would give an
            // infinite or NaN alpha, so the callback returns early.
            if (detailsHeight == 0) return;

            float alpha = (float)scrollY / detailsHeight;
            if (alpha > 1) alpha = 1;

            // Scaled by 1.1 so the foreground is fully opaque at about 91% of the showcase height
            // instead of at the very end.
            float alpha2 = 1.1f * alpha;
            showcase_foreground_view.setAlpha(alpha2);
            showcase_view.setTranslationY(-alpha * detailsHeight * 0.5f);
            product_card_gift.setTranslationY(alpha * detailsHeight * 0.425f);
            product_card_label.setTranslationY(alpha * detailsHeight * 0.425f);
            product_card_price_pv_layout.setTranslationY(-alpha * detailsHeight * 0.425f);
            discount_layout.setTranslationY(-alpha * detailsHeight * 0.475f);
        });

        // The only view routed to onClick below.
        back_button.setOnClickListener(this);

        // Shared-element transitions pair views by transition name, so these strings must equal
        // the names used on the launching screen's views for the animation to connect.
        toolbar.setTransitionName("toolbar_transition");
        product_card_img.setTransitionName("picture_transition");
        product_card_label.setTransitionName("label_transition");
        product_card_gift.setTransitionName("gift_transition");
        discount_layout.setTransitionName("discount_transition");


        // A serialized product wins. If it is absent, the id extra is looked up, with -1 as the
        // default when that extra is missing too.
        product = (ProductEx)getIntent().getSerializableExtra(PROD);
        PreviewImage preview_image = (PreviewImage)getIntent().getSerializableExtra(IMG);
        if (product == null) {
            product = catalogVM.getProductById(getIntent().getIntExtra(PROD_ID, -1));
        }

        // With no product from either extra the screen cannot render, so it closes before any
        // listener that reads product is attached.
        if (product == null) {
            Log.e(LOG_TAG, "NO PRODUCT !!!");
            finish();
            return;
        }

        // Opens the large image of whatever product is current at tap time, not the one shown when
        // the screen opened.
        showcase_foreground_view.setOnClickListener(v -> {
            WebImageActivity.start(this, product.product.getValidBigImageUrl(this));
        });

        // Every link in the tab HTML goes out as an ACTION_VIEW intent, and returning true keeps
        // the WebView from navigating away from the product text. startActivity throws when no app
        // handles the URI; the catch logs that and the tap simply does nothing.
        product_tab_text.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "href error: " + e.getMessage());
                }
                return true;
            }
        });

        // Base font size for the tab HTML; it applies to each later loadDataWithBaseURL call.
        product_tab_text.getSettings().setDefaultFontSize(14);

        // Fills the screen for the resolved product, passing the preview so the first image
        // matches the launching screen.
        apply_product(product, preview_image);
    }

    /**
     * Inserts reviews after the ones already shown. i starts at 1 and gains one for each existing
     * ReviewView, so with two reviews present the new ones go in at indexes 3, 4 and so on. This
     * assumes existing ReviewViews sit next to each other from index 1 and that at least i
     * children exist, or addView throws.
     */
    private void addProductReviews(List<ProductReview> reviews) {
        int i = 1;
        for (int j = 0; j < product_reviews_layout.getChildCount(); j++) {
            View v = product_reviews_layout.getChildAt(j);
            if (v instanceof ReviewView) {
                i++;
            }
        }
        for (ProductReview review: reviews) {
            product_reviews_layout.addView(new ReviewView(this, review.username, review.author_city, review.text), i++);
        }
    }

    /**
     * Rebuilds the whole screen for prod. Callers other than onCreate pass a null preview_image,
     * so the large image loads straight away. Each section first resets what a previous run set
     * (listeners, visibility, child views, subscriptions) and then sets values for the new
     * product.
     */
    private void apply_product(ProductEx prod, PreviewImage preview_image) {

        // Assigned first, because the cart and certificate subscriptions and the click lambdas set
        // up below all read this field.
        product = prod;

        // Refreshed here because the user may have changed city since the last run; the analytics
        // item below already needs the currency.
        country = cityVM.current_country();
        city = cityVM.current_city();

        // Reports a product view with the price and currency for the current country and the
        // quantity already in the cart.
        app.getAnalyticsVM().view_item(this, new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(product.product.title,
                product.product.id, null, 0, product.product.getPrice(country),
                country.currency_code, deliveryVM2.cart_quantity(product.product.id))});

        // category_id is an Integer; the null check comes first because comparing it with 11
        // unboxes it. In Country.RU this category hides the cart controls and shows the RU_from_KZ
        // panel instead.
        if (country == Country.RU && product.product.category_id != null && product.product.category_id == 11) {
            controls_layout.setVisibility(View.GONE);
            ru_from_kz_layout.setVisibility(View.VISIBLE);
            ru_from_kz_layout.findViewById(R.id.ru_from_kz_button).setOnClickListener(view -> {
                // Each tap starts a fresh lookup, and its Disposable goes into disposables so
                // onDestroy can cancel it. On success the returned city is set and the screen
                // closes; on error a toast is shown and the panel stays.
                cityVM.call_RU_from_KZ_city().subscribe(new SingleObserver<City>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(City city) {
                        cityVM.set_city(city, true);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(LOG_TAG, "Ошибка получения города RU_FROM_KZ: " + e.getMessage());
                        Toast.makeText(ProductActivity.this, "Ошибка", Toast.LENGTH_LONG).show();
                    }
                });
            });
        }
        else {
            // Needed because an earlier run for another product may have hidden the controls and
            // shown the RU_from_KZ panel.
            controls_layout.setVisibility(View.VISIBLE);
            ru_from_kz_layout.setVisibility(View.GONE);
        }

        // Two-step load: the small preview bitmap arrives first and is then used as placeholder
        // and error image while the large image loads into the card view.
        Target preview_target = new Target() {
            String img_url;

            {
                // Resolved once, when the Target is created, from prod rather than the product
                // field.
                img_url = prod.product.getValidBigImageUrl(ProductActivity.this);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Drawable d;
                // Bitmaps shorter than 4 px are treated as unusable and replaced by the generic
                // placeholder drawable.
                if (bitmap != null && bitmap.getHeight() >= 4) {
                    d = new BitmapDrawable(getResources(), bitmap);
                }
                else {
                    d = getResources().getDrawable(R.drawable.ic_placeholder);
                }
                // With no large-image URL nothing is loaded into the card view at all, so the
                // preview bitmap is not shown either.
                if (img_url != null) {
                    Picasso.get().load(img_url)
                            .placeholder(d)
                            .error(d)
                            .fit().centerInside().into(product_card_img, img_callback);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e(LOG_TAG, "PICASSO TARGET (onBitmapFailed)" + e.getMessage());
                if (img_url != null) {
                    Picasso.get().load(img_url)
                            .fit().centerInside().into(product_card_img);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };



        if (preview_image != null) {
            // The preview is decoded at the size it had in the list, which keeps the shared
            // element transition matched to the source view.
            // Picasso holds targets weakly, so the activity keeps a strong reference.
            current_preview_target = preview_target;
            Picasso.get().load(preview_image.url).resize(preview_image.width, preview_image.height).centerInside().into(preview_target);
        }
        else {
            // Without a preview the large image goes straight into the card view, and img_callback
            // then picks the text colors.
            String img_url = prod.product.getValidBigImageUrl(this);
            if (img_url != null) {
                Picasso.get().load(img_url).fit().centerInside().into(product_card_img, img_callback);
            }
        }

        // Read once per run; the cart subscription below uses this value for every event it
        // handles.
        ProductAvailable available = product.available;

        // Disposes the previous product's subscription, so its handler can no longer overwrite the
        // controls for the product now shown.
        if (cart_observer != null) cart_observer.dispose();
        cart_observer = deliveryVM2.observable().subscribe(event -> {
            // Only CART_LOCAL events redraw the card; other event values are ignored.
            switch (event) {
                case CART_LOCAL:
                    // Read fresh on each event. The listeners built below capture this value, so
                    // analytics report the quantity as of the last event: with 2 in the cart, an
                    // increment is reported as 3 and a decrement as 1.
                    int quantity = deliveryVM2.cart_quantity(product.product.id);
                    // If the product is already in the cart the button opens CartActivity;
                    // otherwise it adds one unit and reports it.
                    View.OnClickListener click_to_cart = v -> {
                        if (quantity > 0) {
                            Intent cart_intent = new Intent(this, CartActivity.class);
                            startActivity(cart_intent);
                        }
                        else {
                            deliveryVM2.cart_inc(product.product.id);
                            app.getAnalyticsVM().add_to_cart(AnalyticsVM.Section.detail, new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(product.product.title,
                                    product.product.id, null, 0, product.product.getPrice(country),
                                    country.currency_code, quantity + 1)});
                        }
                    };
                    // Start from a disabled state: no listeners and controls dimmed to 0.25. Only
                    // the sellable branches below turn them back on, so the other branches can
                    // leave them untouched.
                    product_card_button.setText(R.string.to_cart_button_buy);
                    product_card_amount.setText(deliveryVM2.cart_quantityS(product.product.id));
                    product_card_button.setOnClickListener(null);
                    product_card_increment.setOnClickListener(null);
                    product_card_decrement.setOnClickListener(null);
                    product_card_amount.setAlpha(0.25f);
                    product_card_decrement.setAlpha(0.25f);
                    product_card_increment.setAlpha(0.25f);

                    // When isNFSO holds for the country, the button shows the not-for-sale-online
                    // text and opens NFSODialog; the stepper buttons stay disabled.
                    if (product.product.isNFSO(country)) {
                        product_card_button.setText(R.string.to_cart_button_not_for_sale_online);
                        product_card_button.setOnClickListener(new View.OnClickListener() {

                            // Built once with the listener, so repeated taps show the same dialog
                            // instance.
                            private final Dialog nfso_dialog = new NFSODialog(ProductActivity.this);

                            @Override
                            public void onClick(View v) {
                                nfso_dialog.show();
                            }
                        });
                        product_card_increment.setOnClickListener(null);
                        product_card_decrement.setOnClickListener(null);
                    }
                    else {
                        // A non-null status other than AVAILABLE picks one of three layouts.
                        // ON_TRANSFER can still be bought; OUT_OF_STOCK shows a grey button
                        // without a listener; any other status makes the button INVISIBLE, which
                        // keeps its space in the layout.
                        if (available != null && available.getStatus() != Status.AVAILABLE) {
                            if (available.getStatus() == Status.ON_TRANSFER) {
                                product_card_button.setVisibility(View.VISIBLE);
                                // Orange with the transfer text while the product is not in the
                                // cart, red with the buy text once it is.
                                product_card_button.setBackgroundResource(quantity <= 0 ? R.drawable.background_rounded_orange_solid : R.drawable.background_rounded_red_solid);
                                product_card_button.setText(quantity <= 0 ? R.string.to_cart_button_transfer : R.string.to_cart_button_buy);
                                product_card_button.setOnClickListener(click_to_cart);
                                product_card_increment.setOnClickListener(v -> {
                                    deliveryVM2.cart_inc(product.product.id);
                                    app.getAnalyticsVM().add_to_cart(AnalyticsVM.Section.detail, new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(product.product.title,
                                            product.product.id, null, 0, product.product.getPrice(country),
                                            country.currency_code, quantity + 1)});
                                });
                                product_card_decrement.setOnClickListener(v -> {
                                    deliveryVM2.cart_dec(product.product.id);
                                    app.getAnalyticsVM().remove_from_cart(AnalyticsVM.Section.detail, new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(product.product.title,
                                            product.product.id, null, 0, product.product.getPrice(country),
                                            country.currency_code, quantity - 1)});
                                });
                                product_card_amount.setAlpha(1f);
                                product_card_decrement.setAlpha(1f);
                                product_card_increment.setAlpha(1f);
                            }
                            else if (available.getStatus() == Status.OUT_OF_STOCK) {
                                product_card_button.setVisibility(View.VISIBLE);
                                product_card_button.setBackgroundResource(R.drawable.background_rounded_grey7_solid);
                                product_card_button.setText(R.string.to_cart_button_out);
                            }
                            else {
                                product_card_button.setVisibility(View.INVISIBLE);
                            }
                        }
                        else {
                            // No availability data or AVAILABLE: normal purchase controls, orange
                            // until the first unit is added and red after that.
                            product_card_button.setVisibility(View.VISIBLE);
                            product_card_button.setBackgroundResource(quantity <= 0 ? R.drawable.background_rounded_orange_solid : R.drawable.background_rounded_red_solid);
                            product_card_button.setText(quantity <= 0 ? R.string.to_cart_button_norm : R.string.to_cart_button_buy);
                            product_card_button.setOnClickListener(click_to_cart);
                            product_card_increment.setOnClickListener(v -> {
                                deliveryVM2.cart_inc(product.product.id);
                                app.getAnalyticsVM().add_to_cart(AnalyticsVM.Section.detail, new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(product.product.title,
                                        product.product.id, null, 0, product.product.getPrice(country),
                                        country.currency_code, quantity + 1)});
                            });
                            product_card_decrement.setOnClickListener(v -> {
                                deliveryVM2.cart_dec(product.product.id);
                                app.getAnalyticsVM().remove_from_cart(AnalyticsVM.Section.detail, new AnalyticsVM.ProductItem[]{new AnalyticsVM.ProductItem(product.product.title,
                                        product.product.id, null, 0, product.product.getPrice(country),
                                        country.currency_code, quantity - 1)});
                            });
                            product_card_amount.setAlpha(1f);
                            product_card_decrement.setAlpha(1f);
                            product_card_increment.setAlpha(1f);
                        }
                    }

                    // Shows the availability message whenever availability data exists, whatever
                    // its status.
                    if (available != null) {
                        product_card_message.setVisibility(View.VISIBLE);
                        product_card_message.setText(available.message);
                    }
                    else {
                        product_card_message.setVisibility(View.GONE);
                    }

                    // Sizes, color and typeface used by the badge views built below; all are
                    // loaded again on each cart event.
                    int SIZE = getResources().getDimensionPixelSize(R.dimen.discount_label_size);
                    int SIZE_NY_W = getResources().getDimensionPixelSize(R.dimen.discount_new_year_label_w);
                    int SIZE_NY_H = getResources().getDimensionPixelSize(R.dimen.discount_new_year_label_h);
                    int BF_COLOR = getResources().getColor(R.color.black_friday_text);
                    Typeface _typeface = Typeface.createFromAsset(getAssets(), "futura_pt_demi.otf");
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SIZE, SIZE);
                    // Cleared before adding, so repeated cart events never stack badges.
                    discount_layout.removeAllViews();
                    // Only the four known discount ids add views; an unknown or missing id leaves
                    // the layout empty.
                    if (available != null && available.discount != null && available.discount.id != null) {
                        switch (available.discount.id) {
                            case "black_friday":
                                View view = new View(ProductActivity.this);
                                view.setLayoutParams(params);
                                view.setBackgroundResource(R.drawable.background_discount_circle_black_friday);
                                discount_layout.addView(view);

                                TextView _text_view = new TextView(ProductActivity.this);
                                _text_view.setLayoutParams(params);
                                _text_view.setGravity(Gravity.CENTER);
                                _text_view.setTypeface(_typeface);
                                _text_view.setTextColor(BF_COLOR);
                                _text_view.setRotation(-11f);

                                // With a percent of 30 the label reads "-30%" at 14 sp; without a
                                // percent it shows the two-line fallback at 10 sp.
                                if (available.discount.percent != null) {
                                    _text_view.setTextSize(14f);
                                    _text_view.setText("-" + available.discount.percent + "%");
                                }
                                else {
                                    _text_view.setTextSize(10f);
                                    _text_view.setText("BLACK\nFRIDAY");
                                }
                                discount_layout.addView(_text_view);
                                break;
                            case "converse_promo":
                                View converse_view = new View(ProductActivity.this);
                                converse_view.setLayoutParams(params);
                                converse_view.setBackgroundResource(R.drawable.background_discount_converse_promo);
                                discount_layout.addView(converse_view);
                                break;
                            // Uses two sizes: the background image at SIZE_NY_W by SIZE_NY_H with
                            // default gravity, and the SIZE square label pinned to the bottom end
                            // corner.
                            case "new_year_sale":
                                View ny1_view = new View(ProductActivity.this);
                                ny1_view.setLayoutParams(new FrameLayout.LayoutParams(SIZE_NY_W, SIZE_NY_H));
                                ny1_view.setBackgroundResource(R.drawable.background_discount_new_year_ball);
                                discount_layout.addView(ny1_view);

                                TextView ny2_view = new TextView(ProductActivity.this);
                                ny2_view.setLayoutParams(new FrameLayout.LayoutParams(SIZE, SIZE, Gravity.END | Gravity.BOTTOM));
                                ny2_view.setGravity(Gravity.CENTER);
                                ny2_view.setTypeface(_typeface);
                                ny2_view.setTextColor(Color.WHITE);
                                ny2_view.setRotation(-11f);

                                if (available.discount.percent != null) {
                                    ny2_view.setTextSize(16f);
                                    ny2_view.setText("-" + available.discount.percent + "%");
                                }
                                else {
                                    ny2_view.setTextSize(10f);
                                    ny2_view.setText("NEW\nYEAR");
                                }
                                discount_layout.addView(ny2_view);
                                break;
                            case "summer_sale":
                                View summer_view = new View(ProductActivity.this);
                                summer_view.setLayoutParams(params);
                                summer_view.setBackgroundResource(R.drawable.background_discount_summer_sale);
                                discount_layout.addView(summer_view);
                                break;
                        }
                    }

                    // The enhanced-formula mark appears only when no discount badge was added
                    // above, so a known discount always takes the slot.
                    if (product.product.enhanced_formula && discount_layout.getChildCount() == 0) {
                        View enhanced_formula_view = new View(ProductActivity.this);
                        enhanced_formula_view.setLayoutParams(params);
                        enhanced_formula_view.setBackgroundResource(R.drawable.ic_enhanced_formula);
                        discount_layout.addView(enhanced_formula_view);
                    }

                    break;
            }
        });

        // Static card fields. Price and PV are formatted for the current country, and price uses
        // that country's currency sign.
        screen_title.setText(product.product.title);
        product_card_price.setText(StringUtils.formatDecimal(product.product.getPrice(country), getString(country.currency_sign_res)));
        product_card_pv.setText(StringUtils.formatDecimal(product.product.getPv(country), "PV"));
        product_card_name.setText(product.product.title);
        // Long press shares the name; the description's long press shares the title and the
        // description together.
        product_card_name.setOnLongClickListener(new ViewUtils.LongClickToShareTextListener(this, R.string.share_text_title_product_name));
        product_card_description.setText(product.product.description_color_text);
        product_card_description.setOnLongClickListener(new ViewUtils.LongClickToShareTextListener(this, R.string.share_text_title_product_description, product.product.title + "\n\n" + product.product.description_color_text));
        product_card_label.setBackgroundResource(product.product.getLabelColorRes(country));
        product_card_label.setText(product.product.getLabelTitleRes(country));
        // Gift marker shown only when getPresent is true for the current country.
        product_card_gift.setVisibility(product.product.getPresent(country) ? View.VISIBLE : View.GONE);

        // Subscribed before fetch is called below, so a result for this product cannot be missed.
        // Events for other categories are ignored. If the product has no category, equals against
        // null is false and the button stays hidden.
        if (certificate_observer != null) certificate_observer.dispose();
        certificate_observer = certificateVM.certificate_observable.subscribe(category_id -> {
            if (!category_id.equals(product.product.category_id)) return;
            certificates_button.setVisibility(certificateVM.has_certificate_list(category_id) ? View.VISIBLE : View.GONE);
            // Rechecks at tap time, so a list that has gone away by then does nothing.
            certificates_button.setOnClickListener(v -> {
                if (certificateVM.has_certificate_list(category_id)) {
                    CategoryCertificatesActivity.start(ProductActivity.this, product.product.category_id);
                }
            });
        });

        // Hidden until the certificate subscription reports a list for this category, so the
        // previous product's button does not carry over.
        certificates_button.setVisibility(View.GONE);
        certificates_button.setOnClickListener(null);
        if (product.product.category_id != null) {
            certificateVM.fetch(product.product.category_id);
        }

        // Info products use the course tab set and all others use the standard set. Both sets map
        // to the same four text fields (description3, benefits, consist, preparing), only under
        // different titles. The unused set is hidden and loses its listeners, so hidden buttons
        // cannot act on stale data.
        if (catalogVM.is_infoproduct(product.product.id)) {
            product_tab_button_description.setVisibility(View.GONE);
            product_tab_button_advantage.setVisibility(View.GONE);
            product_tab_button_composition.setVisibility(View.GONE);
            product_tab_button_use.setVisibility(View.GONE);

            product_tab_button_course_program.setVisibility(View.VISIBLE);
            product_tab_button_course_for_whom.setVisibility(View.VISIBLE);
            product_tab_button_course_target.setVisibility(View.VISIBLE);
            product_tab_button_course_process.setVisibility(View.VISIBLE);

            product_tab_button_description.setOnClickListener(null);
            product_tab_button_advantage.setOnClickListener(null);
            product_tab_button_composition.setOnClickListener(null);
            product_tab_button_use.setOnClickListener(null);

            // Each tab marks itself selected inside the tab row, sets the heading and loads that
            // field's HTML with a null base URL.
            product_tab_button_course_program.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_course_program);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                // repairHtmlImgTags is applied before loading so image tags in the product HTML
                // display inside the WebView.
                String text = NLUrls.repairHtmlImgTags(this, product.product.description3);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });

            // Selects the first course tab so its text is loaded right away; it has to come after
            // that tab's listener is set.
            product_tab_button_course_program.performClick();

            product_tab_button_course_for_whom.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_course_for_whom);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                String text = NLUrls.repairHtmlImgTags(this, product.product.benefits);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });

            product_tab_button_course_target.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_course_target);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                String text = NLUrls.repairHtmlImgTags(this, product.product.consist);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });

            product_tab_button_course_process.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_course_process);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                String text = NLUrls.repairHtmlImgTags(this, product.product.preparing);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });
        }
        else {
            product_tab_button_description.setVisibility(View.VISIBLE);
            product_tab_button_advantage.setVisibility(View.VISIBLE);
            product_tab_button_composition.setVisibility(View.VISIBLE);
            product_tab_button_use.setVisibility(View.VISIBLE);

            product_tab_button_course_program.setVisibility(View.GONE);
            product_tab_button_course_for_whom.setVisibility(View.GONE);
            product_tab_button_course_target.setVisibility(View.GONE);
            product_tab_button_course_process.setVisibility(View.GONE);

            product_tab_button_description.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_description_title);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                String text = NLUrls.repairHtmlImgTags(this, product.product.description3);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });

            // Opens the description tab directly; unlike performClick, callOnClick plays no click
            // sound and sends no accessibility event.
            product_tab_button_description.callOnClick();

            product_tab_button_advantage.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_advantage_title);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                String text = NLUrls.repairHtmlImgTags(this, product.product.benefits);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });

            product_tab_button_composition.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_composition_title);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                String text = NLUrls.repairHtmlImgTags(this, product.product.consist);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });

            product_tab_button_use.setOnClickListener(v -> {
                ViewUtils.selectView(product_tab_buttons_layout, v);
                product_tab_title.setText(R.string.product_screen_tab_use_title);
                final String mimeType = "text/html; charset=utf-8";
                final String encoding = "utf-8";
                String text = NLUrls.repairHtmlImgTags(this, product.product.preparing);

                product_tab_text.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            });

            // Clears course-tab listeners left from a previous run on an info product.
            product_tab_button_course_program.setOnClickListener(null);
            product_tab_button_course_for_whom.setOnClickListener(null);
            product_tab_button_course_target.setOnClickListener(null);
            product_tab_button_course_process.setOnClickListener(null);
        }

        // Removes review rows from the previous product. They are collected first because removing
        // while walking by index would shift later children and skip some.
        List<ReviewView> reviews_to_remove = new ArrayList<>();
        for (int i = 0; i < product_reviews_layout.getChildCount(); i++) {
            View v = product_reviews_layout.getChildAt(i);
            if (v instanceof ReviewView) {
                reviews_to_remove.add((ReviewView)v);
            }
        }

        for (ReviewView review_to_remove: reviews_to_remove) {
            product_reviews_layout.removeView(review_to_remove);
        }

        // Reviews and has_next come from the view model's cache for this product id, so returning
        // to a product shows what was already fetched.
        ArrayList<ProductReview> reviews = productReviewVM.get_all_reviews(prod.product.id);
        boolean has_next = productReviewVM.has_next(prod.product.id);
        // Each tap asks for the next page; results arrive through eventLD below. CompleteException
        // means there are no more pages, so the button hides itself.
        product_reviews_more_button.setOnClickListener(v -> {
            try {
                productReviewVM.fetch_next(prod.product.id);
            } catch (ProductReviewVM.CompleteException complete) {
                v.setVisibility(View.GONE);
            }
        });

        // Three cases: no reviews and no more pages hides the section; no reviews with more pages
        // triggers the first fetch; cached reviews show the section and are added at once.
        if (reviews.isEmpty() && !has_next) {
            product_reviews_layout.setVisibility(View.GONE);
        }

        if (reviews.isEmpty() && has_next) {
            product_reviews_more_button.callOnClick();
        }

        if (!reviews.isEmpty()) {
            product_reviews_layout.setVisibility(View.VISIBLE);

            addProductReviews(reviews);
        }

        // Drops the observer from a previous run; otherwise both would append the same page for
        // different product ids.
        productReviewVM.eventLD.removeObservers(this);
        // Tied to this activity's lifecycle, so LiveData stops delivering events once the activity
        // is destroyed.
        productReviewVM.eventLD.observe(ProductActivity.this, event -> {

            if (event == ProductReviewVM.Event.SUCCESSFUL) {
                // Only the newest page is appended, since earlier pages are already in the layout
                // from before or from the cache.
                ArrayList<ProductReview> last_page_reviews = productReviewVM.get_last_page_reviews(prod.product.id);

                addProductReviews(last_page_reviews);

                boolean reviews_exists = !last_page_reviews.isEmpty() || !productReviewVM.get_all_reviews(prod.product.id).isEmpty();

                product_reviews_layout.setVisibility(reviews_exists ? View.VISIBLE : View.GONE);
            }

            // Runs for every event, not only SUCCESSFUL, so the more button tracks has_next after
            // failures too.
            boolean has_next2 = productReviewVM.has_next(prod.product.id);
            product_reviews_more_button.setVisibility(has_next2 ? View.VISIBLE : View.GONE);
        });

        // Products outside a group get no variant picker; the group itself is looked up in the
        // catalog by the product's group_id.
        group = prod.product.group != null ? catalogVM.getGroup(prod.product.group.group_id) : null;

        if (group != null) {
            group_button.setVisibility(View.VISIBLE);
            List<String> strings = new ArrayList<>();
            int index = 0;
            // Each option label is value_title, or value when that is null. index is the current
            // product's position, and stays 0 if the product is not in the group's list.
            for (ProductEx p: group.products) {
                strings.add(p.product.group.value_title != null ? p.product.group.value_title : p.product.group.value);
                if (product.product.id == p.product.id) {
                    index = group.products.indexOf(p);
                }
            }
            group_spinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item_spinner, strings) {});
            // Selection is set before the listener is attached, but Spinner can still report it
            // later; the id check in onItemSelected keeps that from applying the current product
            // again.
            group_spinner.setSelection(index);
            group_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions match group.products order because the adapter was built from that
                    // list.
                    ProductEx p = group.products.get(position);
                    if (p.product.id != product.product.id) {
                        // A null preview makes the new variant load its large image directly.
                        apply_product(p, null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            // The visible button only opens the hidden spinner's dropdown.
            group_button.setOnClickListener(v -> group_spinner.performClick());
            // Type is matched case-insensitively; null or any other value gets the generic list
            // icon.
            if (group.type != null && group.type.equalsIgnoreCase("color")) {
                group_type_icon_view.setBackgroundResource(R.drawable.ic_color_picker);
            }
            else if (group.type != null && group.type.equalsIgnoreCase("size")) {
                group_type_icon_view.setBackgroundResource(R.drawable.ic_size_picker);

            }
            else {
                group_type_icon_view.setBackgroundResource(R.drawable.ic_list_picker);
            }
        }
        else {
            // Clears listeners left by a previous grouped product.
            group_button.setVisibility(View.GONE);
            group_button.setOnClickListener(null);
            group_spinner.setOnItemSelectedListener(null);
        }

        // Reports the product view with the profile id, or null when no profile is loaded.
        Profile user = userVM.profile();
        mindboxVM.view_product_event(user != null? user.id : null, prod.product.id);
    }

    /**
     * Runs after the large image reaches the card view and picks price and PV colors from
     * ImageUtils.isGreyThemeItem on the loaded image. It reads the view fields when called, so it
     * can be shared by every image load.
     */
    private final Callback img_callback = new Callback() {
        @Override
        public void onSuccess() {
            if (ImageUtils.isGreyThemeItem(product_card_img)) {
                product_card_price.setTextColor(getResources().getColor(R.color.orange_light));
                product_card_pv.setTextColor(getResources().getColor(R.color.grey8));
            }
            else {
                product_card_price.setTextColor(getResources().getColor(R.color.orange));
                product_card_pv.setTextColor(getResources().getColor(R.color.grey));
            }
        }

        @Override
        public void onError(Exception e) {
            // Load failures are only logged; the card keeps whatever image it had.
            Log.e(LOG_TAG, "PICASSO ERROR: " + e.getMessage());
            e.printStackTrace();
        }
    };

    @Override
    public void onClick(View v) {
        // Any other view passed here is ignored.
        if (v == back_button) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (recommendation_observer != null) recommendation_observer.dispose();
        recommendation_observer = productRecommendationsVM.subject_state.subscribe(state -> {
            switch (state) {
                // With products present the list is rebuilt from scratch. RESULT_OK with a null or
                // empty response changes nothing, so earlier content stays.
                case RESULT_OK:
                    ProductRecommendationsResponse r = productRecommendationsVM.result();
                    if (r != null && r.products != null && !r.products.isEmpty()) {
                        recommendation_layout.removeAllViews();
                        for (ProductRecommendationsResponse.Product pr: r.products) {
                            // Adding from an item only increments the cart through deliveryVM2 and
                            // sends no analytics event here.
                            ProductRecommendationItemView v = new ProductRecommendationItemView(this) {

                                @Override
                                public void addToCart(int product_id) {
                                    deliveryVM2.cart_inc(product_id);
                                }
                            };
                            // Cart quantity is read once when the item is built.
                            v.setProduct(pr, deliveryVM2.cart_quantity(pr.id), getString(country.currency_sign_res));
                            // Items missing from the local catalog do nothing on tap. Otherwise
                            // the page scrolls to the top and shows that product; recommendations
                            // are not requested again for it until the next onResume.
                            v.setOnClickListener(vv -> {
                                ProductEx product = catalogVM.getProductById(pr.id);
                                if (product != null) {
                                    scroll_view.scrollTo(0, 0);
                                    apply_product(product, null);

                                }
                            });
                            recommendation_layout.addView(v);
                        }

                        // Uri.parse fails on a null smile URL. The catch lets the list and title
                        // still show without the icon. The target is kept in a field, as Picasso
                        // holds targets weakly.
                        try {
                            Picasso.get().load(Uri.parse(r.smile)).into(smile_target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    recommendation_smile_view.setBackground(new BitmapDrawable(getResources(), bitmap));
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                        } catch (Exception ex) {

                        }
                        // Title and frame are shown even when the icon request failed above.
                        recommendation_title_view.setText(r.title);
                        recommendation_frame.setVisibility(View.VISIBLE);
                    }
                    break;
                // Any other state clears and hides the section, so stale items never sit alongside
                // a new request.
                default:
                    recommendation_frame.setVisibility(View.GONE);
                    recommendation_layout.removeAllViews();
                    recommendation_smile_view.setBackgroundColor(Color.TRANSPARENT);
                    recommendation_title_view.setText("");
                    break;
            }
        });

        // Uses the city from the last apply_product run. With no city, reset is called instead of
        // a request.
        if (city != null) {
            productRecommendationsVM.fetch_recommendations(city.id, product.product.id);
        }
        else {
            productRecommendationsVM.reset();
        }
    }

    @Override
    protected void onDestroy() {
        if (cart_observer != null) cart_observer.dispose();
        if (recommendation_observer != null) recommendation_observer.dispose();
        if (certificate_observer != null) certificate_observer.dispose();
        disposables.dispose();
        super.onDestroy();
    }
}
