/*
 * Shows an order that the shared delivery view model has already validated and lets the user
 * submit it. onCreate reads validate_response from DeliveryVM2 and closes at once if it is
 * missing. Otherwise it fills the cart list through the inner Adapter, adds the detail rows, and
 * computes the totals, payment text and message. Checkout calls create_post(true) only when the
 * public offer box is checked. The view model's CREATE event then either opens the local order
 * result or the payment redirect, and both paths finish this screen; onDestroy disposes the event
 * subscription.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.CartItem;
import com.galrotia.nlstore.module.delivery2.DeliveryType;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;
import com.galrotia.nlstore.module.delivery2.Order;
import com.galrotia.nlstore.module.delivery2.ValidateOrderResponse;
import com.galrotia.nlstore.network.NLUrls;
import com.galrotia.nlstore.ui.view.TitleValueView;
import com.galrotia.nlstore.utils.ImageUtils;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.TextViewLinkHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

/**
 * Builds all of its content once in onCreate from a single ValidateOrderResponse snapshot, so
 * later changes to deliveryVM.validate_response are not reflected on screen.
 */
public class DeliveryConfirmationActivity extends AppCompatActivity
{


    // TAG
    private static final String LOG_TAG = "DELIV_CONFIRM_A";


    // VAR
    private NLApp app;

    /**
     * Country and currency are resolved before the null check on validate_response, so the city
     * view model must have a current country even when the screen closes immediately.
     */
    private Country country;
    /**
     * Currency sign from the current country's resource, passed as the suffix to
     * StringUtils.formatDecimal for every money value, including those in the cart rows.
     */
    private String currency;

    private View back_button;
    private RecyclerView cart_items_list;
    private ViewGroup details_list;

    private TitleValueView total_value;
    private TitleValueView discount_value;
    private TitleValueView total_pv_value;

    private TitleValueView delivery_value;
    private TitleValueView delivery_shelf_life;
    private TitleValueView payment_type_value;
    private TitleValueView general_value;

    private TextView check_order_message;
    private CompoundButton public_offer_check;
    private TextView public_offer_link;

    private View checkout_order_button;

    private View progress_frame;

    private DeliveryVM2 deliveryVM;

    /**
     * Subscription to deliveryVM events; it stays null if onCreate returns early, which is why
     * onDestroy checks it before disposing.
     */
    private Disposable delivery_observer;



    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_confirmation);

        // INIT VAR
        app = (NLApp) getApplication();
        app.getAnalyticsVM().screen_view(this, R.string.ga_check_order_screen);

        deliveryVM = app.getDeliveryVM2();
        ValidateOrderResponse validate_response = deliveryVM.validate_response;
        country = app.getCityVM().current_country();
        currency = getString(country.currency_sign_res);

        // Without a validated order there is nothing to show, so the activity finishes, and the
        // return keeps the remaining code from dereferencing the null response.
        if ( validate_response == null )
        {
            finish();
            return;
        }

        // FIND VIEWS
        back_button = findViewById(R.id.back_button);
        cart_items_list = findViewById(R.id.cart_items_list);
        details_list = findViewById(R.id.details_list);
        total_value = findViewById(R.id.total_value);
        discount_value = findViewById(R.id.discount_value);
        total_pv_value = findViewById(R.id.total_pv_value);
        delivery_value = findViewById(R.id.delivery_value);
        delivery_shelf_life = findViewById(R.id.delivery_shelf_life);
        payment_type_value = findViewById(R.id.payment_type_value);
        general_value = findViewById(R.id.general_value);
        check_order_message = findViewById(R.id.check_order_message);
        public_offer_check = findViewById(R.id.public_offer_check);
        public_offer_link = findViewById(R.id.public_offer_link);
        checkout_order_button = findViewById(R.id.checkout_order_button);

        // SET LISTENERS
        back_button.setOnClickListener( v -> onBackPressed());

        // INIT VIEW
        progress_frame = findViewById(R.id.progress_frame);

        // CART ITEMS LIST
        LinearLayoutManager layoutManager = new LinearLayoutManager(this)
        {
            // Auto-measure lets the layout manager size the RecyclerView to all of its cart rows;
            // together with disabled nested scrolling, the list moves with its container instead
            // of scrolling on its own.
            @Override
            public boolean isAutoMeasureEnabled()
            {
                return true;
            }
        };
        cart_items_list.setLayoutManager(layoutManager);
        cart_items_list.setNestedScrollingEnabled( false );
        Adapter adapter = new Adapter(validate_response.extra.cart);
        cart_items_list.setAdapter(adapter);

        // DETAILS LIST
        TitleValueView delivery_type_view = new TitleValueView(this, getString(R.string.delivery_confirmation_delivery_type_title), validate_response.data.delivery.delivery_type.label);
        details_list.addView(delivery_type_view);
        TitleValueView address_view = new TitleValueView(this, getString(R.string.delivery_confirmation_address_title), validate_response.data.delivery.delivery_address);
        details_list.addView(address_view);
        if ( validate_response.data.delivery.recipient != null )
        {
            TitleValueView name_view = new TitleValueView(this, getString(R.string.delivery_confirmation_name_title), validate_response.data.delivery.recipient);
            details_list.addView(name_view);
        }
        if ( validate_response.data.delivery.phone != null && !validate_response.data.delivery.phone.isEmpty() )
        {
            TitleValueView phone_view = new TitleValueView(this, getString(R.string.delivery_confirmation_phone_title), validate_response.data.delivery.phone);
            details_list.addView(phone_view);
        }
        if ( validate_response.data.delivery.delivery_date != null && !validate_response.data.delivery.delivery_date.isEmpty() )
        {
            TitleValueView datetime_view = new TitleValueView(this, getString(R.string.delivery_confirmation_datetime_title), validate_response.data.delivery.delivery_date);
            details_list.addView(datetime_view);
        }

        // TOTAL
        total_value.setValue(StringUtils.formatDecimal(validate_response.extra.total.price, currency));

        // discount stays 0 unless total_dicount is non-null and above 0; a null, zero or negative
        // value hides the row and subtracts nothing from the general sum below. For example, a
        // total_dicount of 150 shows the row as -150 with the currency sign.
        float discount = 0;
        if ( validate_response.extra.discount.total_dicount != null && validate_response.extra.discount.total_dicount > discount )
        {
            discount = validate_response.extra.discount.total_dicount;
            discount_value.setValue(StringUtils.formatDecimal(-discount, currency));
            discount_value.setVisibility(View.VISIBLE);
        }
        else
        {
            discount_value.setVisibility(View.GONE);
        }

        total_pv_value.setValue(StringUtils.formatDecimal(validate_response.extra.total.pv, "PV"));

        // DELIVERY
        delivery_value.setValue(StringUtils.formatDecimal(validate_response.data.delivery.delivery_price, currency));
        // The shelf-life row applies only to the TO_OFFICE delivery type and is hidden for every
        // other type.
        delivery_shelf_life.setVisibility( validate_response.data.delivery.delivery_type.id == DeliveryType.ID.TO_OFFICE ? View.VISIBLE : View.GONE );

        // A single payment shows only its label without an amount. Several payments show "label
        // amount" each, joined by a comma and a newline; the separator is added only once the
        // builder is non-empty, so none comes first. An empty payments array leaves the text
        // empty.
        StringBuilder payment_labels = new StringBuilder();
        if ( validate_response.data.order.payments.length == 1 )
            payment_labels.append(validate_response.data.order.payments[0].label);
        else
        {
            for ( Order.Payment p : validate_response.data.order.payments )
            {
                if ( !payment_labels.toString().isEmpty() )
                    payment_labels.append(",\n");
                payment_labels.append(p.label);
                payment_labels.append(' ');
                payment_labels.append(StringUtils.formatDecimal(p.price, currency));
            }
        }
        payment_type_value.setValue(payment_labels.toString());

        // GENERAL
        float general = validate_response.extra.total.price - discount + validate_response.data.delivery.delivery_price;
        general_value.setValue(StringUtils.formatDecimal(general, currency));
        // The highlight is applied straight to the row's inner value_view, because TitleValueView
        // is used here only through setValue.
        general_value.value_view.setTextColor(getResources().getColor(R.color.orange));
        general_value.value_view.setTypeface(null, Typeface.BOLD);

        // MESSAGE
        String message = validate_response.getMessage();
        // A null or empty message clears the text and hides the view, so no blank gap remains.
        if ( message == null || message.isEmpty() )
        {
            check_order_message.setText(null);
            check_order_message.setVisibility( View.GONE );
        }
        else
        {
            check_order_message.setText(message);
            check_order_message.setVisibility( View.VISIBLE );
        }

        // LINK
        public_offer_link.setMovementMethod(new TextViewLinkHandler()
        {
            @Override
            public void onLinkClick( URLSpan link )
            {
                startActivity(new Intent(DeliveryConfirmationActivity.this, PublicOfferActivity.class));
            }
        });

        // VM OBSERVER
        delivery_observer = deliveryVM.observable().observeOn(AndroidSchedulers.mainThread()).subscribe(event ->
        {
            switch ( event )
            {
                case PROCESS_STARTED:
                    progress_frame.setVisibility( View.VISIBLE );
                    break;

                // On CREATE, a response missing data or order is only logged and the screen stays
                // open. A local order goes to the in-app result screen, and any other order goes
                // to its redirect URL.
                case CREATE:
                    if ( deliveryVM.create_response == null || deliveryVM.create_response.data == null || deliveryVM.create_response.data.order == null )
                    {
                        Log.e(LOG_TAG,"ПРОИЗОШЛА ОШИБКА ПРИ ПОДТВЕРЖДЕНИИ ЗАКАЗА");
                    }
                    else if ( deliveryVM.create_response.data.local )
                    {
                        // The cart is cleared before the result screen opens. The order id is
                        // turned into a string, and the flag tells OrderResultActivity whether the
                        // delivery goes to an office.
                        deliveryVM.cart_clear();
                        OrderResultActivity.start(this, ""+deliveryVM.create_response.data.order.id, deliveryVM.create_response.data.delivery.delivery_type.id == DeliveryType.ID.TO_OFFICE);
                        finish();
                    }
                    else
                    {
                        // Any exception from parsing or launching the Custom Tab is caught and
                        // reported with a toast. finish() runs either way, so the user never
                        // returns to this confirmation. The cart is not cleared on this path.
                        try
                        {
                            Uri uri = Uri.parse(deliveryVM.create_response.data.redirect_url);
                            new CustomTabsIntent.Builder().build().launchUrl(this, uri);
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                            Log.d(LOG_TAG, "custom_tab_exception: " + e.getMessage());
                            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }

                        finish();
                    }
                    break;

                // A failed request hides the progress overlay and shows a generic error, leaving
                // the form in place for another attempt.
                case PROCESS_FAILED:
                    progress_frame.setVisibility( View.GONE );
                    Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                    break;

                // Every other event hides the progress overlay.
                default:
                    progress_frame.setVisibility( View.GONE );
                    break;
            }
        });


        // An unchecked offer box shows a fixed notice and sends nothing. Otherwise
        // create_post(true) starts the request, and the outcome arrives through the observer
        // above.
        checkout_order_button.setOnClickListener( v ->
        {

            if ( !public_offer_check.isChecked() )
            {
                Toast.makeText( DeliveryConfirmationActivity.this, "Необходимо принять публичную оферту", Toast.LENGTH_LONG ).show();
            }
            else
            {
                deliveryVM.create_post( true );
            }
        });

    }



    /**
     * Disposing before super.onDestroy stops view model events from reaching this screen's views
     * after it is gone.
     */
    @Override
    protected void onDestroy()
    {
        if ( delivery_observer != null )
            delivery_observer.dispose();
        super.onDestroy();
    }



    /**
     * Binds the fixed cart array from the validate response; getItemCount reads its length, so the
     * array must be non-null.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ProductHolder>
    {



        private final CartItem[] cart;



        Adapter( CartItem[] cart )
        {
            this.cart = cart;
        }



        @NonNull
        @Override
        public ProductHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_conformation_list, parent, false );
            return new ProductHolder(view);
        }


        @Override
        public void onBindViewHolder( @NonNull ProductHolder holder, int position )
        {
            holder.init( position );
        }


        @Override
        public int getItemCount()
        {
            return cart.length;
        }



        /**
         * Holds the views of one cart row, found once in the constructor and rebound by init on
         * each reuse.
         */
        class ProductHolder extends RecyclerView.ViewHolder
        {

            private View product_card_layout;
            private ImageView product_card_img;
            private View product_card_gift;
            private TextView product_card_label;
            private TextView product_card_name;
            private TextView product_card_price;
            private TextView product_card_discount;
            private TextView product_card_pv;
            private TextView product_card_amount;


            ProductHolder( @NonNull View itemView )
            {
                super(itemView);
                product_card_layout = itemView.findViewById( R.id.product_card_layout);
                product_card_img = itemView.findViewById( R.id.product_card_img);
                product_card_gift = itemView.findViewById( R.id.product_card_gift);
                product_card_label = itemView.findViewById( R.id.product_card_label);
                product_card_name = itemView.findViewById( R.id.product_card_name);
                product_card_price = itemView.findViewById( R.id.product_card_price);
                product_card_discount = itemView.findViewById( R.id.product_card_discount);
                product_card_pv = itemView.findViewById( R.id.product_card_pv);
                product_card_amount = itemView.findViewById( R.id.product_card_amount);
            }


            /**
             * Every view is first reset to the default white theme and empty text, because holders
             * are recycled. Without the reset, a grey theme or text from an earlier item would
             * remain.
             */
            void init(int position)
            {
                final CartItem item = cart[position];

                product_card_layout.setBackground(getResources().getDrawable(R.drawable.background_rounded_white_solid));
                product_card_name.setTextColor(getResources().getColor(R.color.black));
                product_card_pv.setTextColor(getResources().getColor(R.color.grey));
                product_card_discount.setTextColor(getResources().getColor(R.color.orange));

                product_card_label.setText("");
                product_card_label.setBackgroundColor(Color.TRANSPARENT);
                product_card_gift.setVisibility( View.GONE );
                product_card_name.setText("");
                product_card_price.setText("");
                product_card_pv.setText("");
                product_card_amount.setText("");
                product_card_discount.setVisibility( View.GONE);

                // getValidUrl can return null, and then no image request is made. With a URL,
                // Picasso loads the thumbnail and, on success, switches the row to the grey theme
                // when ImageUtils.isGreyThemeItem reports it for the loaded image.
                String img_url = NLUrls.getValidUrl(DeliveryConfirmationActivity.this, item.main_image_thumb_300);
                if ( img_url != null )
                {
                    Picasso.get()
                        .load(img_url)
                        .placeholder(R.drawable.ic_placeholder)
                        .fit()
                        .centerInside()
                        .into(product_card_img, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                if ( ImageUtils.isGreyThemeItem(product_card_img) )
                                {
                                    product_card_layout.setBackground(getResources().getDrawable(R.drawable.background_rounded_grey9_solid));
                                    product_card_pv.setTextColor(getResources().getColor(R.color.grey8));
                                    product_card_discount.setTextColor(getResources().getColor(R.color.orange_light));
                                }
                            }
                            @Override
                            public void onError( Exception e )
                            {

                            }
                        });
                }

                // Label and gift badges are hidden for every item on this screen.
                product_card_label.setVisibility(View.GONE);
                product_card_gift.setVisibility(View.GONE);

                product_card_name.setText(item.present_name);
                product_card_price.setText(StringUtils.formatDecimal(item.price, currency));
                product_card_pv.setText(StringUtils.formatDecimal(item.pv, "PV"));
                // Quantity is inserted into the amount string resource using the device's default
                // locale.
                product_card_amount.setText(String.format(Locale.getDefault(), getString(R.string.delivery_confirmation_amount), item.quantity));

            }

        }


    }


}
