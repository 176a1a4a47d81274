/*
 * Runs the checkout delivery screen. The user picks a city, the view model answers with delivery
 * types, and the chosen type decides which reusable field views sit in delivery_fields_layout. A
 * chosen variant then fills the payment block and the price summary. Every view model result
 * arrives as an event and is rendered in one switch in subscribe_vm. Each field change goes
 * through a debounced subject to validate_fields_execute, which copies the visible fields into the
 * view model's validate request or throws a DeliveryException; that exception's message is shown
 * and bound to the submit button. Templates can be saved from the current fields or loaded back
 * from DeliveryTemplatesActivity.
 */
package com.galrotia.nlstore.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.CartResponse;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.module.delivery2.DateTimeInterval;
import com.galrotia.nlstore.module.delivery2.DeliveryException;
import com.galrotia.nlstore.module.delivery2.DeliveryOffices;
import com.galrotia.nlstore.module.delivery2.DeliveryType;
import com.galrotia.nlstore.module.delivery2.DeliveryTypesResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;
import com.galrotia.nlstore.module.delivery2.templates.Template;
import com.galrotia.nlstore.module.delivery2.templates.TemplateForm;
import com.galrotia.nlstore.module.delivery2.templates.TemplatesVM2;
import com.galrotia.nlstore.ui.view.DeliveryFieldCheckbox;
import com.galrotia.nlstore.ui.view.DeliveryFieldComment;
import com.galrotia.nlstore.ui.view.DeliveryFieldDateTime;
import com.galrotia.nlstore.ui.view.DeliveryFieldEmail;
import com.galrotia.nlstore.ui.view.DeliveryFieldHome;
import com.galrotia.nlstore.ui.view.DeliveryFieldPhone;
import com.galrotia.nlstore.ui.view.DeliveryFieldPickUpPoint;
import com.galrotia.nlstore.ui.view.DeliveryFieldPostamat;
import com.galrotia.nlstore.ui.view.DeliveryFieldRequestable;
import com.galrotia.nlstore.ui.view.DeliveryFieldStore;
import com.galrotia.nlstore.ui.view.DeliveryFieldText;
import com.galrotia.nlstore.ui.view.DeliveryFieldYandex;
import com.galrotia.nlstore.ui.view.DeliveryPaymentCardView;
import com.galrotia.nlstore.ui.view.DeliveryPaymentPODView;
import com.galrotia.nlstore.ui.view.DeliveryPaymentView;
import com.galrotia.nlstore.ui.view.DeliverySaveTemplateButton;
import com.galrotia.nlstore.ui.view.DeliveryTypeView;
import com.galrotia.nlstore.ui.view.ScrollProgressView;
import com.galrotia.nlstore.ui.view.SearchFieldCityView;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DeliveryActivity2 extends AppCompatActivity implements LifecycleObserver {

    private static final String LOG_TAG = "DELIVERY_A2";

    /**
     * Request code passed when opening DeliveryTemplatesActivity. onActivityResult applies a
     * template only when the result comes back with this same code.
     */
    private static final int TEMPLATE_REQUEST_CODE = 2734;

    private NLApp app;
    private CityVM cityVM;
    private DeliveryVM2 deliveryVM2;
    private TemplatesVM2 templatesVM;

    /**
     * Format pattern for the card payment warning, with one %s slot for a formatted amount.
     * onCreate replaces it with the resource string. Until then the pattern just echoes its
     * argument.
     */
    private String min_card_payment_warning1 = "%s";

    /*
        XML Fields
    */
    private View back_button;
    /**
     * Scroll container whose scrolling is switched off while progress_frame is shown. Each handled
     * view model event switches scrolling back on.
     */
    private ScrollProgressView scroll_view;
    private View progress_frame;

    /**
     * City picker. Its callback starts the city request, and getCity() is read later by
     * setDeliveryFields, validate_fields_execute and save_template.
     */
    private SearchFieldCityView search_city_field;

    private View delivery_error_no_variants_view;
    private View delivery_types_block;

    private View delivery_templates_button;
    private View delivery_map_button;
    private ViewGroup delivery_types_layout;

    private View delivery_fields_block;
    private TextView delivery_fields_title;
    private ViewGroup delivery_fields_layout;

    private View delivery_payment_block;
    private ViewGroup delivery_payment_layout;

    private TextView delivery_order_sum_title;
    private TextView delivery_order_sum;

    private View delivery_club_discount_layout;
    private TextView delivery_club_discount;

    private TextView delivery_shipping_sum;

    private View delivery_delivery_shelf_life_layout;

    private TextView delivery_total_sum_title;
    private TextView delivery_total_sum;

    private View delivery_validate_button;
    private TextView delivery_validate_message;

    /*
        Delivery Fields Views
     */
    private DeliveryFieldStore v_STORES;
    /**
     * The field views are built once in onCreate and reused for every delivery type.
     * setDeliveryFields moves them in and out of delivery_fields_layout. Whether a view is
     * currently a child of that layout (indexOfChild >= 0) is what validation, template saving and
     * the map handlers use to decide whether the field applies right now.
     */
    private DeliveryFieldPostamat v_POSTAMATS;
    private DeliveryFieldPickUpPoint v_PICK_UP_POINT;
    private DeliveryFieldYandex v_YANDEX;
    private DeliveryFieldCheckbox v_CHECK_MOSCOW;
    private DeliveryFieldCheckbox v_CHECK_WWS_AGREEMENT;

    private DeliveryFieldText v_FIELD_INDEX;
    private DeliveryFieldText v_FIELD_CITY;
    private DeliveryFieldText v_FIELD_STREET;
    private DeliveryFieldHome v_FIELD_HOME;
    private DeliveryFieldText v_FIELD_LAST_NAME;
    private DeliveryFieldText v_FIELD_FIRST_NAME;
    private DeliveryFieldText v_FIELD_PATRONYMIC;
    private DeliveryFieldPhone v_FIELD_PHONE;
    private DeliveryFieldEmail v_FIELD_EMAIL;
    private DeliveryFieldCheckbox v_CHECK_PRIVATE_POLICY;
    private DeliveryFieldComment v_FIELD_COMMENT;

    /**
     * There are separate date-time pickers, so each delivery type keeps its own slot list. The
     * CITY event fills these lists from the city response.
     */
    private DeliveryFieldDateTime v_DATE_TIME;
    private DeliveryFieldDateTime v_DATE_TIME_FAST;

    private DeliveryFieldDateTime v_DATE_TIME_YANDEX;

    /**
     * Declared as View but holds a DeliverySaveTemplateButton. The template save events disable it
     * while a save runs and enable it again afterwards.
     */
    private View v_TEMPLATE_BUTTON;

    /*
        RxJava2 & Rx
     */
    private Disposable vm_observer;
    /**
     * Subscriptions that receive points picked outside this screen; see subscribe_map.
     */
    private Disposable map_observer;
    private Disposable map_yandex_observer;

    /**
     * Every field and payment listener pushes into this subject through validate_fields_call.
     * subscribe_fields debounces it, so a burst of edits leads to a single validation pass.
     */
    private final PublishSubject<Boolean> field_subject = PublishSubject.create();
    private Disposable field_observer;

    private Disposable template_observer;

    /*
        Current City Data
     */
    private String currency_sign;

    /**
     * Binds the views, builds all reusable field views and starts the city flow. The event
     * subscriptions are set up afterwards by the lifecycle handlers, so no event is rendered
     * before these views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (NLApp) getApplication();
        cityVM = app.getCityVM();
        deliveryVM2 = app.getDeliveryVM2();
        templatesVM = app.getTemplatesVM();

        // Analytics Begin Checkout
        app.getAnalyticsVM().screen_view(this, R.string.ga_checkout_screen);
        // Reports the checkout start with one product item per remote cart line, passing the
        // line's position i as its index. The report is skipped when no remote cart is loaded.
        if (deliveryVM2.cart_remote != null) {
            AnalyticsVM.ProductItem products[] = new AnalyticsVM.ProductItem[deliveryVM2.cart_remote.extra.cart.length];
            for (int i = 0; i < deliveryVM2.cart_remote.extra.cart.length; i++) {
                products[i] = new AnalyticsVM.ProductItem(deliveryVM2.cart_remote.extra.cart[i].short_name, deliveryVM2.cart_remote.extra.cart[i].id, null, i, deliveryVM2.cart_remote.extra.cart[i].price, cityVM.current_country().currency_code, deliveryVM2.cart_remote.extra.cart[i].quantity);
            }
            app.getAnalyticsVM().begin_checkout(deliveryVM2.cart_remote.extra.total.price, products);
        }

        // The currency sign is resolved once here from the current country. It is used for every
        // formatted amount while this activity lives.
        Country country = cityVM.current_country();
        currency_sign = getString(country.currency_sign_res);

        setContentView(R.layout.activity_delivery2);
        // Registering the activity as its own observer is what makes the lifecycle call the
        // annotated methods below. Without it, no view model event, field validation, template
        // event or map pick would reach this screen.
        getLifecycle().addObserver(this);

        back_button = findViewById(R.id.back_button);
        back_button.setOnClickListener(view -> finish());

        scroll_view = findViewById(R.id.scroll_view);
        progress_frame = findViewById(R.id.progress_frame);

        search_city_field = findViewById(R.id.search_city_field);

        delivery_error_no_variants_view = findViewById(R.id.delivery_error_no_variants_view);

        delivery_types_block = findViewById(R.id.delivery_types_block);

        delivery_templates_button = findViewById(R.id.delivery_templates_button);
        delivery_map_button = findViewById(R.id.delivery_map_button);

        delivery_types_layout = findViewById(R.id.delivery_types_layout);

        delivery_fields_block = findViewById(R.id.delivery_fields_block);
        delivery_fields_title = findViewById(R.id.delivery_fields_title);
        delivery_fields_layout = findViewById(R.id.delivery_fields_layout);

        // Changing the store first posts the delivery type again with the store's value, then
        // schedules a validation. The pick-up point view below follows the same two-step pattern.
        v_STORES = new DeliveryFieldStore(this, () -> {
            on_store_changed();
            validate_fields_call();
        });
        v_POSTAMATS = new DeliveryFieldPostamat(this, this::validate_fields_call);
        v_PICK_UP_POINT = new DeliveryFieldPickUpPoint(this, () -> {
            on_pio_changed();
            validate_fields_call();
        });
        v_YANDEX = new DeliveryFieldYandex(this, this::validate_fields_call);

        // Checkbox views share one class and are told apart by their Destiny value and label.
        v_CHECK_MOSCOW = new DeliveryFieldCheckbox(this, R.string.delivery_checkbox_express, DeliveryFieldRequestable.Destiny.CHECK_MOSCOW, this::validate_fields_call);
        v_CHECK_WWS_AGREEMENT = new DeliveryFieldCheckbox(this, R.string.delivery_checkbox_worldwide, DeliveryFieldRequestable.Destiny.CHECK_WWS_AGREEMENT, this::validate_fields_call);

        v_FIELD_INDEX = new DeliveryFieldText(this, R.string.delivery_field_index, DeliveryFieldRequestable.Destiny.FIELD_INDEX, this::validate_fields_call);
        // Passes the capitalise-each-word input flag for city, street and name fields; index,
        // phone and email keep their own input handling.
        v_FIELD_CITY = new DeliveryFieldText(this, R.string.delivery_field_city, DeliveryFieldRequestable.Destiny.FIELD_CITY, this::validate_fields_call).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        v_FIELD_STREET = new DeliveryFieldText(this, R.string.delivery_field_street, DeliveryFieldRequestable.Destiny.FIELD_STREET, this::validate_fields_call).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        v_FIELD_HOME = new DeliveryFieldHome(this, this::validate_fields_call);
        v_FIELD_LAST_NAME = new DeliveryFieldText(this, R.string.delivery_field_last_name, DeliveryFieldRequestable.Destiny.FIELD_LAST_NAME, this::validate_fields_call).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        v_FIELD_FIRST_NAME = new DeliveryFieldText(this, R.string.delivery_field_first_name, DeliveryFieldRequestable.Destiny.FIELD_FIRST_NAME, this::validate_fields_call).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        v_FIELD_PATRONYMIC = new DeliveryFieldText(this, R.string.delivery_field_patronymic, DeliveryFieldRequestable.Destiny.FIELD_PATRONYMIC, this::validate_fields_call).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        v_FIELD_PHONE = new DeliveryFieldPhone(this, this::validate_fields_call);
        v_FIELD_EMAIL = new DeliveryFieldEmail(this, this::validate_fields_call);

        v_CHECK_PRIVATE_POLICY = new DeliveryFieldCheckbox(this, R.string.privacy_policy_agreement, DeliveryFieldRequestable.Destiny.CHECK_PRIVATE_POLICY, this::validate_fields_call);

        v_FIELD_COMMENT = new DeliveryFieldComment(this, this::validate_fields_call);

        v_DATE_TIME = new DeliveryFieldDateTime(this, DeliveryFieldRequestable.Destiny.DATE_TIME, this::validate_fields_call);
        v_DATE_TIME_FAST = new DeliveryFieldDateTime(this, DeliveryFieldRequestable.Destiny.DATE_TIME_FAST, this::validate_fields_call);

        v_DATE_TIME_YANDEX = new DeliveryFieldDateTime(this, DeliveryFieldRequestable.Destiny.DATE_TIME_YANDEX, this::validate_fields_call);

        // Any DeliveryException thrown by save_template is shown as a long toast with the
        // exception message, and the form stays as it is.
        v_TEMPLATE_BUTTON = new DeliverySaveTemplateButton(this, v -> {
            try {
                save_template();
            } catch (DeliveryException e) {
                Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        delivery_payment_block = findViewById(R.id.delivery_payment_block);
        delivery_payment_layout = findViewById(R.id.delivery_payment_layout);

        delivery_order_sum_title = findViewById(R.id.delivery_order_sum_title);
        delivery_order_sum = findViewById(R.id.delivery_order_sum);

        delivery_club_discount_layout = findViewById(R.id.delivery_club_discount_layout);
        delivery_club_discount = findViewById(R.id.delivery_club_discount);

        delivery_shipping_sum = findViewById(R.id.delivery_shipping_sum);

        delivery_delivery_shelf_life_layout = findViewById(R.id.delivery_delivery_shelf_life_layout);

        delivery_total_sum_title = findViewById(R.id.delivery_total_sum_title);
        delivery_total_sum = findViewById(R.id.delivery_total_sum);

        delivery_validate_button = findViewById(R.id.delivery_validate_button);

        delivery_validate_message = findViewById(R.id.delivery_validate_message);

        // Resource strings are read here, after super.onCreate, rather than in the field
        // initializer.
        min_card_payment_warning1 = getString(R.string.delivery_field_payment_warning1);

        // For RU_FROM_KZ the current city is used directly. The city is posted at once, the
        // templates view model is pointed at it, and the search field, set up with Country.RU,
        // only triggers revalidation when the user changes it. Without a current city only an
        // error toast is shown and nothing is requested.
        if (country == Country.RU_FROM_KZ) {
            City city = cityVM.current_city();
            if (city != null) {
                deliveryVM2.city_post(city.id);
                search_city_field.init(app, this, selected_city -> validate_fields_call(), Country.RU, null);
                templatesVM.set_city(city.id);
                // The templates button is visible only when the user view model holds a profile,
                // so anonymous users cannot open the template list.
                delivery_templates_button.setVisibility(app.getUserVM().profile() == null ? View.GONE : View.VISIBLE);
            } else {
                Toast.makeText(this, "Ошибка определения RU_FROM_KZ", Toast.LENGTH_LONG).show();
            }
        } else {
            // Other countries wait for the user to pick a city. A pick posts the city, points the
            // templates view model at it and sets the templates button's visibility from the
            // profile.
            search_city_field.init(app, this, selected_city -> {
                Log.d(LOG_TAG, selected_city != null ? selected_city.label : "пустой город! ");

                if (selected_city != null) {

                    deliveryVM2.city_post(selected_city.id);
                    templatesVM.set_city(selected_city.id);
                    delivery_templates_button.setVisibility(app.getUserVM().profile() == null ? View.GONE : View.VISIBLE);
                } else {
                    // Clearing the city hides and empties the type, field and payment blocks, so
                    // nothing from the previous city stays visible or gets validated.
                    delivery_error_no_variants_view.setVisibility(View.GONE);
                    delivery_types_block.setVisibility(View.GONE);
                    delivery_types_layout.removeAllViews();

                    delivery_fields_block.setVisibility(View.GONE);
                    delivery_fields_layout.removeAllViews();

                    delivery_payment_block.setVisibility(View.GONE);
                    delivery_payment_layout.removeAllViews();
                }
            });
        }

        // For WW and WW_KZ the address, name and comment fields are limited to English input.
        // Phone and email are not switched.
        if (country == Country.WW || country == Country.WW_KZ) {
            v_FIELD_INDEX.set_only_english(true);
            v_FIELD_CITY.set_only_english(true);
            v_FIELD_STREET.set_only_english(true);
            v_FIELD_HOME.set_only_english(true);
            v_FIELD_LAST_NAME.set_only_english(true);
            v_FIELD_FIRST_NAME.set_only_english(true);
            v_FIELD_PATRONYMIC.set_only_english(true);
            v_FIELD_COMMENT.set_only_english(true);
        }

        // Opens the template list for a result; the chosen template comes back in
        // onActivityResult.
        delivery_templates_button.setOnClickListener(view -> startActivityForResult(new Intent(this, DeliveryTemplatesActivity.class), TEMPLATE_REQUEST_CODE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful template-list result that carries data is applied. The template
        // arrives as a Serializable extra under TemplateExtra and can still be null, which
        // set_template simply ignores.
        if (requestCode == TEMPLATE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Template template = (Template) data.getSerializableExtra("TemplateExtra");
            set_template(template);
        }
    }

    /**
     * Renders each view model event on the main thread. Every branch except PROCESS_STARTED ends
     * by hiding progress_frame and re-enabling scrolling. A new branch must do the same, or the
     * screen stays locked behind the overlay.
     */
    @SuppressLint("SetTextI18n")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void subscribe_vm() {
        // Disposing first keeps a repeated call from leaving two subscriptions that would each
        // render every event.
        dispose_vm();
        vm_observer = deliveryVM2.observable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    Log.d(LOG_TAG, "vm_observer: event = " + event.name());

                    switch (event) {
                        case PROCESS_STARTED:
                            // Covers the form with the progress overlay until a later event hides
                            // it again.
                            progress_frame.setVisibility(View.VISIBLE);
                            scroll_view.set_enable_scroll(false);
                            break;
                        // A new city response arrives. The whole form is reset and the type list
                        // is rebuilt from delivery_type_ext.
                        case CITY:
                            delivery_error_no_variants_view.setVisibility(View.GONE);
                            delivery_types_block.setVisibility(View.GONE);
                            delivery_types_layout.removeAllViews();

                            delivery_fields_block.setVisibility(View.GONE);
                            delivery_fields_layout.removeAllViews();

                            delivery_payment_block.setVisibility(View.GONE);
                            delivery_payment_layout.removeAllViews();

                            // Per-type data left from the previous city is cleared here. The loop
                            // below then refills it only for the types the new city offers.
                            v_STORES.setStores(null, null);
                            v_POSTAMATS.setPostamats(null);
                            v_PICK_UP_POINT.set_value(null);
                            v_YANDEX.set_value(null);
                            delivery_map_button.setOnClickListener(null);
                            v_FIELD_INDEX.setHint(R.string.delivery_field_index);
                            v_DATE_TIME.setDateTimes(null);
                            v_DATE_TIME_FAST.setDateTimes(null);

                            // A response without delivery types leaves every block hidden and
                            // shows the city error toast instead.
                            if (deliveryVM2.city_response != null && deliveryVM2.city_response.data != null && deliveryVM2.city_response.data.delivery_type_ext != null && deliveryVM2.city_response.data.delivery_type_ext.length > 0) {
                                delivery_types_block.setVisibility(View.VISIBLE);

                                for (DeliveryType delivery_type : deliveryVM2.city_response.data.delivery_type_ext) {
                                    // Types without an id are not shown, because selection and the
                                    // per-type branches compare on the id.
                                    if (delivery_type.id == null) {
                                        continue;
                                    }

                                    // Availability is looked up per type from the response's extra
                                    // block. It stays null when that block is missing.
                                    CartResponse.Availability availability = deliveryVM2.city_response.extra != null ? deliveryVM2.city_response.extra.get_availability(delivery_type) : null;

                                    // Anonymous subclass that captures delivery_type. Selecting it
                                    // marks this view as the selected child, rebuilds the field
                                    // list for the type and posts the type. TO_OFFICE is not
                                    // posted here: setDeliveryFields calls on_store_changed, which
                                    // posts the chosen store in its place.
                                    DeliveryTypeView type_view = new DeliveryTypeView(this, delivery_type, availability) {
                                        @Override
                                        public void do_on_select(DeliveryTypeView _dtv) {
                                            ViewUtils.selectView(DeliveryActivity2.this.delivery_types_layout, _dtv);
                                            DeliveryActivity2.this.setDeliveryFields(delivery_type);
                                            // The comparison uses the numeric id inside the enum,
                                            // as everywhere in this loop.
                                            if (delivery_type.id.id != DeliveryType.ID.TO_OFFICE.id) {
                                                DeliveryActivity2.this.deliveryVM2.type_post(delivery_type);
                                            }
                                        }
                                    };

                                    delivery_types_layout.addView(type_view);

                                    // Data for each offered type is loaded now into that type's
                                    // reusable field view. Switching between types later needs no
                                    // new city request. The stores view also gets the TO_OFFICE
                                    // availability list, which is null when the extra block or its
                                    // availability map is missing.
                                    if (delivery_type.id.id == DeliveryType.ID.TO_OFFICE.id) {
                                        List stores = deliveryVM2.city_response.extra != null && deliveryVM2.city_response.extra.availability != null ? deliveryVM2.city_response.extra.availability.get(DeliveryType.ID.TO_OFFICE.id) : null;
                                        v_STORES.setStores(deliveryVM2.city_response.data.stores, stores);
                                    } else if (delivery_type.id.id == DeliveryType.ID.TO_POSTAMAT.id) {
                                        v_POSTAMATS.setPostamats(deliveryVM2.city_response.data.postamats);
                                        // The map button opens the map with the postamat list as
                                        // an extra. setDeliveryFields makes the button visible
                                        // only for TO_POSTAMAT.
                                        delivery_map_button.setOnClickListener(view -> startActivity(new Intent(this, DeliveryMapActivity.class).putExtra("POSTAMATS_TAG", deliveryVM2.city_response.data.postamats)));
                                    } else if (delivery_type.id.id == DeliveryType.ID.PICK_UP_POINT.id) {
                                        // offices are set on the TYPES event
                                    } else if (delivery_type.id.id == DeliveryType.ID.TO_UKRAINE.id) {
                                        v_FIELD_INDEX.setHint(R.string.delivery_field_index_ua);
                                    } else if (delivery_type.id.id == DeliveryType.ID.FAST.id) {
                                        v_DATE_TIME_FAST.setDateTimes(deliveryVM2.city_response.data.express_datetimes());
                                    } else if (delivery_type.id.id == DeliveryType.ID.TO_DOOR.id) {
                                        v_DATE_TIME.setDateTimes(deliveryVM2.city_response.data.datetimes());
                                    } else if (delivery_type.id.id == DeliveryType.ID.YANDEX_1.id) {
                                        v_DATE_TIME_YANDEX.setDateTimes(deliveryVM2.city_response.data.yandex_datetimes());
                                    }
                                }

                                // Clicks the first type view, so a type is chosen as soon as the
                                // list is built and the user sees fields without tapping.
                                if (delivery_types_layout.getChildCount() > 0) {
                                    delivery_types_layout.getChildAt(0).performClick();
                                }
                            } else {
                                // Reached when the response, its data or its type list is missing
                                // or empty.
                                Log.e(LOG_TAG, "city_response is broken");
                                Toast.makeText(this, R.string.delivery_city_error, Toast.LENGTH_LONG).show();
                            }

                            // Unlocks the screen in both outcomes of this branch.
                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            break;
                        // Response for the posted type. It adjusts the optional agreement and
                        // email fields, then loads either pick-up offices or the type's variants.
                        case TYPES:
                            // Offices take priority over variants. When the response carries at
                            // least one office, any variants in it are not shown.
                            boolean pio_valid = deliveryVM2.types_response != null && deliveryVM2.types_response.data != null && deliveryVM2.types_response.data.delivery_offices != null && deliveryVM2.types_response.data.delivery_offices.offices != null && deliveryVM2.types_response.data.delivery_offices.offices.size() > 0;
                            boolean types_response_valid = deliveryVM2.types_response != null && deliveryVM2.types_response.data != null && deliveryVM2.types_response.data.delivery != null && deliveryVM2.types_response.data.delivery.variants != null && deliveryVM2.types_response.data.delivery.variants.length > 0;

                            // Both optional field definitions are null when the response or its
                            // data is missing, which removes the matching views below.
                            DeliveryTypesResponse.Field field_email = deliveryVM2.types_response != null && deliveryVM2.types_response.data != null ? deliveryVM2.types_response.data.get_field_email() : null;
                            DeliveryTypesResponse.Field field_ww_agreement = deliveryVM2.types_response != null && deliveryVM2.types_response.data != null ? deliveryVM2.types_response.data.get_field_ww_agreement() : null;

                            // The agreement checkbox is always removed first. When the response
                            // defines it, it is re-added at index 0 with the server label and
                            // unchecked, so a repeated TYPES event never adds it twice.
                            if (delivery_fields_layout.indexOfChild(v_CHECK_WWS_AGREEMENT) >= 0) {
                                delivery_fields_layout.removeView(v_CHECK_WWS_AGREEMENT);
                            }
                            if (field_ww_agreement != null) {
                                v_CHECK_WWS_AGREEMENT.set_html_text(field_ww_agreement.label);
                                v_CHECK_WWS_AGREEMENT.set_value(false);
                                delivery_fields_layout.addView(v_CHECK_WWS_AGREEMENT, 0);
                            }

                            // Email follows the same remove-then-add rule. It is placed right
                            // after the phone field, or at the end when phone is absent. For
                            // example, with phone at index 4, email goes in at index 5.
                            if (delivery_fields_layout.indexOfChild(v_FIELD_EMAIL) >= 0) {
                                delivery_fields_layout.removeView(v_FIELD_EMAIL);
                            }
                            if (field_email != null) {
                                int _i = delivery_fields_layout.indexOfChild(v_FIELD_PHONE);
                                if (_i < 0) {
                                    delivery_fields_layout.addView(v_FIELD_EMAIL);
                                } else {
                                    delivery_fields_layout.addView(v_FIELD_EMAIL, _i + 1);
                                }
                            }

                            Log.d(LOG_TAG, "delivery_TYPES: pio_valid=" + pio_valid + " types_response_valid=" + types_response_valid);
                            if (pio_valid) {
                                Log.d(LOG_TAG, "delivery_offices: " + deliveryVM2.types_response.data.delivery_offices.offices.size());
                                v_PICK_UP_POINT.setOffices(deliveryVM2.types_response.data.delivery_offices);
                            } else if (types_response_valid) {
                                // Variants attach to the type view currently selected in the list.
                                // If no view is selected they are dropped.
                                DeliveryTypeView selected_delivery_type = (DeliveryTypeView) ViewUtils.getSelectedView(delivery_types_layout);
                                if (selected_delivery_type != null) {
                                    // Choosing a variant posts its id. A DeliveryException there
                                    // is ignored, so nothing changes on screen.
                                    selected_delivery_type.setVariants(deliveryVM2.types_response.data.delivery.variants, variant -> {
                                        try {
                                            deliveryVM2.variant_post(variant.id);
                                        } catch (DeliveryException ignored) {
                                        }
                                    });
                                }
                            } else if (deliveryVM2.types_response != null && deliveryVM2.types_response.data != null && deliveryVM2.types_response.data.delivery != null && deliveryVM2.types_response.data.delivery.has_messages()) {
                                // When neither offices nor variants came back, the server's own
                                // messages are shown before the generic type error is considered.
                                Toast.makeText(this, deliveryVM2.types_response.data.delivery.get_messages(), Toast.LENGTH_LONG).show();
                            } else {
                                Log.e(LOG_TAG, "types_response is broken");
                                Toast.makeText(this, R.string.delivery_type_error, Toast.LENGTH_LONG).show();
                            }

                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            break;
                        // Variant response. It rebuilds the payment options and the price summary.
                        // Checking an option fills it with calculate_default_payment_value,
                        // unchecking clears it, and the listeners below keep the options exclusive
                        // as far as mixed_card_payment_allowed requires.
                        case VARIANTS:
                            delivery_payment_block.setVisibility(View.GONE);
                            delivery_payment_layout.removeAllViews();

                            // Without at least one payment type the payment block stays hidden and
                            // only the variant error toast appears; the price summary is not
                            // updated.
                            if (deliveryVM2.variant_response != null && deliveryVM2.variant_response.data != null && deliveryVM2.variant_response.data.payment != null && deliveryVM2.variant_response.data.payment.payment_types != null && deliveryVM2.variant_response.data.payment.payment_types.length > 0) {
                                delivery_payment_block.setVisibility(View.VISIBLE);

                                // When false, a checked card option excludes every other option.
                                // When true, a card can be combined with other options.
                                boolean mixed_card_payment_allowed = deliveryVM2.variant_response.data.options.mixed_card_payment_allowed;
                                for (int i = 0; i < deliveryVM2.variant_response.data.payment.payment_types.length; i++) {
                                    DeliveryVariantResponse.PaymentType payment_type = deliveryVM2.variant_response.data.payment.payment_types[i];
                                    // Entries without a name are skipped, because the name is the
                                    // key each amount is sent under in validate_fields_execute.
                                    if (payment_type == null || payment_type.name == null) {
                                        continue;
                                    }

                                    Country country = cityVM.current_country();
                                    Log.d(LOG_TAG, "payment_type.name = " + payment_type.name);

                                    // Pay-on-delivery option: checking it unchecks every other
                                    // checkable option and fills its amount. Unchecking clears the
                                    // amount.
                                    if (payment_type.is_pod()) {
                                        delivery_payment_layout.addView(new DeliveryPaymentPODView(this, payment_type, this::validate_fields_call, (view, checked) -> {
                                            if (checked) {
                                                check_payment_pod_only();
                                            }
                                            view.set_value(checked ? calculate_default_payment_value(payment_type) : null, true);
                                        }, currency_sign));
                                    } else if (payment_type.is_card()) {
                                        // Card option. When the payment carries gates, the card
                                        // view that receives them is used; otherwise a plain
                                        // payment view is used with the same listener.
                                        Log.d(LOG_TAG, "country = " + country.country_code);
                                        if (deliveryVM2.variant_response.data.payment.gates != null && deliveryVM2.variant_response.data.payment.gates.length > 0) {
                                            Log.d(LOG_TAG, "DeliveryPaymentCardView");
                                            DeliveryPaymentCardView card_view = new DeliveryPaymentCardView(this, payment_type, this::validate_fields_call, (view, checked) -> {
                                                if (!mixed_card_payment_allowed && checked) {
                                                    check_payment_card_only();
                                                }
                                                view.set_value(checked ? calculate_default_payment_value(payment_type) : null, !mixed_card_payment_allowed);
                                            }, currency_sign, deliveryVM2.variant_response.data.payment.gates);
                                            delivery_payment_layout.addView(card_view);
                                        } else {
                                            delivery_payment_layout.addView(new DeliveryPaymentView(this, payment_type, this::validate_fields_call, (view, checked) -> {
                                                if (!mixed_card_payment_allowed && checked) {
                                                    check_payment_card_only();
                                                }
                                                view.set_value(checked ? calculate_default_payment_value(payment_type) : null, !mixed_card_payment_allowed);
                                            }, currency_sign));
                                        }
                                    } else {
                                        // Any other payment type. Checking it unchecks the first
                                        // pay-on-delivery view and, unless mixing is allowed, the
                                        // first card view. Such an option can sit next to a card
                                        // only when mixing is allowed.
                                        delivery_payment_layout.addView(new DeliveryPaymentView(this, payment_type, this::validate_fields_call, (view, checked) -> {
                                            if (checked) {
                                                uncheck_payment_pod_view();
                                            }
                                            if (!mixed_card_payment_allowed && checked) {
                                                uncheck_payment_card_view();
                                            }
                                            view.set_value(checked ? calculate_default_payment_value(payment_type) : null);
                                        }, currency_sign));
                                    }
                                }

                                // Each price is fetched separately and stays null when its getter
                                // throws. The nulls are passed to formatDecimal as they are.
                                Float cart_price = null;
                                try {
                                    cart_price = deliveryVM2.cart_price();
                                } catch (DeliveryException ignored) {
                                }
                                Float discount_price = null;
                                try {
                                    discount_price = deliveryVM2.discount_price();
                                } catch (DeliveryException ignored) {
                                }
                                Float shipping_price = null;
                                try {
                                    shipping_price = deliveryVM2.shipping_price();
                                } catch (DeliveryException ignored) {
                                }
                                // A discount counts only when it is above zero. It then switches
                                // both titles to their discount variants and shows the discount
                                // row.
                                boolean has_discount = discount_price != null && discount_price > 0;

                                Float total_price = null;
                                try {
                                    total_price = deliveryVM2.total_price();
                                } catch (DeliveryException ignored) {
                                }

                                delivery_order_sum_title.setText(has_discount ? R.string.delivery_order_sum_d : R.string.delivery_order_sum);
                                delivery_order_sum.setText(StringUtils.formatDecimal(cart_price, currency_sign));

                                delivery_club_discount_layout.setVisibility(has_discount ? View.VISIBLE : View.GONE);
                                // The discount is shown negated; for example, 150 is displayed as
                                // -150 in the discount row.
                                delivery_club_discount.setText(has_discount ? StringUtils.formatDecimal(-discount_price, currency_sign) : "");

                                delivery_shipping_sum.setText(StringUtils.formatDecimal(shipping_price, currency_sign));

                                DeliveryType type_chosen = deliveryVM2.type_chosen();
                                // The shelf-life row is shown only when the chosen type's id is
                                // TO_OFFICE.
                                delivery_delivery_shelf_life_layout.setVisibility(type_chosen != null && type_chosen.id == DeliveryType.ID.TO_OFFICE ? View.VISIBLE : View.GONE);

                                delivery_total_sum_title.setText(has_discount ? R.string.delivery_total_sum_d : R.string.delivery_total_sum);
                                delivery_total_sum.setText(StringUtils.formatDecimal(total_price, currency_sign));
                            } else {
                                Log.e(LOG_TAG, "variant_response is broken");
                                Toast.makeText(this, R.string.delivery_variant_error, Toast.LENGTH_LONG).show();
                            }

                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            break;
                        // Validation passed. The purchase is reported with the cart lines and the
                        // validated totals, then the confirmation screen opens. A missing response
                        // falls back to the unknown-error toast and the user stays on this screen.
                        case VALIDATE:
                            if (deliveryVM2.validate_response != null) {
                                if (deliveryVM2.cart_remote != null) {
                                    Country country = cityVM.current_country();
                                    AnalyticsVM.ProductItem products[] = new AnalyticsVM.ProductItem[deliveryVM2.cart_remote.extra.cart.length];
                                    for (int i = 0; i < deliveryVM2.cart_remote.extra.cart.length; i++) {
                                        products[i] = new AnalyticsVM.ProductItem(deliveryVM2.cart_remote.extra.cart[i].short_name, deliveryVM2.cart_remote.extra.cart[i].id, null, i, deliveryVM2.cart_remote.extra.cart[i].price, cityVM.current_country().currency_code, deliveryVM2.cart_remote.extra.cart[i].quantity);
                                    }
                                    // The total and delivery price come from validate_response
                                    // here, not from the remote cart used for the product lines.
                                    app.getAnalyticsVM().purchase(true, country.country_code, deliveryVM2.validate_response.extra.total.price, deliveryVM2.validate_response.data.delivery.delivery_price, country.currency_code, products);
                                }
                                startActivity(new Intent(this, DeliveryConfirmationActivity.class));
                            } else {
                                Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                            }
                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            break;
                        // A type was rejected. The server message, or the unknown-error text, goes
                        // to the message line, and the rejected pick-up point or type is taken out
                        // of the choices.
                        case DELIVERY_TYPES_ERROR_RESPONSE:
                            String message = getString(R.string.error_unknown);
                            if (deliveryVM2.delivery_types_error_response != null) {
                                message = deliveryVM2.delivery_types_error_response.get_delivery_type_message();
                                if (message == null) {
                                    message = getString(R.string.error_unknown);
                                }

                                // The type id and pick-up point are read back from the failed
                                // request. The point is null when the request carried none.
                                int delivery_type_id_from_request = deliveryVM2.delivery_types_error_response.get_delivery_type_id_from_request();
                                Long delivery_pick_up_point_from_request = deliveryVM2.delivery_types_error_response.get_delivery_pick_up_point_from_request();
                                // The rejected office is removed from the pick-up list first.
                                if (delivery_pick_up_point_from_request != null) {
                                    v_PICK_UP_POINT.deleteOffice(delivery_pick_up_point_from_request);
                                }

                                // the delivery type is dropped only when no pick-up point is left for it
                                if (delivery_pick_up_point_from_request == null || v_PICK_UP_POINT.isEmpty()) {
                                    // Removes only the first type view whose id matches the
                                    // rejected one.
                                    for (int i = 0; i < delivery_types_layout.getChildCount(); i++) {
                                        View child = delivery_types_layout.getChildAt(i);
                                        if (child instanceof DeliveryTypeView) {
                                            if (((DeliveryTypeView) child).get_delivery_type_id().id == delivery_type_id_from_request) {
                                                delivery_types_layout.removeView(child);
                                                break;
                                            }
                                        }
                                    }
                                    // Another type is then selected automatically, which posts it
                                    // again. If none is left, the form is reset.
                                    if (delivery_types_layout.getChildCount() > 0) {
                                        delivery_types_layout.getChildAt(0).performClick();
                                    } else {
                                        // With no types left, the no-variants view is shown and
                                        // all per-type data is cleared, the third date-time picker
                                        // included.
                                        delivery_error_no_variants_view.setVisibility(View.VISIBLE);
                                        delivery_types_block.setVisibility(View.GONE);
                                        delivery_types_layout.removeAllViews();

                                        delivery_fields_block.setVisibility(View.GONE);
                                        delivery_fields_layout.removeAllViews();

                                        delivery_payment_block.setVisibility(View.GONE);
                                        delivery_payment_layout.removeAllViews();

                                        v_STORES.setStores(null, null);
                                        v_POSTAMATS.setPostamats(null);
                                        delivery_map_button.setOnClickListener(null);
                                        v_FIELD_INDEX.setHint(R.string.delivery_field_index);
                                        v_DATE_TIME.setDateTimes(null);
                                        v_DATE_TIME_FAST.setDateTimes(null);
                                        v_DATE_TIME_YANDEX.setDateTimes(null);
                                    }
                                }
                            }
                            // The message line is shown whether or not the error response was
                            // present.
                            delivery_validate_message.setText(message);
                            delivery_validate_message.setVisibility(View.VISIBLE);
                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            break;
                        // Order validation failed. Only one category of errors is shown: cart
                        // errors first, then payment errors, then delivery variants. Anything else
                        // uses the unknown-error text.
                        case VALIDATE_ORDER_ERROR_RESPONSE:
                            String errors = getString(R.string.error_unknown);
                            if (deliveryVM2.validate_order_error_response != null && deliveryVM2.validate_order_error_response.has_any_errors()) {
                                if (deliveryVM2.validate_order_error_response.has_cart_errors()) {
                                    errors = deliveryVM2.validate_order_error_response.get_cart_errors();
                                } else if (deliveryVM2.validate_order_error_response.has_payment_errors()) {
                                    errors = deliveryVM2.validate_order_error_response.get_payment_errors();
                                } else if (deliveryVM2.validate_order_error_response.has_delivery_variants()) {
                                    errors = deliveryVM2.validate_order_error_response.get_delivery_variants();
                                }
                            }
                            // The same text goes to a toast and to the message line under the
                            // button.
                            Toast.makeText(this, errors, Toast.LENGTH_LONG).show();
                            Log.e(LOG_TAG, "event: VALIDATE_ORDER_ERROR_RESPONSE");

                            delivery_validate_message.setText(errors);
                            delivery_validate_message.setVisibility(View.VISIBLE);

                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            break;
                        // A failed request leaves the form as it was and only unlocks the screen
                        // with an error toast.
                        case PROCESS_FAILED:
                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                            Log.e(LOG_TAG, "event: PROCESS_FAILED");
                            break;
                        // Unhandled events still unlock the screen, so the progress overlay cannot
                        // stay on after them.
                        default:
                            progress_frame.setVisibility(View.GONE);
                            scroll_view.set_enable_scroll(true);
                            Log.e(LOG_TAG, "другое какое-то событие %) " + event.name());
                            break;
                    }
                });
    }

    /**
     * Suggested amount for an option that has just been checked. It is the total price minus what
     * checked options already hold, capped at the option's balance and floored at zero. For a
     * total of 1000 with 300 already held, the result is 700, or 500 when the balance is 500; with
     * 1200 held, the -200 becomes 0.
     */
    private float calculate_default_payment_value(DeliveryVariantResponse.PaymentType payment_type) {
        float value = 0;
        try {
            // If the total cannot be computed the start value stays 0, which after the subtraction
            // and floor gives 0 whenever the held amounts are non-negative.
            value = deliveryVM2.total_price();
        } catch (DeliveryException ignored) {
        }
        value -= calculate_payment_view_sum();
        // A null balance means no cap.
        if (payment_type != null && payment_type.balance != null) {
            value = Math.min(value, payment_type.balance);
        }
        value = value >= 0 ? value : 0;
        return value;
    }

    /**
     * Checks every card view and unchecks every other Checkable child. It runs when a card is
     * checked and mixing is not allowed.
     */
    private void check_payment_card_only() {
        for (int i = 0; i < delivery_payment_layout.getChildCount(); i++) {
            View view = delivery_payment_layout.getChildAt(i);
            if (view instanceof DeliveryPaymentView && ((DeliveryPaymentView) view).payment_type.is_card()) {
                ((DeliveryPaymentView) view).setChecked(true);
            } else if (view instanceof Checkable) {
                ((Checkable) view).setChecked(false);
            }
        }
    }

    /**
     * Same as check_payment_card_only, but keeps pay-on-delivery views checked instead. It runs
     * when a pay-on-delivery option is checked.
     */
    private void check_payment_pod_only() {
        for (int i = 0; i < delivery_payment_layout.getChildCount(); i++) {
            View view = delivery_payment_layout.getChildAt(i);
            if (view instanceof DeliveryPaymentView && ((DeliveryPaymentView) view).payment_type.is_pod()) {
                ((DeliveryPaymentView) view).setChecked(true);
            } else if (view instanceof Checkable) {
                ((Checkable) view).setChecked(false);
            }
        }
    }

    /**
     * Unchecks only the first card view found, then stops.
     */
    private void uncheck_payment_card_view() {
        for (int i = 0; i < delivery_payment_layout.getChildCount(); i++) {
            View view = delivery_payment_layout.getChildAt(i);
            if (view instanceof DeliveryPaymentView && ((DeliveryPaymentView) view).payment_type.is_card()) {
                ((DeliveryPaymentView) view).setChecked(false);
                return;
            }
        }
    }

    /**
     * Unchecks only the first pay-on-delivery view found, then stops.
     */
    private void uncheck_payment_pod_view() {
        for (int i = 0; i < delivery_payment_layout.getChildCount(); i++) {
            View view = delivery_payment_layout.getChildAt(i);
            if (view instanceof DeliveryPaymentView && ((DeliveryPaymentView) view).payment_type.is_pod()) {
                ((DeliveryPaymentView) view).setChecked(false);
                return;
            }
        }
    }

    /**
     * Adds up the amounts held by checked payment views. A null amount counts as 0, and a view
     * whose get_value throws is logged and skipped.
     */
    private float calculate_payment_view_sum() {
        float sum = 0;
        for (int i = 0; i < delivery_payment_layout.getChildCount(); i++) {
            View view = delivery_payment_layout.getChildAt(i);
            if (view instanceof DeliveryPaymentView && ((DeliveryPaymentView) view).isChecked()) {
                try {
                    Float f = ((DeliveryPaymentView) view).get_value();
                    sum += f != null ? f : 0;
                } catch (DeliveryException e) {
                    Log.e(LOG_TAG, "calculate_payment_view_sum() # " + e.getMessage());
                }
            }
        }

        Log.d(LOG_TAG, "calculate_payment_view_sum() = " + sum);

        return sum;
    }

    /**
     * Rebuilds delivery_fields_layout for the chosen type from the shared field views, sets the
     * agreement text and reports shipping info. Values stay inside the views, so text typed for
     * one type is still there when another type shows the same view.
     */
    private void setDeliveryFields(DeliveryType dt) {

        // need_email is read once from the view model and decides whether most types add the email
        // field.
        City city = search_city_field.getCity();
        boolean need_email = deliveryVM2.need_email();

        // Starting from an empty layout means a field appears only when the branch for this type
        // adds it. All later indexOfChild checks depend on this.
        delivery_fields_layout.removeAllViews();

        // The map button is hidden for every type; the TO_POSTAMAT branch turns it back on.
        delivery_map_button.setVisibility(View.GONE);

        // A missing type hides the block and skips the agreement text and the analytics report.
        if (dt == null || dt.id == null) {
            delivery_fields_block.setVisibility(View.GONE);
            delivery_fields_title.setText("");
        } else {
            delivery_fields_block.setVisibility(View.VISIBLE);
            delivery_fields_title.setText(dt.label);
            // The order of the addView calls is the on-screen order. An id not listed here leaves
            // the block visible with only its title.
            switch (dt.id) {
                case TO_KAZAKHSTAN:
                case TO_UZBEKISTAN:
                case TO_RUSSIA:
                case CDEK:
                case OZON:
                    delivery_fields_layout.addView(v_FIELD_STREET);
                    delivery_fields_layout.addView(v_FIELD_HOME);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    if (need_email) {
                        delivery_fields_layout.addView(v_FIELD_EMAIL);
                    }
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    break;
                case RUSSIA_POST:
                case TO_BELARUS:
                case TO_UKRAINE:
                case RU_FROM_KZ:
                    delivery_fields_layout.addView(v_FIELD_INDEX);
                    delivery_fields_layout.addView(v_FIELD_STREET);
                    delivery_fields_layout.addView(v_FIELD_HOME);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    if (need_email) {
                        delivery_fields_layout.addView(v_FIELD_EMAIL);
                    }
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    break;
                case TO_DOOR:
                    delivery_fields_layout.addView(v_FIELD_STREET);
                    delivery_fields_layout.addView(v_FIELD_HOME);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    if (need_email) {
                        delivery_fields_layout.addView(v_FIELD_EMAIL);
                    }
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    delivery_fields_layout.addView(v_DATE_TIME);
                    break;
                case FAST:
                    delivery_fields_layout.addView(v_CHECK_MOSCOW);
                    delivery_fields_layout.addView(v_FIELD_STREET);
                    delivery_fields_layout.addView(v_FIELD_HOME);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    if (need_email) {
                        delivery_fields_layout.addView(v_FIELD_EMAIL);
                    }
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    delivery_fields_layout.addView(v_DATE_TIME_FAST);
                    break;
                // Both worldwide types always add email and start with the agreement checkbox,
                // followed by index and free-text city name.
                case WORLDWIDE:
                case WORLDWIDE_DHL:
                    delivery_fields_layout.addView(v_CHECK_WWS_AGREEMENT);
                    delivery_fields_layout.addView(v_FIELD_INDEX);
                    delivery_fields_layout.addView(v_FIELD_CITY);
                    delivery_fields_layout.addView(v_FIELD_STREET);
                    delivery_fields_layout.addView(v_FIELD_HOME);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    delivery_fields_layout.addView(v_FIELD_EMAIL);
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    break;
                // Adds email whatever need_email says.
                case MOLDOVA_POST:
                    delivery_fields_layout.addView(v_FIELD_INDEX);
                    delivery_fields_layout.addView(v_FIELD_STREET);
                    delivery_fields_layout.addView(v_FIELD_HOME);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    delivery_fields_layout.addView(v_FIELD_EMAIL);
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    break;
                // A postamat choice replaces the address fields. Only this branch shows the map
                // button.
                case TO_POSTAMAT:
                    delivery_fields_layout.addView(v_POSTAMATS);
                    delivery_map_button.setVisibility(View.VISIBLE);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    if (need_email) {
                        delivery_fields_layout.addView(v_FIELD_EMAIL);
                    }
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    break;
                // A pick-up point choice replaces the address fields. Its office list arrives with
                // the TYPES event.
                case PICK_UP_POINT:
                    delivery_fields_layout.addView(v_PICK_UP_POINT);
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    if (need_email) {
                        delivery_fields_layout.addView(v_FIELD_EMAIL);
                    }
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    break;
                // Without a profile, the contact fields and the privacy checkbox are added. With a
                // profile, phone and email are added only when need_email is true.
                // on_store_changed runs after v_STORES is in the layout, because it posts the
                // store only while that view is a child.
                case TO_OFFICE: {
                    delivery_fields_layout.addView(v_STORES);
                    if (app.getUserVM().profile() == null) {
                        delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                        delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                        delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                        delivery_fields_layout.addView(v_FIELD_PHONE);
                        if (need_email) {
                            delivery_fields_layout.addView(v_FIELD_EMAIL);
                        }
                        delivery_fields_layout.addView(v_CHECK_PRIVATE_POLICY);
                    } else if (need_email) {
                        delivery_fields_layout.addView(v_FIELD_PHONE);
                        delivery_fields_layout.addView(v_FIELD_EMAIL);
                    }
                    on_store_changed();
                    delivery_fields_layout.addView(v_TEMPLATE_BUTTON);
                    delivery_fields_layout.addView(v_FIELD_COMMENT);
                    break;
                }
                // The point field receives the picked city through setCity, whose return value is
                // what gets added. The two variants differ only by the extra date-time picker.
                case YANDEX_EXPRESS:
                    delivery_fields_layout.addView(v_YANDEX.setCity(city));
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    break;
                case YANDEX_1:
                    delivery_fields_layout.addView(v_YANDEX.setCity(city));
                    delivery_fields_layout.addView(v_FIELD_LAST_NAME);
                    delivery_fields_layout.addView(v_FIELD_FIRST_NAME);
                    delivery_fields_layout.addView(v_FIELD_PATRONYMIC);
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    delivery_fields_layout.addView(v_DATE_TIME_YANDEX);
                    break;
                // Only phone and email are collected for this type.
                case NO_DELIVERY:
                    delivery_fields_layout.addView(v_FIELD_PHONE);
                    delivery_fields_layout.addView(v_FIELD_EMAIL);
                    break;
            }

            // is_turkey_city is true only for city id 262789. It selects the alternative agreement
            // text for both worldwide types; every other type gets the default worldwide text.
            boolean is_turkey_city = city != null && city.id == 262789;
            switch (dt.id) {
                case WORLDWIDE:
                    if (is_turkey_city) {
                        v_CHECK_WWS_AGREEMENT.set_html_text(R.string.delivery_checkbox_worldwide_covid19_turkey);
                    } else {
                        v_CHECK_WWS_AGREEMENT.set_html_text(R.string.delivery_checkbox_worldwide_covid19);
                    }
                    break;
                case WORLDWIDE_DHL:
                    if (is_turkey_city) {
                        v_CHECK_WWS_AGREEMENT.set_html_text(R.string.delivery_checkbox_worldwide_dhl_turkey);
                    } else {
                        v_CHECK_WWS_AGREEMENT.set_html_text(R.string.delivery_checkbox_worldwide_dhl);
                    }
                    break;
                default:
                    v_CHECK_WWS_AGREEMENT.set_html_text(R.string.delivery_checkbox_worldwide);
                    break;
            }

            // Reports shipping info with the type label each time a type's fields are built, the
            // automatic first selection included.
            if (deliveryVM2.cart_remote != null) {
                AnalyticsVM.ProductItem products[] = new AnalyticsVM.ProductItem[deliveryVM2.cart_remote.extra.cart.length];
                for (int i = 0; i < deliveryVM2.cart_remote.extra.cart.length; i++) {
                    products[i] = new AnalyticsVM.ProductItem(deliveryVM2.cart_remote.extra.cart[i].short_name, deliveryVM2.cart_remote.extra.cart[i].id, null, i, deliveryVM2.cart_remote.extra.cart[i].price, cityVM.current_country().currency_code, deliveryVM2.cart_remote.extra.cart[i].quantity);
                }
                app.getAnalyticsVM().add_shipping_info(deliveryVM2.cart_remote.extra.total.price, products, dt.label);
            }
        }
    }

    /**
     * Posts the selected store as the type choice, but only while the store view is in the layout.
     * Otherwise it just logs.
     */
    private void on_store_changed() {
        if (delivery_fields_layout.indexOfChild(v_STORES) >= 0) {
            Log.d(LOG_TAG, "on_store_changed()");
            deliveryVM2.type_post(v_STORES.get_value());
        } else {
            Log.e(LOG_TAG, "on_store_changed()");
        }
    }

    /**
     * Posts the chosen pick-up office value, but only while that view is in the layout. Otherwise
     * it just logs.
     */
    private void on_pio_changed() {
        if (delivery_fields_layout.indexOfChild(v_PICK_UP_POINT) >= 0) {
            Log.d(LOG_TAG, "on_pio_changed()");
            deliveryVM2.type_post(v_PICK_UP_POINT.get_value());
        } else {
            Log.e(LOG_TAG, "on_pio_changed()");
        }
    }

    /**
     * Called by every field and payment listener. The actual work is deferred to the debounced
     * subscriber in subscribe_fields.
     */
    private void validate_fields_call() {
        field_subject.onNext(true);
    }

    /**
     * Runs validate_fields_execute at most once per quiet 500 ms. startWith(true) forces an
     * initial pass, and debounce waits until no new signal has arrived for 500 ms. observeOn then
     * moves the work to the UI thread, because the pass reads and changes views.
     */
    @SuppressLint("CheckResult")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void subscribe_fields() {
        Log.d(LOG_TAG, "subscribe_fields() ON RESUME");
        dispose_fields();
        field_observer = field_subject
                .startWith(true)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> {
                    try {
                        validate_fields_execute();
                        // On success the button calls validate_post_execute, and the message line
                        // is cleared and hidden.
                        delivery_validate_button.setOnClickListener(view -> deliveryVM2.validate_post_execute());
                        delivery_validate_message.setText(null);
                        delivery_validate_message.setVisibility(View.GONE);
                    } catch (DeliveryException e) {
                        // On failure the button only repeats the error as a toast, and the message
                        // line keeps showing it. While the last pass failed, the button does not
                        // call validate_post_execute.
                        delivery_validate_button.setOnClickListener(view -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
                        delivery_validate_message.setText(e.getMessage());
                        delivery_validate_message.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Stops validation passes when the activity is destroyed. It is also called at the start of
     * subscribe_fields.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void dispose_fields() {
        if (field_observer != null) {
            field_observer.dispose();
        }
    }

    /**
     * Copies every field currently in the layout into the view model's validate request and clears
     * the ones that are absent. At the first missing required value it throws a DeliveryException
     * carrying the message and the offending view. Fields after the failing one are not written in
     * that pass, so the request is complete only when the method returns normally.
     */
    private void validate_fields_execute() throws DeliveryException {
        DeliveryType type = deliveryVM2.type_chosen();
        City city = search_city_field.getCity();

        // Store and postamat values are copied as they are and never cause an error here.
        if (delivery_fields_layout.indexOfChild(v_STORES) >= 0) {
            deliveryVM2.validate_post_request().set_store_id(v_STORES.get_value());
        } else {
            deliveryVM2.validate_post_request().set_store_id(null);
        }

        if (delivery_fields_layout.indexOfChild(v_POSTAMATS) >= 0) {
            deliveryVM2.validate_post_request().set_postamat(v_POSTAMATS.get_value());
        } else {
            deliveryVM2.validate_post_request().set_postamat(null);
        }

        // A pick-up office is required while its view is shown. Only the office id is sent.
        if (delivery_fields_layout.indexOfChild(v_PICK_UP_POINT) >= 0) {
            DeliveryOffices.OfficeEx office_ext = v_PICK_UP_POINT.get_value();
            if (office_ext == null) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_delivery_office), v_PICK_UP_POINT);
            }
            deliveryVM2.validate_post_request().set_delivery_office(office_ext.office.id);
        } else {
            deliveryVM2.validate_post_request().set_delivery_office(null);
        }

        // A picked point is required while the point field is shown.
        if (delivery_fields_layout.indexOfChild(v_YANDEX) >= 0) {
            MapYandexActivity.YandexPoint yandex_point = v_YANDEX.get_value();
            if (yandex_point == null) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_delivery_yandex), v_YANDEX);
            }
            deliveryVM2.validate_post_request().set_yandex_point(yandex_point);
        } else {
            deliveryVM2.validate_post_request().set_yandex_point(null);
        }

        // The agreement must be ticked. It is sent as true, or as null when the checkbox is
        // absent.
        if (delivery_fields_layout.indexOfChild(v_CHECK_WWS_AGREEMENT) >= 0) {
            if (v_CHECK_WWS_AGREEMENT.get_value() == false) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_checkbox_worldwide), v_CHECK_WWS_AGREEMENT);
            }
            deliveryVM2.validate_post_request().set_check_worldwide_agreement(true);
        } else {
            deliveryVM2.validate_post_request().set_check_worldwide_agreement(null);
        }

        // Text fields count as missing when null or only whitespace, but the untrimmed text is
        // what gets sent.
        if (delivery_fields_layout.indexOfChild(v_FIELD_INDEX) >= 0) {
            String index = v_FIELD_INDEX.get_value();
            if (index == null || index.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_index), v_FIELD_INDEX);
            }
            deliveryVM2.validate_post_request().set_index(index);
        } else {
            deliveryVM2.validate_post_request().set_index(null);
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_CITY) >= 0) {
            String city_name = v_FIELD_CITY.get_value();
            if (city_name == null || city_name.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_city), v_FIELD_CITY);
            }
            deliveryVM2.validate_post_request().set_city_name(city_name);
        } else if (cityVM.current_country() == Country.RU_FROM_KZ) {
            if (city == null) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_city), null);
            }
            deliveryVM2.validate_post_request().set_city_name(city.id + "");
        } else {
            deliveryVM2.validate_post_request().set_city_name(null);
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_STREET) >= 0) {
            String street = v_FIELD_STREET.get_value();
            if (street == null || street.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_street), v_FIELD_STREET);
            }
            deliveryVM2.validate_post_request().set_street(street);
        } else if (delivery_fields_layout.indexOfChild(v_YANDEX) < 0) {
            deliveryVM2.validate_post_request().set_street(null);
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_HOME) >= 0) {
            // Only the house entry is required. The whole map is sent, building and flat included.
            HashMap<String, String> home_values = v_FIELD_HOME.get_value();
            String house = home_values.get("house");
            if (house == null || house.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_home), v_FIELD_HOME);
            }
            deliveryVM2.validate_post_request().set_home(home_values);
        } else if (delivery_fields_layout.indexOfChild(v_YANDEX) < 0) {
            deliveryVM2.validate_post_request().set_home(null);
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_LAST_NAME) >= 0) {
            String last_name = v_FIELD_LAST_NAME.get_value();
            if (last_name == null || last_name.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_last_name), v_FIELD_LAST_NAME);
            }
            deliveryVM2.validate_post_request().set_recipient_surname(last_name);
        } else {
            deliveryVM2.validate_post_request().set_recipient_surname(null);
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_FIRST_NAME) >= 0) {
            String first_name = v_FIELD_FIRST_NAME.get_value();
            if (first_name == null || first_name.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_first_name), v_FIELD_FIRST_NAME);
            }
            deliveryVM2.validate_post_request().set_recipient_name(first_name);
        } else {
            deliveryVM2.validate_post_request().set_recipient_name(null);
        }

        // The patronymic is optional: a blank value becomes null instead of an error.
        if (delivery_fields_layout.indexOfChild(v_FIELD_PATRONYMIC) >= 0) {
            String patronymic = v_FIELD_PATRONYMIC.get_value();
            if (patronymic != null && !patronymic.trim().isEmpty()) {
                deliveryVM2.validate_post_request().set_recipient_name2(patronymic);
            } else {
                deliveryVM2.validate_post_request().set_recipient_name2(null);
            }
        } else {
            deliveryVM2.validate_post_request().set_recipient_name2(null);
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_PHONE) >= 0) {
            String phone = v_FIELD_PHONE.get_value();
            if (phone == null || phone.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_phone), v_FIELD_PHONE);
            }
            deliveryVM2.validate_post_request().set_recipient_phone(phone);
        } else {
            deliveryVM2.validate_post_request().set_recipient_phone(null);
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_EMAIL) >= 0) {
            String email = v_FIELD_EMAIL.get_value();
            if (email == null || email.trim().isEmpty()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_email), v_FIELD_EMAIL);
            }
            deliveryVM2.validate_post_request().set_recipient_email(email);
        } else {
            deliveryVM2.validate_post_request().set_recipient_email(null);
        }

        if (delivery_fields_layout.indexOfChild(v_CHECK_PRIVATE_POLICY) >= 0) {
            if (!v_CHECK_PRIVATE_POLICY.get_value()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_checkbox_personal), v_CHECK_PRIVATE_POLICY);
            }
            deliveryVM2.validate_post_request().set_check_data_processing_agreement(true);
        } else {
            deliveryVM2.validate_post_request().set_check_data_processing_agreement(null);
        }

        // The comment is optional and is sent exactly as the view returns it.
        if (delivery_fields_layout.indexOfChild(v_FIELD_COMMENT) >= 0) {
            deliveryVM2.validate_post_request().set_comment(v_FIELD_COMMENT.get_value());
        } else {
            deliveryVM2.validate_post_request().set_comment(null);
        }

        // For city id 1878 with TO_DOOR, the chosen slot decides whether v_CHECK_MOSCOW is added
        // to or removed from the layout. The next block then requires it whenever it is present,
        // so validation changes the form itself.
        if (delivery_fields_layout.indexOfChild(v_DATE_TIME) >= 0) {
            DateTimeInterval interval_delivery = v_DATE_TIME.get_value();
            if (interval_delivery == null) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_datetime_interval), v_DATE_TIME);
            }
            deliveryVM2.validate_post_request().set_interval_delivery(interval_delivery);
            if (city != null && 1878 == city.id && type != null && type.id == DeliveryType.ID.TO_DOOR) {
                if (v_DATE_TIME.isMskSpecialPeriod()) {
                    if (delivery_fields_layout.indexOfChild(v_CHECK_MOSCOW) < 0) {
                        delivery_fields_layout.addView(v_CHECK_MOSCOW);
                    }
                } else {
                    if (delivery_fields_layout.indexOfChild(v_CHECK_MOSCOW) >= 0) {
                        delivery_fields_layout.removeView(v_CHECK_MOSCOW);
                    }
                }
            }
        } else {
            deliveryVM2.validate_post_request().set_interval_delivery(null);
        }

        // The same checkbox is also required whenever the FAST type put it into the layout.
        if (delivery_fields_layout.indexOfChild(v_CHECK_MOSCOW) >= 0) {
            if (!v_CHECK_MOSCOW.get_value()) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_checkbox_express), v_CHECK_MOSCOW);
            }
            deliveryVM2.validate_post_request().set_check_inside_mrr_agreement(true);
        } else {
            deliveryVM2.validate_post_request().set_check_inside_mrr_agreement(null);
        }

        if (delivery_fields_layout.indexOfChild(v_DATE_TIME_FAST) >= 0) {
            DateTimeInterval interval_fast_delivery = v_DATE_TIME_FAST.get_value();
            if (interval_fast_delivery == null) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_datetime_interval), v_DATE_TIME_FAST);
            }
            deliveryVM2.validate_post_request().set_interval_fast_delivery(interval_fast_delivery);
        } else {
            deliveryVM2.validate_post_request().set_interval_fast_delivery(null);
        }

        if (delivery_fields_layout.indexOfChild(v_DATE_TIME_YANDEX) >= 0) {
            DateTimeInterval interval_yandex_delivery = v_DATE_TIME_YANDEX.get_value();
            if (interval_yandex_delivery == null) {
                throw new DeliveryException(getString(R.string.delivery_fields_error_datetime_interval), v_DATE_TIME_YANDEX);
            }
            deliveryVM2.validate_post_request().set_interval_yandex_delivery(interval_yandex_delivery);
        } else {
            deliveryVM2.validate_post_request().set_interval_yandex_delivery(null);
        }

        // Payments are rebuilt from scratch on each pass. An empty payment block fails at once.
        deliveryVM2.validate_post_request().set_payment_clear();
        if (delivery_payment_layout.getChildCount() == 0) {
            throw new DeliveryException(getString(R.string.delivery_payment_error_empty), delivery_payment_block);
        }
        // Unlike the summary in the VARIANTS event, these price getters are not caught. A
        // DeliveryException from them ends the pass with its own message.
        float shipping_price = deliveryVM2.shipping_price();
        float fiscal_item_min_price = deliveryVM2.min_fiscal_price();
        DeliveryPaymentView payment_card_view = null;
        float payment_card_sum = 0;
        float payment_reward_sum = 0;
        int no_payment_sum = 0;
        // For each payment view, the amount is sent only when the view is checked and holds at
        // least 0.01, otherwise null. Card and reward amounts are remembered for the warning
        // logic, and no_payment_sum counts the options that actually pay.
        for (int i = 0; i < delivery_payment_layout.getChildCount(); i++) {
            View view = delivery_payment_layout.getChildAt(i);
            if (view instanceof DeliveryPaymentView) {
                DeliveryPaymentView payment_view = (DeliveryPaymentView) view;
                String name = payment_view.payment_type.name;
                boolean isChecked = payment_view.isChecked();
                Float sum = 0F;
                try {
                    // A get_value error leaves sum at 0, so that option is treated as not paying.
                    sum = ((DeliveryPaymentView) view).get_value();
                } catch (DeliveryException ignored) {
                }

                deliveryVM2.validate_post_request().set_payment(name, isChecked && sum != null && sum >= 0.01f ? sum : null);

                if (payment_view.payment_type.is_card()) {
                    // payment_card_view ends up as the last card view in the layout.
                    // payment_card_sum keeps the last card amount that qualified.
                    payment_card_sum = isChecked && sum != null && sum >= 0.01f ? sum : payment_card_sum;
                    payment_card_view = payment_view;
                }

                if (payment_view.payment_type.is_pod()) {
                    // Nothing to DO
                }

                if (payment_view.payment_type.is_reward()) {
                    payment_reward_sum = isChecked && sum != null && sum >= 0.01f ? sum : payment_reward_sum;
                }

                if (payment_view.payment_type.is_present()) {
                    // Nothing to DO
                }

                if (isChecked && (sum != null && sum >= 0.01f)) {
                    no_payment_sum += 1;
                }

                // The agreement and cardholder extras are sent only for the checked view that
                // carries them.
                if (isChecked && view instanceof DeliveryPaymentPODView) {
                    deliveryVM2.validate_post_request().set_pod_agreement(((DeliveryPaymentPODView) view).check_pod_agreement());
                }

                if (isChecked && view instanceof DeliveryPaymentCardView) {
                    deliveryVM2.validate_post_request().set_pod_cardholder(((DeliveryPaymentCardView) view).get_cardholder());
                }
            }
        }

        // At least one checked option must hold 0.01 or more.
        if (no_payment_sum == 0) {
            throw new DeliveryException(getString(R.string.delivery_payment_error_sum), delivery_payment_block);
        }

        // No warning when the card is the only paying option. Otherwise, with a positive minimum
        // fiscal price, paying by card or reward shows the minimum plus shipping, so 10 + 300
        // gives 310. Failing that, a positive shipping price alone is shown. Both warning cases
        // also check the card view.
        if (payment_card_view != null) {
            if (no_payment_sum == 1 && payment_card_view.isChecked() && payment_card_sum > 0) {
                payment_card_view.set_warning(null);
            } else {
                if (fiscal_item_min_price > 0 && (payment_card_sum > 0 || payment_reward_sum > 0)) {
                    payment_card_view.set_warning(String.format(min_card_payment_warning1, StringUtils.formatDecimal(fiscal_item_min_price + shipping_price, currency_sign)));
                    payment_card_view.setChecked(true);
                } else if (fiscal_item_min_price > 0 && shipping_price > 0) {
                    payment_card_view.set_warning(String.format(min_card_payment_warning1, StringUtils.formatDecimal(shipping_price, currency_sign)));
                    payment_card_view.setChecked(true);
                } else {
                    payment_card_view.set_warning(null);
                }
            }
        }

        // The summed payments must equal the total exactly. The error names the difference: paying
        // 1400 on a total of 1500 reports 100 short, and paying 1600 reports 100 over.
        float payment_sum = deliveryVM2.validate_post_request().get_payment_sum();
        float order_sum = deliveryVM2.total_price();
        if (payment_sum > order_sum) {
            Log.e(LOG_TAG, "(1) payment_sum - order_sum = " + payment_sum + " - " + order_sum + " = " + (payment_sum - order_sum));
            Log.e(LOG_TAG, deliveryVM2.cart_price() + " - " + deliveryVM2.discount_price() + " + " + deliveryVM2.shipping_price());
            throw new DeliveryException(String.format(Locale.getDefault(), getString(R.string.delivery_payment_error_sum_more), StringUtils.formatDecimal(payment_sum - order_sum, currency_sign)), delivery_payment_block);
        }
        if (order_sum > payment_sum) {
            Log.e(LOG_TAG, "(2) payment_sum - order_sum = " + payment_sum + " - " + order_sum + " = " + (payment_sum - order_sum));
            Log.e(LOG_TAG, deliveryVM2.cart_price() + " - " + deliveryVM2.discount_price() + " + " + deliveryVM2.shipping_price());
            throw new DeliveryException(String.format(Locale.getDefault(), getString(R.string.delivery_payment_error_sum_less), StringUtils.formatDecimal(order_sum - payment_sum, currency_sign)), delivery_payment_block);
        }
    }

    /**
     * Builds a TemplateForm from the fields currently in the layout and posts it. Without a picked
     * city or a chosen type it only logs and returns, so the user sees no message. Nothing is
     * validated here, and email, payment and date-time values are not part of the form.
     */
    private void save_template() throws DeliveryException {
        TemplateForm form = new TemplateForm();

        City city = search_city_field.getCity();
        if (city != null) {
            form.city = city.id;
        } else {
            Log.e(LOG_TAG, "город не выбран!");
            return;
        }

        DeliveryType type = deliveryVM2.type_chosen();
        if (type != null && type.id != null) {
            form.delivery_type = type.id.id;
        } else {
            Log.e(LOG_TAG, "тип доставки не выбран!");
            return;
        }

        // Each form field is filled only when its view is in the layout; the others stay at the
        // form's defaults.
        if (delivery_fields_layout.indexOfChild(v_STORES) >= 0) {
            form.store = v_STORES.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_POSTAMATS) >= 0) {
            form.postamat = v_POSTAMATS.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_INDEX) >= 0) {
            form.index = v_FIELD_INDEX.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_CITY) >= 0) {
            form.city_name = v_FIELD_CITY.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_STREET) >= 0) {
            form.street = v_FIELD_STREET.get_value();
        }

        // get_value is called three times here, reading house, building and flat from the map.
        if (delivery_fields_layout.indexOfChild(v_FIELD_HOME) >= 0) {
            form.house = v_FIELD_HOME.get_value().get("house");
            form.building = v_FIELD_HOME.get_value().get("building");
            form.room = v_FIELD_HOME.get_value().get("flat");
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_LAST_NAME) >= 0) {
            form.recipient_surname = v_FIELD_LAST_NAME.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_FIRST_NAME) >= 0) {
            form.recipient_name = v_FIELD_FIRST_NAME.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_PATRONYMIC) >= 0) {
            form.recipient_name2 = v_FIELD_PATRONYMIC.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_PHONE) >= 0) {
            form.recipient_phone = v_FIELD_PHONE.get_value();
        }

        if (delivery_fields_layout.indexOfChild(v_FIELD_COMMENT) >= 0) {
            form.comment = v_FIELD_COMMENT.get_value();
        }

        // Progress and the result are reported through the events handled in
        // subscribe_template_save.
        templatesVM.post_template(form);
    }

    /**
     * Disables the save button while a template is being added, and re-enables it with a toast on
     * success or error; other template events are ignored. It subscribes on ON_START and disposes
     * first, so a second ON_START replaces the subscription rather than adding another.
     */
    @SuppressLint("CheckResult")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void subscribe_template_save() {
        dispose_template_save();
        template_observer = templatesVM.observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> {
                    // Events arrive as pairs whose first element is the event.
                    switch ((TemplatesVM2.Event) p.first) {
                        case PROGRESS_ADD:
                            v_TEMPLATE_BUTTON.setEnabled(false);
                            break;
                        case RESULT_ADD:
                            Toast.makeText(this, R.string.delivery_templates_saved, Toast.LENGTH_LONG).show();
                            v_TEMPLATE_BUTTON.setEnabled(true);
                            break;
                        case ERROR_ADD:
                            Toast.makeText(this, R.string.delivery_templates_saved_error, Toast.LENGTH_LONG).show();
                            v_TEMPLATE_BUTTON.setEnabled(true);
                            break;
                        default:
                            break;
                    }
                });
    }

    /**
     * Ends the template subscription when the activity is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void dispose_template_save() {
        if (template_observer != null) {
            template_observer.dispose();
        }
    }

    /**
     * Applies a saved template. It first clicks the matching type view, which rebuilds the field
     * list and posts the type, then writes the values into the shared field views. Values are set
     * even on views the type does not show, since those views are reused. A null template does
     * nothing.
     */
    private void set_template(Template template) {
        if (template != null) {
            for (int i = 0; i < delivery_types_layout.getChildCount(); i++) {
                // The cast relies on the type list holding only DeliveryTypeView children, as the
                // CITY event builds it.
                DeliveryTypeView dtv = (DeliveryTypeView) delivery_types_layout.getChildAt(i);
                if (dtv.get_delivery_type_id().id == template.data.delivery_type) {
                    dtv.performClick();
                    break;
                }
            }

            v_STORES.set_value(template.data.store);
            v_POSTAMATS.set_value(template.data.postamat);
            v_FIELD_INDEX.set_value(template.data.index);
            v_FIELD_CITY.set_value(template.data.city_name);
            v_FIELD_STREET.set_value(template.data.street);
            // Uses the same house, building and flat keys that validate_fields_execute and
            // save_template read.
            v_FIELD_HOME.set_value(new HashMap<String, String>() {{
                put("house", template.data.house);
                put("building", template.data.building);
                put("flat", template.data.room);
            }});
            v_FIELD_LAST_NAME.set_value(template.data.recipient_surname);
            v_FIELD_FIRST_NAME.set_value(template.data.recipient_name);
            v_FIELD_PATRONYMIC.set_value(template.data.recipient_name2);
            v_FIELD_PHONE.set_value(template.data.recipient_phone);
        }
    }

    /**
     * Ends the view model subscription. It is also called at the start of subscribe_vm.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void dispose_vm() {
        if (vm_observer != null) {
            vm_observer.dispose();
        }
    }

    /**
     * Applies points picked outside this screen. A postamat is applied only while the postamat
     * view is in the layout, a pick-up office is applied whether or not its view is shown, and map
     * points go straight into the point field.
     */
    @SuppressLint("CheckResult")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void subscribe_map() {
        dispose_map();

        map_observer = deliveryVM2.map_subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    if (o instanceof CityPostResponse.Postamat && delivery_fields_layout.indexOfChild(v_POSTAMATS) >= 0) {
                        v_POSTAMATS.chosePostamat((CityPostResponse.Postamat) o);
                    } else if (o instanceof DeliveryOffices.OfficeEx) {
                        v_PICK_UP_POINT.set_value((DeliveryOffices.OfficeEx) o);
                    }
                });

        map_yandex_observer = deliveryVM2.map_yandex_subject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(yandex_point -> v_YANDEX.set_value(yandex_point));
    }

    /**
     * Disposes both map subscriptions when the activity is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void dispose_map() {
        if (map_observer != null) {
            map_observer.dispose();
        }
        if (map_yandex_observer != null) {
            map_yandex_observer.dispose();
        }
    }

    /**
     * When the city suggestion list is showing, back only closes it. Otherwise back behaves as
     * usual and leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (search_city_field != null && search_city_field.is_list_showing()) {
            search_city_field.hide_list();
        } else {
            super.onBackPressed();
        }
    }

}
