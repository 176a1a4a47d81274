/*
 * Runs the app's main screen: one fragment container under a toolbar, with a bottom navigation bar
 * and a side drawer, and it takes its view-models from the NLApp application object. Most
 * navigation goes through the go...Fragment methods. Each of them first calls resetFragment to pop
 * the back stack down to its first entry and then pushes the target fragment. A back stack
 * listener then recolours the toolbar and status bar, sets the title and highlights the bottom
 * item for whatever fragment ends on top. Launch intents and later intents route their extras to
 * screens in a fixed priority order. Push data stored in NLPrefs is read on every resume and
 * either opened at once or offered through a Snackbar. A review push fetches order details, and
 * the order details subscriber turns that result into a feedback dialog. When the city is unknown
 * it is found by GPS or IP and confirmed through map dialogs.
 */
package com.galrotia.nlstore.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.devices.DevicesVM;
import com.galrotia.nlstore.module.history.OrderHistoryDetailedDocument;
import com.galrotia.nlstore.module.history.OrderHistoryProduct;
import com.galrotia.nlstore.module.history.OrderHistoryVM;
import com.galrotia.nlstore.module.history.feedback.FeedbackVM;
import com.galrotia.nlstore.module.mindbox.MindBoxPushData;
import com.galrotia.nlstore.module.notification_center.NotificationCenterPushData;
import com.galrotia.nlstore.module.notification_center.NotificationCenterVM;
import com.galrotia.nlstore.module.products.CatalogVM;
import com.galrotia.nlstore.module.products.Category;
import com.galrotia.nlstore.module.products.availability.AvailabilityVM;
import com.galrotia.nlstore.module.promo.PromoResponse;
import com.galrotia.nlstore.module.promo.PromoVM;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.push_notifications.NLFirebaseMessagingService;
import com.galrotia.nlstore.ui.dialog.FeedbackProductDialog;
import com.galrotia.nlstore.ui.dialog.FeedbackResultDialog;
import com.galrotia.nlstore.ui.dialog.FeedbackServiceDialog;
import com.galrotia.nlstore.ui.dialog.PaymentErrorDialog;
import com.galrotia.nlstore.ui.fragment.BaaFragment;
import com.galrotia.nlstore.ui.fragment.CartFragment;
import com.galrotia.nlstore.ui.fragment.CatalogFragment;
import com.galrotia.nlstore.ui.fragment.ContactsFragment;
import com.galrotia.nlstore.ui.fragment.HistoryFragment;
import com.galrotia.nlstore.ui.fragment.Info2Fragment;
import com.galrotia.nlstore.ui.fragment.NLStorePlusFragment;
import com.galrotia.nlstore.ui.fragment.OfficeClientFragment;
import com.galrotia.nlstore.ui.fragment.OfficeManagerFragment;
import com.galrotia.nlstore.ui.view.BottomNavItemView;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;

/**
 * One onClick handles the bottom navigation items, the drawer buttons and the header buttons,
 * dispatching on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "MAIN_ACTIVITY";

    /**
     * Keys of intent extras read in both onCreate and onNewIntent; TAG_CART_SHARE_CODE also names
     * the string argument handed to CartFragment in goCartFragment.
     */
    public static final String TAG_CART_SHARE_CODE    = "tag_cart_url";
    public static final String TAG_CONTACTS           = "tag_contacts";
    public static final String TAG_CONTACTS_SHOPS     = "tag_contacts_shops";
    public static final String TAG_HISTORY            = "tag_history";
    /**
     * Holds a parcelable Uri; only payment return links are acted on, other deep links reaching
     * this activity are ignored.
     */
    public static final String TAG_DEEP_LINK_URI      = "tag_deep_link_uri";
    /**
     * Order and invoice ids are read as longs with a default of 0, so only values above zero
     * trigger a details fetch.
     */
    public static final String TAG_HISTORY_ORDER      = "tag_history_order";
    public static final String TAG_HISTORY_INVOICE    = "tag_history_invoice";

    /**
     * Request codes that tie a result back to the call that started it; of these, only
     * LOC_PERMISSION_REQUEST_CODE is checked in onRequestPermissionsResult.
     */
    private static final int LOC_GPSERVICES_REQUEST_CODE = 591;
    private static final int LOC_PERMISSION_REQUEST_CODE = 12365731;
    private static final int NOT_PERMISSION_REQUEST_CODE = 12365733;

    /**
     * Every transaction replaces the content of this one container, and getTopFragment reads the
     * current fragment from it.
     */
    private final int FRAG_CONTAINER = R.id.fragment_container;

    /**
     * Back stack entries are unnamed, so resetFragment finds the base entry by its id rather than
     * by name.
     */
    private static final String FRAG_STACK_NAME = null;

    /**
     * View-models come from NLApp, so their state is shared with other screens; devicesVM, promoVM
     * and notificationCenterVM are only assigned part way through onCreate, after the earlier
     * subscriptions.
     */
    private NLApp              nlApp;
    private AppSettingsVM      appSettingsVM;
    private UserVM             userVM;
    private CityVM             cityVM;
    private CatalogVM          catalogVM;
    private DeliveryVM2        deliveryVM2;
    private AvailabilityVM     availabilityVM;
    private FeedbackVM         feedbackVM;
    private DevicesVM          devicesVM;
    private OrderHistoryVM     orderHistoryVM;
    private PromoVM            promoVM;
    private NotificationCenterVM notificationCenterVM;

    private FragmentManager   fragmentManager;

    private CoordinatorLayout coordinator_layout;
    private View              toolbar;
    private TextView          toolbar_title;
    private ViewGroup         bottom_nav_menu;

    private DrawerLayout      drawer_layout;
    private TextView          drawer_menu_user_id;
    private TextView          drawer_menu_user_name;
    private TextView          drawer_menu_city_title;
    private View              drawer_menu_enter_label;

    private View              drawer_menu_city_button;
    private View              drawer_menu_login_button;
    private View              drawer_menu_info_button;
    private View              drawer_discount_block;
    private TextView          drawer_discount_view;
    private View              drawer_pin_layout;
    private View              drawer_pin_hidden_view;
    private TextView          drawer_pin_view;
    private View              drawer_hide_pin_button;
    private View              drawer_qr_code_button;

    private ViewGroup         category_menu_list;

    private View              drawer_menu_button;
    private View              layout_view_buttons;
    private View              list_view_button;
    private View              cards_view_button;
    private View              phone_button;
    private View              history_button;
    private View              notifications_button;
    private View              notifications_icon;
    private TextView          notifications_badge;
    private View              promo_button;
    private View              promo_icon_stroke;
    private View              promo_icon_solid;
    private TextView          promo_badge;

    /**
     * Collects the subscriptions of the city lookup and geocoding observers, which have no field
     * of their own; cleared in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Each field holds one long-lived subscription so it can be disposed in onDestroy;
     * push_data_observer is also disposed on every pause and renewed on resume.
     */
    private Disposable        userObserver;
    private Disposable        catalogViewObserver;
    private Disposable        cart_observer;
    private Disposable        observer_post_service_feedback;
    private Disposable        observer_post_product_feedback;
    private Disposable        order_details_observer;
    private Disposable        push_data_observer;
    private Disposable        promo_observer;

    /**
     * At most one city dialog is kept; each show_dialog_city_* method dismisses the previous one
     * before building its own.
     */
    private Dialog            city_dialog;

    /**
     * Sentinel -1 means no product review from a push is pending. When a product feedback dialog
     * opens, it holds the product count of the reviewed document, which is later compared with the
     * size of the feedback response.
     */
    private int               order_details_product_count = -1;

    /**
     * Pending push data read from NLPrefs. While it is non-null, fetched order details open a
     * review dialog instead of the history details screen.
     */
    private MindBoxPushData   mindBoxPushData = null;

    /**
     * Tracks the pause state between onPause and onResume so resetFragment can mark a reset
     * requested while the activity is in the background.
     */
    private boolean           activity_paused = false;
    /**
     * When set, onResume calls resetFragment again; a failed pop in resetFragment sets it so the
     * reset is retried.
     */
    private boolean           reset_fragment_flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters: the view fields are bound before any subscription or
        // observer is attached, because their handlers write to those views directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager     = getSupportFragmentManager();

        nlApp               = (NLApp) getApplication();

        appSettingsVM       = nlApp.getAppSettingsVM();
        userVM              = nlApp.getUserVM();
        cityVM              = nlApp.getCityVM();
        catalogVM           = nlApp.getCatalogVM();
        deliveryVM2         = nlApp.getDeliveryVM2();
        availabilityVM      = nlApp.getAvailabilityVM();
        feedbackVM          = nlApp.getFeedbackVM();
        orderHistoryVM      = nlApp.getOrderHistoryVM();

        coordinator_layout  = findViewById(R.id.coordinator_layout);

        toolbar             = findViewById(R.id.toolbar);
        toolbar_title       = findViewById(R.id.toolbar_title);

        bottom_nav_menu     = findViewById(R.id.bottom_nav_menu);

        drawer_layout       = findViewById(R.id.drawer_layout);
        // Only drawer openings are reported to analytics; the other callbacks are required by the
        // interface and do nothing.
        drawer_layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                nlApp.getAnalyticsVM().screen_view(MainActivity.this, R.string.ga_navigation_menu);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        drawer_menu_city_button = findViewById(R.id.drawer_menu_city_button);
        drawer_menu_city_title  = findViewById(R.id.drawer_menu_city_title);
        drawer_menu_login_button = findViewById(R.id.drawer_menu_login_button);
        drawer_menu_user_id      = findViewById(R.id.drawer_menu_user_id);
        drawer_menu_user_name    = findViewById(R.id.drawer_menu_user_name);
        drawer_menu_enter_label  = findViewById(R.id.drawer_menu_enter_label);
        drawer_menu_info_button  = findViewById(R.id.drawer_menu_info_button);
        drawer_discount_block    = findViewById(R.id.drawer_discount_block);
        drawer_discount_view     = findViewById(R.id.drawer_discount_view);
        drawer_pin_hidden_view   = findViewById(R.id.drawer_pin_hidden_view);
        drawer_pin_layout        = findViewById(R.id.drawer_pin_layout);
        drawer_pin_view          = findViewById(R.id.drawer_pin_view);
        drawer_hide_pin_button   = findViewById(R.id.drawer_hide_pin_button);
        drawer_qr_code_button    = findViewById(R.id.drawer_qr_code_button);

        category_menu_list       = findViewById(R.id.category_menu_list);
        // The list starts empty and is rebuilt by initCategoryMenu each time the categories
        // LiveData emits.
        category_menu_list.removeAllViews();

        drawer_menu_button   = findViewById(R.id.drawer_menu_button);
        layout_view_buttons  = findViewById(R.id.layout_view_buttons);
        list_view_button     = findViewById(R.id.list_view_button);
        cards_view_button    = findViewById(R.id.cards_view_button);
        phone_button         = findViewById(R.id.phone_button);
        history_button       = findViewById(R.id.history_button);
        notifications_button = findViewById(R.id.notifications_button);
        notifications_icon   = findViewById(R.id.notifications_icon);
        notifications_badge  = findViewById(R.id.notifications_badge);
        promo_button         = findViewById(R.id.promo_button);
        promo_icon_stroke    = findViewById(R.id.promo_icon_stroke);
        promo_icon_solid     = findViewById(R.id.promo_icon_solid);
        promo_badge          = findViewById(R.id.promo_badge);

        View     bottom_nav_item_home     = findViewById(R.id.bottom_nav_item_home);
        View     bottom_nav_item_contacts = findViewById(R.id.bottom_nav_item_contacts);
        BottomNavItemView bottom_nav_item_cart     = findViewById(R.id.bottom_nav_item_cart);
        View     bottom_nav_item_office   = findViewById(R.id.bottom_nav_item_office);
        View     bottom_nav_item_baa      = findViewById(R.id.bottom_nav_item_baa);

        // Home is highlighted at start because the catalog is the base fragment pushed below.
        ViewUtils.selectView(bottom_nav_menu, bottom_nav_item_home.getId());

        drawer_menu_button.setOnClickListener(this);
        list_view_button.setOnClickListener(this);
        cards_view_button.setOnClickListener(this);
        phone_button.setOnClickListener(this);
        history_button.setOnClickListener(this);
        drawer_menu_login_button.setOnClickListener(this);
        drawer_menu_info_button.setOnClickListener(this);
        drawer_qr_code_button.setOnClickListener(this);

        // Only the button for the other mode is shown, so it acts as a toggle: in LIST mode the
        // cards button is visible, and in CARDS mode the list button.
        catalogViewObserver = appSettingsVM.getCatalogViewObservable()
                .subscribe(view -> {
                    switch (view) {
                        case LIST:
                            list_view_button.setVisibility(View.GONE);
                            cards_view_button.setVisibility(View.VISIBLE);
                            break;
                        case CARDS:
                            list_view_button.setVisibility(View.VISIBLE);
                            cards_view_button.setVisibility(View.GONE);
                            break;
                    }
                });

        // The choice is made in CityChoiceActivity; the drawer title is refreshed through the
        // cityVM.city_ld observer further down, not here.
        drawer_menu_city_button.setOnClickListener(view -> {
            nlApp.getAnalyticsVM().menu_address_click(this);
            Intent intent = new Intent(MainActivity.this, CityChoiceActivity.class);
            startActivity(intent);
        });

        // LOGOUT has no break: it pops to the catalog and then falls through to refresh the drawer
        // exactly as PROFILE_UPDATED and DEFAULT do, so the guest layout is shown once the profile
        // is gone.
        userObserver = userVM.getObservable()
                .subscribe(event -> {
                    switch (event) {
                        case LOGOUT:
                            resetFragment();
                        case PROFILE_UPDATED:
                        case DEFAULT: {
                            Profile profile = userVM.profile();
                            // Without a profile the drawer shows the enter label only, and the
                            // discount and PIN block is hidden.
                            if(profile == null) {
                                drawer_menu_user_id.setText(null);
                                drawer_menu_user_name.setText(null);
                                drawer_menu_user_id.setVisibility(View.GONE);
                                drawer_menu_user_name.setVisibility(View.GONE);
                                drawer_menu_enter_label.setVisibility(View.VISIBLE);
                                drawer_discount_block.setVisibility(View.GONE);
                            } else {
                                drawer_menu_user_id.setText(profile.getName());
                                drawer_menu_user_name.setText(profile.id);
                                drawer_menu_user_id.setVisibility(View.VISIBLE);
                                drawer_menu_user_name.setVisibility(View.VISIBLE);
                                drawer_menu_enter_label.setVisibility(View.GONE);

                                // скидка
                                if (profile.discount_rate != null) {
                                    drawer_discount_block.setVisibility(View.VISIBLE);
                                    drawer_discount_view.setText(StringUtils.formatPercent(profile.discount_rate));
                                    // Rates are fractions: for example 0.10 is below 0.15 but at
                                    // least 0.05, so it gets the 05 background, while 0.20 gets 15
                                    // and 0.02 gets 00.
                                    if (profile.discount_rate >= 0.15f)
                                        drawer_discount_view.setBackgroundResource(R.drawable.background_discount_menu_15);
                                    else if (profile.discount_rate >= 0.05f)
                                        drawer_discount_view.setBackgroundResource(R.drawable.background_discount_menu_05);
                                    else
                                        drawer_discount_view.setBackgroundResource(R.drawable.background_discount_menu_00);

                                    // Whether the PIN is shown is persisted in NLPrefs, so the
                                    // choice survives restarts; each profile event reapplies it.
                                    if (NLPrefs.readShowPin(this)) {
                                        drawer_pin_layout.setVisibility(View.VISIBLE);
                                        drawer_pin_hidden_view.setVisibility(View.GONE);
                                    } else {
                                        drawer_pin_layout.setVisibility(View.GONE);
                                        drawer_pin_hidden_view.setVisibility(View.VISIBLE);
                                    }

                                    // These two listeners are set again on every profile event,
                                    // replacing the previous ones; each toggle writes the
                                    // preference first and then swaps the two views.
                                    drawer_hide_pin_button.setOnClickListener(v -> {
                                        NLPrefs.writeShowPin(this, false);
                                        drawer_pin_layout.setVisibility(View.GONE);
                                        drawer_pin_hidden_view.setVisibility(View.VISIBLE);
                                    });

                                    drawer_pin_hidden_view.setOnClickListener(v -> {
                                        NLPrefs.writeShowPin(this, true);
                                        drawer_pin_layout.setVisibility(View.VISIBLE);
                                        drawer_pin_hidden_view.setVisibility(View.GONE);
                                    });

                                    drawer_pin_view.setText("PIN " + profile.pin_code);
                                } else
                                    drawer_discount_block.setVisibility(View.GONE);
                            }
                            break;
                        }
                        case NEED_LOGIN: {
                            Toast.makeText(this, R.string.api_error_forbidden, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                });

        // Bottom items are routed through onClick; the cart item is a BottomNavItemView so the
        // cart subscriber below can set its badge.
        bottom_nav_item_home.setOnClickListener(this);
        bottom_nav_item_contacts.setOnClickListener(this);
        bottom_nav_item_cart.setOnClickListener(this);
        bottom_nav_item_office.setOnClickListener(this);
        bottom_nav_item_baa.setOnClickListener(this);

        // Header config according to current fragment
        Window window = getWindow();
        // Colours are resolved once here and captured by the back stack listener, instead of being
        // looked up on every change.
        int          orange_color       = getResources().getColor(R.color.orange);
        int          orange_color_dark  = getResources().getColor(R.color.orange_dark);
        int          red_color          = getResources().getColor(R.color.red);
        int          red_color_dark     = getResources().getColor(R.color.red_dark);
        int          blue_color         = getResources().getColor(R.color.blue);
        int          blue_color_dark    = getResources().getColor(R.color.blue2);
        int          dark_blue_color    = Color.parseColor("#3970D5");
        int          dark_blue_color_dark = Color.parseColor("#193A9F");
        // Runs after every back stack change: it first hides the view toggle and history button,
        // then re-enables whatever belongs to the new top fragment. A fragment type not listed
        // keeps the previous colours and title.
        fragmentManager.addOnBackStackChangedListener(() -> {
            Fragment fragment = getTopFragment();
            Log.d(LOG_TAG, fragment == null ? "null" : fragment.getClass().getSimpleName());
            layout_view_buttons.setVisibility(View.GONE);
            history_button.setVisibility(View.GONE);

            // An empty container means the base catalog entry itself was popped by back, so the
            // activity closes rather than showing a blank screen.
            if(fragment == null) {
                finish();
            } else if(fragment instanceof CatalogFragment) {
                layout_view_buttons.setVisibility(View.VISIBLE);
                toolbar.setBackgroundColor(orange_color);
                window.setStatusBarColor(orange_color_dark);
                toolbar_title.setText(R.string.fragment_title_main);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_home);
            } else if(fragment instanceof Info2Fragment) {
                toolbar.setBackgroundColor(orange_color);
                window.setStatusBarColor(orange_color_dark);
                toolbar_title.setText(R.string.fragment_title_info);
            } else if(fragment instanceof ContactsFragment) {
                toolbar.setBackgroundColor(orange_color);
                window.setStatusBarColor(orange_color_dark);
                toolbar_title.setText(((ContactsFragment) fragment).is_only_shops() ?
                        R.string.fragment_title_contacts_shops :
                        R.string.fragment_title_contacts);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_contacts);
            } else if(fragment instanceof CartFragment) {
                history_button.setVisibility(View.VISIBLE);
                toolbar.setBackgroundColor(red_color);
                window.setStatusBarColor(red_color_dark);
                toolbar_title.setText(R.string.fragment_title_cart);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_cart);
            } else if(fragment instanceof HistoryFragment) {
                history_button.setVisibility(View.VISIBLE);
                toolbar.setBackgroundColor(red_color);
                window.setStatusBarColor(red_color_dark);
                toolbar_title.setText(R.string.fragment_title_history);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_cart);
            } else if(fragment instanceof OfficeManagerFragment) {
                toolbar.setBackgroundColor(blue_color);
                window.setStatusBarColor(blue_color_dark);
                toolbar_title.setText(R.string.fragment_title_office);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_office);
            } else if(fragment instanceof OfficeClientFragment) {
                toolbar.setBackgroundColor(blue_color);
                window.setStatusBarColor(blue_color_dark);
                toolbar_title.setText(R.string.fragment_title_office);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_office);
            } else if(fragment instanceof NLStorePlusFragment) {
                toolbar.setBackgroundColor(orange_color);
                window.setStatusBarColor(orange_color_dark);
                toolbar_title.setText(R.string.fragment_title_nlstore_plus);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_home);
            }else if(fragment instanceof BaaFragment) {
                toolbar.setBackgroundColor(blue_color);
                window.setStatusBarColor(blue_color_dark);
                toolbar_title.setText(R.string.fragment_title_baa);
                ViewUtils.selectView(bottom_nav_menu, R.id.bottom_nav_item_baa);
            }
        });

        // Init Main Fragment
        if (savedInstanceState == null) {
        // Only on a fresh start: after recreation the fragment manager restores its own stack and
        // the launch intent is not replayed. The catalog is pushed first so it becomes the base
        // entry that resetFragment keeps.
        fragmentManager.beginTransaction()
                .replace(FRAG_CONTAINER, new CatalogFragment())
                .addToBackStack(FRAG_STACK_NAME)
                .commitAllowingStateLoss();

        // Only the first matching extra is acted on, in this order: deep link, notification center
        // flag, shops contacts, contacts, history, order id, invoice id, cart code. For example,
        // an intent carrying both TAG_HISTORY and a cart code opens history only.
        Intent intent = getIntent();
        String cart_url = intent.getStringExtra(TAG_CART_SHARE_CODE);                       // URL отправки корзины

        Uri    deep_link_uri = intent.getParcelableExtra(TAG_DEEP_LINK_URI); // Ссылки из Deep Link

        // A deep link that is not a valid payment return falls through without any action, and it
        // still blocks the later branches.
        if(deep_link_uri != null) {
            // As in onNewIntent, a failed payment shows the error dialog instead of the result screen.
            if (OrderResultActivity.PaymentResult.is_valid(deep_link_uri))                  // Возврат с оплаты
                try {
                    OrderResultActivity.PaymentResult payment_result = new OrderResultActivity.PaymentResult(deep_link_uri);
                    if (!payment_result.error)
                        OrderResultActivity.start(MainActivity.this, payment_result);
                    else
                        new PaymentErrorDialog(this, payment_result.messages).show();
                } catch (Exception e) {
                    // If the payment result cannot be parsed, the error is only logged and no
                    // screen or dialog opens.
                    e.printStackTrace();
                    Log.e(LOG_TAG, "PaymentResult error: " + e.getMessage());
                }
        } else if(intent.getBooleanExtra("NOTIFICATION_CENTER_PUSH", false))
            startActivity(new Intent(this, NotificationCenterActivity.class));
        else if(intent.getBooleanExtra(TAG_CONTACTS_SHOPS, false)) {
            goContactsFragment(true);
        } else if(intent.getBooleanExtra(TAG_CONTACTS, false)) {
            goContactsFragment(false);
        } else if(intent.getBooleanExtra(TAG_HISTORY, false)) {
            goHistoryFragment();
        } else if(intent.getLongExtra(TAG_HISTORY_ORDER, 0) > 0) {
            // The id is read a second time to pass it on; the details arrive later through
            // orderHistoryVM.subject_details and its subscriber below.
            orderHistoryVM.fetch_order_details(intent.getLongExtra(TAG_HISTORY_ORDER, 0));
        } else if(intent.getLongExtra(TAG_HISTORY_INVOICE, 0) > 0) {
            orderHistoryVM.fetch_invoice_details(intent.getLongExtra(TAG_HISTORY_INVOICE, 0));
        }

        else if(cart_url != null) goCartFragment(cart_url);
        }

        // Change title depending on current city country
        cityVM.city_ld.observe(this, city -> {
            // The title is the country name alone when the country is RU_FROM_KZ or no city is
            // set; otherwise it is formatted from the city's country and city fields.
            String title;
            Country country = cityVM.current_country();
            if(country == Country.RU_FROM_KZ || city == null)
                title = getString(country.country_name);
            else
                title = String.format(Locale.getDefault(), getString(R.string.city_choice_screen_item_country_n_city),
                        city.country,
                        city.city);

            drawer_menu_city_title.setText(title);

            // Analytics records the address only when cityVM reports the city as newly chosen, not
            // on every emission such as the initial one.
            if(cityVM.is_new_city())
                nlApp.getAnalyticsVM().menu_address_input(this, title);
        });

        // Init City service when app have no city info
        if(!appSettingsVM.start_by_push && cityVM.need_update()) {
            // City detection runs only when cityVM asks for an update and the launch did not come
            // from a push, so a push-opened start is not interrupted by city dialogs.
            int google_available = GoogleApiAvailability
                    .getInstance()
                    .isGooglePlayServicesAvailable(this);

            // GPS is attempted only with Play services available and the location option on.
            // Either fine or coarse permission is enough here; otherwise both are requested and
            // onRequestPermissionsResult picks GPS or IP.
            if (google_available == ConnectionResult.SUCCESS && nlApp.is_location_option_enable()) {
                if(ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)    == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    cityVM.get_city_by_gps().subscribe(city_mo);
                else
                    requestPermissions(new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION },
                            LOC_PERMISSION_REQUEST_CODE);
            } else {
                // Without GPS the city comes from the IP address, and Play services is asked to
                // show its error dialog for the status code it returned.
                cityVM.get_city_by_ip().subscribe(city_mo);
                GoogleApiAvailability.getInstance().showErrorDialogFragment(this, google_available, LOC_GPSERVICES_REQUEST_CODE);
            }
        }

        // Notification permission is a runtime permission only from TIRAMISU on, so older versions
        // are never asked; its result is not handled in onRequestPermissionsResult.
        if(ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[] {
                            Manifest.permission.POST_NOTIFICATIONS },
                    NOT_PERMISSION_REQUEST_CODE);

        // Category Menu
        catalogVM.categoriesLD.observe(this, this::initCategoryMenu);

        // Cart
        cart_observer = deliveryVM2.observable().subscribe((event) -> {
            // Only CART_LOCAL events update the badge, using the cart total computed by
            // deliveryVM2; other events are ignored.
            switch (event) {
                case CART_LOCAL: bottom_nav_item_cart.setBadgeValue(deliveryVM2.cart_total()); break;
            }
        });

        // Feedback Check
        if(observer_post_service_feedback!= null)
            observer_post_service_feedback.dispose();

        // The contact flag of a successful service feedback response is passed to the result
        // dialog; a response without data shows a generic error toast instead.
        observer_post_service_feedback = feedbackVM.order_post_subject.subscribe((pair) -> {
            if (pair.second != null && pair.second.data != null) {
                boolean contact = pair.second.data.contact;
                new FeedbackResultDialog(this, contact, null).show();
            } else {
                Toast.makeText(this, "Ошибка", Toast.LENGTH_LONG).show();
            }
        });

        if(observer_post_product_feedback != null)
            observer_post_product_feedback.dispose();

        observer_post_product_feedback = feedbackVM.product_post_subject.subscribe((pair) -> {
            // An empty product feedback response shows nothing and leaves the pending count
            // unchanged.
            if (pair.second != null && pair.second.data != null && !pair.second.data.isEmpty()) {
                FeedbackResultDialog.ShowHistory run_after = null;
                // If the reviewed document had more products than the response lists, the result
                // dialog gets an action to reopen the invoice details for pair.first. For example,
                // 3 products against 1 reviewed gives 3 > 1. With the sentinel -1 the test is
                // always false.
                if (order_details_product_count > pair.second.data.size())
                    run_after = () -> orderHistoryVM.fetch_invoice_details(pair.first);

                new FeedbackResultDialog(this, false, run_after).show();

                // Reset after each shown result so that feedback posted later, outside a push
                // flow, never offers the history action.
                order_details_product_count = -1;
            }
        });

        // Order History Check
        orderHistoryVM = nlApp.getOrderHistoryVM();

        if(order_details_observer != null)
            order_details_observer.dispose();

        // Fetched details open the history details screen in the normal case; a pending push turns
        // them into a review dialog instead.
        order_details_observer = orderHistoryVM.subject_details.subscribe(details -> {
            if(mindBoxPushData == null)
                HistoryDetailsActivity.start(this, details);

            // Открыт пуш Mindbox с просьбой об оценке
            else {
                // The key and product id are copied before the push data is cleared, so the next
                // details emission takes the normal path; the stored push and its review
                // notification are removed as well.
                String push_key = mindBoxPushData.getUniqueKey();
                Integer push_product = mindBoxPushData.product_id();

                mindBoxPushData = null;
                NLPrefs.writeReviewPush(this, null);

                NotificationManager notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notification_manager.cancel(NLFirebaseMessagingService.REVIEW_NOTIFICATION_ID);

                // If the details hold no document to review, nothing is shown even though the push
                // has already been consumed.
                OrderHistoryDetailedDocument doc = details.getDocForReview();
                if(doc != null) {
                    // A non-zero product id asks for a product review, but only when that product
                    // is in the document; otherwise the whole service is reviewed with the push
                    // key.
                    if (push_product != null && push_product != 0) {
                        OrderHistoryProduct product = doc.getProduct(push_product);
                        if (product != null) {
                            order_details_product_count = doc.getProducts().size();
                            new FeedbackProductDialog(this,
                                    doc.getId(),
                                    push_product,
                                    product.getProductName(),
                                    product.getProductSmallImage())
                                    .show();
                        }
                    } else {
                        new FeedbackServiceDialog(this, doc, push_key).show();
                    }
                }
            }
        });

        // Update Device info
        devicesVM = nlApp.getDevicesVM();
        // Device information is posted on every creation of this activity, including recreation.
        devicesVM.post_device();

        // Notifications Center Access
        notifications_button.setOnClickListener(v -> {
            nlApp.getAnalyticsVM().header_notification_click(this);

            Intent intent_n = new Intent(this, NotificationCenterActivity.class);
            startActivity(intent_n);
        });

        notificationCenterVM = nlApp.getNotificationCenterVM();
        // A positive count shows the badge and the active icon; null or zero hides the badge and
        // shows the idle icon.
        notificationCenterVM.count_ld()
                .observe(this, total -> {
                    if (total != null && total > 0) {
                        notifications_badge.setText(total.toString());
                        notifications_badge.setVisibility(View.VISIBLE);
                        notifications_icon.setBackgroundResource(R.drawable.ic_notifications_active);
                    } else {
                        notifications_badge.setVisibility(View.GONE);
                        notifications_icon.setBackgroundResource(R.drawable.ic_notifications_none);
                    }
                });

        // Promo Check
        promoVM = nlApp.getPromoVM();

        if(promo_observer != null)
            promo_observer.dispose();

        // The promo button appears only when the response exists, is marked to show and has a
        // denominator for the current country; it is re-evaluated on each promoVM event.
        promo_observer = promoVM.observable().subscribe(event -> {
            Country country = cityVM.current_country();
            PromoResponse promo = promoVM.promo_response();
            if(promo != null && promo.show && promo.hasDenominatorForCountry(country)) {
                promo_button.setVisibility(View.VISIBLE);

                // A positive try count shows the number on a badge and switches to the solid icon;
                // null or zero uses the stroke icon with no badge.
                if (promo.try_count != null && promo.try_count > 0) {
                    promo_badge.setText("" + promo.try_count);
                    promo_badge.setVisibility(View.VISIBLE);

                    promo_icon_stroke.setVisibility(View.GONE);
                    promo_icon_solid.setVisibility(View.VISIBLE);
                } else {
                    promo_badge.setText("");
                    promo_badge.setVisibility(View.GONE);

                    promo_icon_stroke.setVisibility(View.VISIBLE);
                    promo_icon_solid.setVisibility(View.GONE);
                }

                // The listener is replaced on each event so it always opens the page URL of the
                // latest promo response.
                promo_button.setOnClickListener(v -> {
                    WebActivity.start(this, promo.promo_page_url);
                });
            } else {
                promo_button.setVisibility(View.GONE);
                promo_button.setOnClickListener(null);
            }
        });

        // Обновление приложения через Play Store
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        // A flexible update downloads while the app stays usable. The install listener is
        // registered before the flow starts so it sees the DOWNLOADED state, and an indefinite
        // Snackbar then waits for the user to trigger completeUpdate.
        appUpdateManager.getAppUpdateInfo()
        .addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    InstallStateUpdatedListener listener = state -> {
                        if (state.installStatus() == InstallStatus.DOWNLOADED) {
                            Snackbar snackbar =
                                    Snackbar.make(coordinator_layout,
                                            R.string.in_app_update_snackbar_success_info,
                                            Snackbar.LENGTH_INDEFINITE);

                            snackbar.setAction(R.string.in_app_update_snackbar_success_button,
                                    view -> appUpdateManager.completeUpdate());

                            snackbar.setActionTextColor(getResources().getColor(R.color.orange_dark));
                            snackbar.show();
                        }
                    };

                    appUpdateManager.registerListener(listener);

                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            this,
                            UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "AppUpdateTask: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Request code for the update flow; onActivityResult does not check it.
     */
    private static final int UPDATE_REQUEST_CODE = 34250946;

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent. Routing follows the same
        // priority as onCreate, but the catalog is not pushed again because the stack already
        // exists.
        super.onNewIntent(intent);
        setIntent(intent);

        String cart_url = intent.getStringExtra(TAG_CART_SHARE_CODE);                       // URL отправки корзины

        Uri    deep_link_uri = intent.getParcelableExtra(TAG_DEEP_LINK_URI); // Ссылки из Deep Link

        // Переход по ссылке при работающей активности
        if(deep_link_uri != null) {

            Log.d(LOG_TAG, "deep_link = " + deep_link_uri.toString());

            if (OrderResultActivity.PaymentResult.is_valid(deep_link_uri)) { // Возврат с оплаты
                try {
                    OrderResultActivity.PaymentResult payment_result = new OrderResultActivity.PaymentResult(deep_link_uri);
                    if (!payment_result.error)
                        OrderResultActivity.start(MainActivity.this, payment_result);
                    else
                        new PaymentErrorDialog(this, payment_result.messages).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "PaymentResult exception: " + e.getMessage());
                }
            }
        } else if(intent.getBooleanExtra("NOTIFICATION_CENTER_PUSH", false))
            startActivity(new Intent(this, NotificationCenterActivity.class));
        else if(intent.getBooleanExtra(TAG_CONTACTS_SHOPS, false)) {
            goContactsFragment(true);
        } else if(intent.getBooleanExtra(TAG_CONTACTS, false)) {
            goContactsFragment(false);
        } else if(intent.getBooleanExtra(TAG_HISTORY, false)) {
            goHistoryFragment();
        } else if(intent.getLongExtra(TAG_HISTORY_ORDER, 0) > 0) {
            orderHistoryVM.fetch_order_details(intent.getLongExtra(TAG_HISTORY_ORDER, 0));
        } else if(intent.getLongExtra(TAG_HISTORY_INVOICE, 0) > 0) {
            orderHistoryVM.fetch_invoice_details(intent.getLongExtra(TAG_HISTORY_INVOICE, 0));
        }

        else if(cart_url != null) {
            goCartFragment(cart_url);
        }
    }

    // Check PUSH_DATA if has MindBox link
    private void checkMindBoxPushData(boolean immediately) {
        // The push data is read from NLPrefs on each call rather than from the emitted event, so
        // data stored while the activity was paused is handled on the next resume. immediately
        // chooses between opening the target at once and offering it through a Snackbar.
        mindBoxPushData = NLPrefs.readReviewPush(this);

        if (mindBoxPushData != null) {
            // Оценка сервиса
            if(mindBoxPushData.is_review()) {

                // Ссылка на заказ
                Long order_id = mindBoxPushData.order();
                if (order_id != null)
                    orderHistoryVM.fetch_order_details(order_id);

                // Ссылка на счет
                Long invoice_id = mindBoxPushData.invoice();
                if (invoice_id != null)
                    orderHistoryVM.fetch_invoice_details(invoice_id);

            // Открытие ссылки
            } else {
                // Link kinds are checked in a fixed order: any link outside the app's own domain
                // opens its click URI in WebActivity, and app links are then matched product,
                // category, shares, new, catalog, cart, starter offers, program and quiz.
                if(!mindBoxPushData.is_nlstore_link()) {
                    Uri link_uri = mindBoxPushData.getClickUri();
                    if(link_uri != null) {
                        handlePushDataLink(
                                mindBoxPushData,
                                R.string.push_link_default,
                                view -> WebActivity.start(MainActivity.this, link_uri.toString()),
                                immediately);
                    }
                } else if(mindBoxPushData.is_product_link()) {
                    Integer product_id = mindBoxPushData.id();
                    if (product_id != null) {
                        handlePushDataLink(
                                mindBoxPushData,
                                R.string.push_link_default,
                                view -> ProductActivity.start(MainActivity.this, product_id, null),
                                immediately);
                    }
                } else if(mindBoxPushData.is_category_link()) {
                    Integer category_id = mindBoxPushData.id();
                    if (category_id != null) {
                        handlePushDataLink(
                                mindBoxPushData,
                                R.string.push_link_default,
                                view -> CategoryActivity.start(MainActivity.this, category_id),
                                immediately);
                    }
                } else if(mindBoxPushData.is_shares_link()) {
                    // Catalog section links post the target to catalogScreenLinkMutableLD and then
                    // pop to the base catalog. postValue delivers on the main thread later, after
                    // the reset has been requested.
                    handlePushDataLink(
                            mindBoxPushData,
                            R.string.push_link_shares,
                            view -> {
                                // Открытие ссылок в каталоге
                                appSettingsVM.catalogScreenLinkMutableLD.postValue(AppSettingsVM.CatalogScreenLink.SHARES);
                                resetFragment();
                            },
                            immediately);
                } else if(mindBoxPushData.is_new_link()) {
                    handlePushDataLink(
                            mindBoxPushData,
                            R.string.push_link_new,
                            view -> {
                                // Открытие ссылок в каталоге
                                appSettingsVM.catalogScreenLinkMutableLD.postValue(AppSettingsVM.CatalogScreenLink.NEW);
                                resetFragment();
                            },
                            immediately);
                } else if(mindBoxPushData.is_catalog_link()) {
                    handlePushDataLink(
                            mindBoxPushData,
                            R.string.push_link_catalog,
                            view -> {
                                // Открытие ссылок в каталоге
                                appSettingsVM.catalogScreenLinkMutableLD.postValue(AppSettingsVM.CatalogScreenLink.CATALOG);
                                resetFragment();
                            },
                            immediately);
                } else if(mindBoxPushData.is_cart_link()) {
                    handlePushDataLink(
                            mindBoxPushData,
                            R.string.push_link_cart,
                            view -> goCartFragment(null),
                            immediately);
                } else if(mindBoxPushData.is_starteroffers_link()) {
                    handlePushDataLink(
                            mindBoxPushData,
                            R.string.push_link_cart,
                            view -> StartOffersActivity.start(MainActivity.this, cityVM.current_city()),
                            immediately);
                } else if(mindBoxPushData.is_program_link()) {
                    handlePushDataLink(
                            mindBoxPushData,
                            R.string.push_link_program,
                            view -> goBaaFragment(false),
                            immediately);
                } else if(mindBoxPushData.is_program_quiz_link()) {
                    handlePushDataLink(
                            mindBoxPushData,
                            R.string.push_link_program_quiz,
                            view -> goBaaFragment(true),
                            immediately);
                } else {
                    // An unrecognised link is logged and the stored push removed, so it is not
                    // retried on every resume.
                    Log.e(LOG_TAG, "PUSH_DATA link = " + mindBoxPushData.getClickUri());
                    NLPrefs.writeReviewPush(MainActivity.this, null);
                }
            }
        }
    }

    // Переход по ссылке сразу или через Snackbar
    private void handlePushDataLink(MindBoxPushData mindBoxPushData, int button_name,
                                    View.OnClickListener button_listener,
                                    boolean immediately) {
        // When opening at once, the listener is called directly with the coordinator layout as its
        // view argument; the listeners here ignore that argument.
        if(immediately) {
            button_listener.onClick(coordinator_layout);
        } else {
            // Snackbar accepts a custom duration in milliseconds, so the offer stays for 15
            // seconds.
            Snackbar.make(coordinator_layout, mindBoxPushData.getMessage(), 15000)
                    .setAction(button_name, button_listener)
                    .show();
        }

        // The stored push is cleared in both branches right away, so a Snackbar that times out
        // without a tap is not offered again; the listener keeps the values it captured.
        NLPrefs.writeReviewPush(MainActivity.this, null);
        this.mindBoxPushData = null;
    }

    // Broadcast PUSH Observable
    private void subscribePushData() {
        // Any earlier subscription is disposed first so that repeated resumes never stack
        // handlers; events are moved to the main thread because the handlers touch views.
        if(push_data_observer != null)
            push_data_observer.dispose();

        push_data_observer = NLFirebaseMessagingService.push_data_subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(push_data -> {
                    // Push data of the MindBoxPushData type is re-read from NLPrefs and offered
                    // through a Snackbar, never opened at once; a notification center push only
                    // refreshes the unread count.
                    if(push_data instanceof MindBoxPushData) {
                        checkMindBoxPushData(false);
                    } else if(push_data instanceof NotificationCenterPushData) {
                        notificationCenterVM.fetch_count();
                    }
                });
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause()");
        super.onPause();
        // The flag is set before the push subscription ends, so a resetFragment call arriving from
        // a pause-time event is marked for onResume.
        activity_paused = true;

        // Live pushes are handled only while the activity is resumed; anything stored in the
        // meantime is picked up by checkMindBoxPushData on the next resume.
        if(push_data_observer != null)
            push_data_observer.dispose();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume()");
        super.onResume();
        // The pause flag is cleared before the checks below run, since they can call
        // resetFragment.
        activity_paused = false;

        // Check PUSH_DATA if it has unhandled MindBox link
        // Открытие ссылки по пушу Mindbox в MainActivity
        checkMindBoxPushData(appSettingsVM.start_by_push);

        appSettingsVM.start_by_push = false;

        // Subscribe to PUSH_DATA
        subscribePushData();

        // Retries a reset that was requested while paused or that failed earlier.
        if(reset_fragment_flag)
            resetFragment();

        // The notifications button appears only for a logged-in user, and only then is the unread
        // count fetched.
        if(userVM.profile() == null) {
            notifications_button.setVisibility(View.GONE);
        } else {
            notifications_button.setVisibility(View.VISIBLE);
            notificationCenterVM.fetch_count();
        }

        // The promo is refreshed on each resume; the promo_observer subscription in onCreate
        // applies the result to the header.
        promoVM.fetch();
    }

    /**
     * Returns the fragment currently in the container, or null when it is empty or the lookup
     * throws; the back stack listener reads null as a signal to finish.
     */
    public Fragment getTopFragment(){
        try {
            return fragmentManager.findFragmentById(FRAG_CONTAINER);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds the drawer list from scratch on each emission, so a smaller list leaves no stale
     * items. One LayoutParams object is shared by every item, and sizes are read as pixels and
     * applied in pixel units so they are not scaled twice.
     */
    private void initCategoryMenu(List<Category> categories) {
        category_menu_list.removeAllViews();
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int p = getResources().getDimensionPixelSize(R.dimen.drawer_menu_item_padding);
        int t = getResources().getDimensionPixelSize(R.dimen.drawer_menu_item_text_size);
        for (Category category : categories) {
            TextView category_item = new TextView(this, null, R.style.DrawerMenuItem);
            category_item.setLayoutParams(lp);
            category_item.setTextColor(getResources().getColor(R.color.white));
            category_item.setTextSize(TypedValue.COMPLEX_UNIT_PX, t);
            category_item.setPadding(0, p, 0, p);
            category_item.setText(category.title_rus);

            // Each item captures its own category; a tap closes the drawer, records the title and
            // id, and opens CategoryActivity for it.
            category_item.setOnClickListener(v -> {
                drawer_layout.closeDrawer(Gravity.START);
                nlApp.getAnalyticsVM().menu_catalogItem_click(this, category.title_rus, category.id);
                CategoryActivity.start(this, category);
            });
            category_menu_list.addView(category_item);
        }
    }

    @Override
    public void onClick(View v) {
        // Bottom items go through the go...Fragment methods, which pop to the base catalog first,
        // so home is simply a reset to that base entry.
        switch (v.getId()) {

            // Transfer to Main Fragment
            case R.id.bottom_nav_item_home:
                resetFragment();
                break;

            // Transfer to Contacts Fragment
            case R.id.bottom_nav_item_contacts:
                goContactsFragment(false);
                break;

            // Transfer to Cart Fragment
            case R.id.bottom_nav_item_cart:
                goCartFragment(null);
                break;

            // Transfer to Offices Fragment
            case R.id.bottom_nav_item_office:
                goOfficeFragment();
                break;

            // Transfer to BAA Fragment
            case R.id.bottom_nav_item_baa:
                goBaaFragment(false);
                break;

            // Drawer Menu
            case R.id.drawer_menu_button: {
                nlApp.getAnalyticsVM().header_menu_click(this);
                drawer_layout.openDrawer(Gravity.START);
                break;
            }

            case R.id.drawer_menu_info_button: {
                nlApp.getAnalyticsVM().menu_shipping_click(this);
                goInfoFragment();
                drawer_layout.closeDrawer(Gravity.START);
                break;
            }

            // Touch "Enter" text
            case R.id.drawer_menu_login_button: {
                nlApp.getAnalyticsVM().menu_enter_click(this);
                Intent intent = new Intent(this, ProfileListActivity.class);
                startActivity(intent);
                drawer_layout.closeDrawer(Gravity.START);
                break;
            }

            // Touch "NL Store+ code" text
            case R.id.drawer_qr_code_button: {
                goNLStorePlusFragment();
                drawer_layout.closeDrawer(Gravity.START);
                break;
            }

            // Кнопки в заголовке
            case R.id.list_view_button: {
                nlApp.getAnalyticsVM().header_sort_click(this, AppSettingsVM.CatalogView.LIST);
                appSettingsVM.setCatalogView(AppSettingsVM.CatalogView.LIST);
                break;
            }

            case R.id.cards_view_button: {
                nlApp.getAnalyticsVM().header_sort_click(this, AppSettingsVM.CatalogView.CARDS);
                appSettingsVM.setCatalogView(AppSettingsVM.CatalogView.CARDS);
                break;
            }

            case R.id.phone_button: {
                Intent call_intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with a tel URI opens the dialer with the number filled in and places
                // no call itself, so no call permission is needed.
                call_intent.setData(Uri.parse("tel:8-800-555-0100"));
                startActivity(call_intent);
                break;
            }

            // The history button shows only on the cart and history screens; for a guest,
            // goHistoryFragment sends the user to login first.
            case R.id.history_button: {
                nlApp.getAnalyticsVM().header_history_click(this);
                goHistoryFragment();
                break;
            }

        }
    }

    /**
     * Pops everything above the first back stack entry and keeps that entry, because popBackStack
     * with flags 0 is not inclusive. For example, a stack of catalog, cart and history leaves only
     * the catalog. An empty stack is left unchanged.
     */
    public void resetFragment() {
        if(fragmentManager.getBackStackEntryCount() > 0) {

            // The flag marked here while paused is cleared again when the pop below succeeds, so
            // it only survives if the pop throws.
            if(activity_paused)
                reset_fragment_flag = true;

            try {
                int i = fragmentManager.getBackStackEntryAt(0).getId();
                fragmentManager.popBackStack(i, 0);
                reset_fragment_flag = false;
            } catch (Exception e) {
                // If the pop throws, the flag makes onResume try the reset again, and the error is
                // only logged.
                reset_fragment_flag = true;
                Log.e(LOG_TAG, "RESET FRAGMENT ERROR: " + e.getMessage());
            }

        }
    }

    /**
     * Each of these methods resets before pushing, so the new screen always sits directly on the
     * catalog and back returns there.
     */
    public void goInfoFragment() {
        resetFragment();
        fragmentManager.beginTransaction()
                .replace(FRAG_CONTAINER, new Info2Fragment())
                .addToBackStack(FRAG_STACK_NAME)
                .commitAllowingStateLoss();
    }

    /**
     * Same as goInfoFragment but passes a boolean argument to Info2Fragment under the key it
     * reads.
     */
    public void goInfoFragmentWW() {
        Fragment fragment = new Info2Fragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("WW_INFO_KEY", true);
        fragment.setArguments(bundle);
        resetFragment();
        fragmentManager.beginTransaction()
                .replace(FRAG_CONTAINER, fragment)
                .addToBackStack(FRAG_STACK_NAME)
                .commitAllowingStateLoss();
    }

    public void goContactsFragment(boolean only_shops) {
        resetFragment();
        fragmentManager.beginTransaction()
                .replace(FRAG_CONTAINER, new ContactsFragment().setOnlyShops(only_shops))
                .addToBackStack(FRAG_STACK_NAME)
                .commitAllowingStateLoss();
    }

    /**
     * The share code is added as an argument only when present; the bottom item and cart pushes
     * pass null and get a plain cart.
     */
    public void goCartFragment(String cart_share_code) {
        Fragment cart_fragment = new CartFragment();
        if(cart_share_code != null) {
            Bundle args = new Bundle();
            args.putString(TAG_CART_SHARE_CODE, cart_share_code);
            cart_fragment.setArguments(args);
        }
        resetFragment();
        fragmentManager.beginTransaction()
                .replace(FRAG_CONTAINER, cart_fragment)
                .addToBackStack(FRAG_STACK_NAME)
                .commitAllowingStateLoss();
    }

    /**
     * A guest is sent to login with a flag. onActivityResult uses request code HISTORY_CODE plus that flag
     * to reopen history after login succeeds.
     */
    public void goHistoryFragment() {
        if(userVM.profile() == null) {
            Toast.makeText(this, "Необходимо авторизоваться", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class)
                    .putExtra("HISTORY_FLAG", true);
            startActivityForResult(intent, LoginActivity.HISTORY_CODE);
        } else {
            resetFragment();
            fragmentManager.beginTransaction()
                    .replace(FRAG_CONTAINER, new HistoryFragment())
                    .addToBackStack(FRAG_STACK_NAME)
                    .commitAllowingStateLoss();
        }
    }

    public void goOfficeFragment() {
        // For a logged-in user the fragment depends on the user type: managers get the manager
        // office and clients the client office.
        Profile profile = userVM.profile();
        if(profile == null) {
            Toast.makeText(this, "Необходимо авторизоваться", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class)
                    .putExtra("OFFICE_FLAG", true);
            // onActivityResult checks the request code, RESULT_OK and the echoed OFFICE_FLAG
            // before it reopens the office.
            startActivityForResult(intent, LoginActivity.OFFICE_CODE);
        } else {
            resetFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (profile.usertype == Profile.UserType.MANAGER)
                transaction.replace(FRAG_CONTAINER, new OfficeManagerFragment());
            else if (profile.usertype == Profile.UserType.CLIENT)
                transaction.replace(FRAG_CONTAINER, new OfficeClientFragment());

            transaction.addToBackStack(FRAG_STACK_NAME);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * The same login round trip as history, using code BAA_CODE and BAA_FLAG. After login it always
     * reopens the program screen without the quiz.
     */
    public void goBaaFragment(boolean quiz) {
        if(userVM.profile() == null) {
            Toast.makeText(this, "Необходимо авторизоваться", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class)
                    .putExtra("BAA_FLAG", true);
            startActivityForResult(intent, LoginActivity.BAA_CODE);
        } else {
            Fragment fragment = new BaaFragment();

            Bundle args = new Bundle();
            args.putBoolean("quiz_tag", quiz);
            fragment.setArguments(args);

            resetFragment();
            fragmentManager.beginTransaction()
                    .replace(FRAG_CONTAINER, fragment)
                    .addToBackStack(FRAG_STACK_NAME)
                    .commitAllowingStateLoss();
        }
    }

    public void goNLStorePlusFragment() {
        resetFragment();
        fragmentManager.beginTransaction()
                .replace(FRAG_CONTAINER, new NLStorePlusFragment())
                .addToBackStack(FRAG_STACK_NAME)
                .commitAllowingStateLoss();
    }

    /**
     * Unlike the go...Fragment methods, this pushes without a reset, so it stacks on top of the
     * current screen and back returns to it.
     */
    public void addFragment(Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(FRAG_CONTAINER, fragment)
                .addToBackStack(FRAG_STACK_NAME)
                .commitAllowingStateLoss();
    }

    /**
     * Shown when the city could not be found at all; the user can close it or go to manual city
     * choice.
     */
    private void show_dialog_city_error() {
        if(city_dialog != null)
            city_dialog.dismiss();

        // An anonymous Dialog subclass sets its layout and button listeners in its own onCreate,
        // which runs when show is first called.
        city_dialog = new Dialog(this) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                Log.d("MAIN_ACTIVITY", "MAP_DIALOG");
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_city_error);

                View close_button = findViewById(R.id.close_button);
                close_button.setOnClickListener(v -> {
                    this.dismiss();
                });
                View choice_button = findViewById(R.id.choice_button);
                choice_button.setOnClickListener(v -> {
                    this.dismiss();
                    Intent intent = new Intent(MainActivity.this, CityChoiceActivity.class);
                    startActivity(intent);
                });
            }
        };
        city_dialog.show();
    }

    /**
     * Shown when the found city matches the current one or none is set; OK stores it with
     * set_city(city, true), and choice opens the manual picker instead.
     */
    private void show_dialog_city_confirm(City city) {
        if(city_dialog != null)
            city_dialog.dismiss();

        city_dialog = new Dialog(this) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                Log.d("MAIN_ACTIVITY", "MAP_DIALOG");
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_city_confirm);

                TextView map_view_hint = findViewById(R.id.map_view_hint);
                map_view_hint.setText(city.label);
                MapView map_view = findViewById(R.id.map_view);
                // The dialog's saved state is passed on so the MapView can receive it in its own
                // onCreate.
                init_dialog_map(map_view, map_view_hint, city, savedInstanceState);

                View choice_button = findViewById(R.id.choice_button);
                choice_button.setOnClickListener(v -> {
                    this.dismiss();
                    Intent intent = new Intent(MainActivity.this, CityChoiceActivity.class);
                    startActivity(intent);
                });
                View ok_button = findViewById(R.id.ok_button);
                ok_button.setOnClickListener(v -> {
                    this.dismiss();
                    cityVM.set_city(city, true);
                });
            }
        };
        city_dialog.show();
    }

    /**
     * Shown when the found city differs from the current one. OK switches to it, choice opens the
     * manual picker, and reject calls prolong_city while keeping the current city.
     */
    private void show_dialog_city_change(City city) {
        if(city_dialog != null)
            city_dialog.dismiss();

        city_dialog = new Dialog(this) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                Log.d("MAIN_ACTIVITY", "MAP_DIALOG");
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_city_change);

                TextView map_view_hint = findViewById(R.id.map_view_hint);
                map_view_hint.setText(city.label);
                MapView map_view = findViewById(R.id.map_view);
                init_dialog_map(map_view, map_view_hint, city, savedInstanceState);

                View ok_button = findViewById(R.id.ok_button);
                ok_button.setOnClickListener(v -> {
                    this.dismiss();
                    cityVM.set_city(city, true);
                });
                View choice_button = findViewById(R.id.choice_button);
                choice_button.setOnClickListener(v -> {
                    this.dismiss();
                    Intent intent = new Intent(MainActivity.this, CityChoiceActivity.class);
                    startActivity(intent);
                });
                View reject_button = findViewById(R.id.reject_button);
                reject_button.setOnClickListener(v -> {
                    this.dismiss();
                    cityVM.prolong_city();
                });
            }
        };
        city_dialog.show();
    }

    private void init_dialog_map(MapView map_view, View map_view_hint,
                                 City city, Bundle savedInstanceState) {
        // The city label is geocoded first. Until that succeeds the label hint stays visible, and
        // on failure the map is hidden and the hint is shown.
        cityVM.geocode_address(city.label).subscribe(new SingleObserver<Address>() {
            @Override
            public void onSubscribe(Disposable d) {
                // The subscription joins disposables so onDestroy can cancel a lookup that is
                // still running.
                disposables.add(d);
            }

            @Override
            public void onSuccess(Address address) {
                // Maps is initialised and the MapView gets its onCreate and onResume lifecycle
                // calls before the map is requested; the dialog does not forward any other
                // lifecycle calls.
                MapsInitializer.initialize(MainActivity.this);
                map_view.onCreate(savedInstanceState);
                map_view.onResume();

                map_view.getMapAsync(googleMap -> {

                    // The map replaces the hint only once it is ready. The camera jumps to the
                    // geocoded point, then zooms to level 9 over 2000 ms.
                    map_view.setVisibility(View.VISIBLE);
                    map_view_hint.setVisibility(View.GONE);

                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(address.getLatitude(), address.getLongitude())));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(9f), 2000, null);

                });
            }

            @Override
            public void onError(Throwable e) {
                map_view.setVisibility(View.GONE);
                map_view_hint.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Request callbacks **/
    private final SingleObserver<City> city_mo = new SingleObserver<City>() {

        @Override
        public void onSubscribe(Disposable d) {
            // The same observer is subscribed for GPS, IP and retry lookups, so every subscription
            // is collected here for onDestroy.
            disposables.add(d);
        }

        @Override
        public void onSuccess(City city) {
            City current_city = cityVM.current_city();

            // A null current city or an equal id leads to the confirm dialog. For example, with
            // current id 5, a found id of 5 gives confirm and a found id of 7 gives change.
            if(current_city == null || current_city.id == city.id)
                show_dialog_city_confirm(city);
            else
                show_dialog_city_change(city);                      // Определённый город отличается от текущего
        }

        @Override
        public void onError(Throwable e) {
            // A GPS failure retries by IP with this same observer; any other error, including a
            // failed IP lookup, shows the error dialog. Both paths are logged.
            if(e instanceof CityVM.CityGPSException)
                cityVM.get_city_by_ip().subscribe(city_mo);         // GPS кинул ошибку, пытаемся определить по IP
            else
                show_dialog_city_error();                           // Ошибка определения по IP адресу

            Log.d(LOG_TAG, "observe_city error: " + e.getMessage());
            e.printStackTrace();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the permission prompt GPS is used only when both fine and coarse are granted;
        // granting only coarse falls back to the IP lookup.
        if (requestCode == LOC_PERMISSION_REQUEST_CODE) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)    == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                cityVM.get_city_by_gps().subscribe(city_mo);
            } else {
                cityVM.get_city_by_ip().subscribe(city_mo);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each login round trip reopens its screen only on RESULT_OK with the matching request
        // code and the flag echoed back in the result data; goBaaFragment is called without the
        // quiz.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LoginActivity.HISTORY_CODE &&
            resultCode == Activity.RESULT_OK &&
            data.getBooleanExtra("HISTORY_FLAG", false)) {
            goHistoryFragment();

        } else if (requestCode == LoginActivity.OFFICE_CODE &&
                   resultCode == Activity.RESULT_OK &&
                   data.getBooleanExtra("OFFICE_FLAG", false)) {
            goOfficeFragment();

        } else if (requestCode == LoginActivity.BAA_CODE &&
                   resultCode == Activity.RESULT_OK &&
                   data.getBooleanExtra("BAA_FLAG", false)) {
            goBaaFragment(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. On the catalog it then clears an active search, and
        // only otherwise pops the stack, which on the base entry ends in finish through the back
        // stack listener.
        if(drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START);
        } else if (fragmentManager != null) {
            Fragment fragment = getTopFragment();
            if(fragment instanceof CatalogFragment) {
                CatalogFragment catalogFragment = (CatalogFragment) fragment;
                if(catalogFragment.isSearchListVisible()) {
                    catalogFragment.clearSearch();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Every field subscription is disposed here because the subjects are held by shared
        // view-models and would otherwise keep calling into this destroyed activity.
        if(catalogViewObserver != null)
            catalogViewObserver.dispose();
        if(userObserver != null)
            userObserver.dispose();
        if(cart_observer != null)
            cart_observer.dispose();
        if(observer_post_service_feedback != null)
            observer_post_service_feedback.dispose();
        if(observer_post_product_feedback != null)
            observer_post_product_feedback.dispose();
        if(push_data_observer != null)
            push_data_observer.dispose();
        if(order_details_observer != null)
            order_details_observer.dispose();
        if(promo_observer != null)
            promo_observer.dispose();

        // clear disposes every collected subscription, such as pending city lookups and geocoding,
        // before the superclass tears down the activity.
        disposables.clear();
        super.onDestroy();
    }

}
