/*
 * An abstract row for picking a delivery option, built either from a delivery type or from a
 * pickup store whose type is fixed to TO_OFFICE. Both public constructors go through the private
 * one, which inflates the shared layout. They then set the radio label and show a red or orange
 * stock warning taken from the availability object. Clicking the row calls the subclass's
 * do_on_select, but only while the row is enabled. The owner then calls setSelected to check the
 * row, and may call setVariants to list sub-options, of which the first is clicked automatically;
 * deselecting clears the variants and their listener.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.CartResponse;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryType;
import com.galrotia.nlstore.module.delivery2.DeliveryTypesResponse;
import com.galrotia.nlstore.ui.activity.CartActivity;
import com.galrotia.nlstore.utils.ViewUtils;

public abstract class DeliveryTypeView extends FrameLayout {

	private static final String LOG_TAG = "DELIVERY_TYPE_VIEW";

    private ViewGroup layout_view;
    private RadioButton radio_button;
    private TextView info_text_view;
    private ViewGroup variants_layout;
    private View unavailable_button;

    /**
     * The chosen delivery type; rows built from a store always hold TO_OFFICE.
     */
    private DeliveryType.ID delivery_type_id;
    /**
     * Null for rows built from a delivery type; holds the store id for pickup-store rows.
     */
    private String store_id;
    /**
     * Handed to CartActivity by unavailable_button_listener; when null, no stock warning is set
     * up.
     */
    private CartResponse.Availability availability;
    /**
     * Set by each setVariants call and reset to null on deselection, so variant clicks report only
     * to the latest listener.
     */
    private OnVariantSelectedListener onVariantSelectedListener;

    /**
     * Receives null attributes from the public constructors; it caches the child views that every
     * later step uses, so it has to run first.
     */
    private DeliveryTypeView(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater.from(context).inflate(R.layout.view_delivery2_type, this);

        layout_view = findViewById(R.id.layout_view);
        radio_button = findViewById(R.id.radio_button);
        info_text_view = findViewById(R.id.info_text_view);
        variants_layout = findViewById(R.id.variants_layout);
        unavailable_button = findViewById(R.id.unavailable_button);
    }

    public DeliveryTypeView(Context context, DeliveryType delivery_type_ext, CartResponse.Availability availability) {
        this(context, (AttributeSet) null);

        this.delivery_type_id = delivery_type_ext.id;
        this.store_id = null;
        this.availability = availability;

        radio_button.setText(delivery_type_ext.label);

        // An inactive type shows its verbose explanation in grey instead of stock warnings. It is
        // disabled, and the click handler below checks isEnabled, so it can never be selected.
        if(!delivery_type_ext.active) {
            setEnabled(false);
            radio_button.setEnabled(false);

            info_text_view.setText(delivery_type_ext.verbose);
            info_text_view.setTextColor(getResources().getColor(R.color.grey));
            info_text_view.setVisibility(VISIBLE);
        } else if(availability != null && delivery_type_ext.id.id != DeliveryType.ID.TO_OFFICE.id) {
            // Unavailable products take precedence over on-transfer ones, so at most one message
            // shows. Attaching the listener is also what lets setSelected reveal the button later,
            // since it tests hasOnClickListeners.
            if(availability.hasUnavailable()) {
                info_text_view.setText(getResources().getString(R.string.unavailable_products_label));
                info_text_view.setTextColor(getResources().getColor(R.color.red));
                info_text_view.setVisibility(VISIBLE);
                unavailable_button.setOnClickListener(unavailable_button_listener);
            } else if(availability.hasOnTransfer()) {
                info_text_view.setText(getResources().getString(R.string.on_transfer_products_label));
                info_text_view.setTextColor(getResources().getColor(R.color.orange_dark));
                info_text_view.setVisibility(VISIBLE);
                unavailable_button.setOnClickListener(unavailable_button_listener);
            }
        }

        // Clicks on a disabled row are dropped, so do_on_select never receives an inactive type.
        setOnClickListener(v -> {
            if(isEnabled())
                do_on_select(DeliveryTypeView.this);
        });
    }

    /**
     * Builds a pickup-store row: the radio shows the store address, and the availability check
     * runs with no TO_OFFICE exclusion.
     */
    public DeliveryTypeView(Context context, CityPostResponse.Store store, CartResponse.Availability availability) {
        this(context, (AttributeSet) null);

        this.delivery_type_id = DeliveryType.ID.TO_OFFICE;
        this.store_id = store.id;
        this.availability = availability;

        String address = store.address;
        radio_button.setText(address);

        if(availability != null) {
            if(availability.hasUnavailable()) {
                info_text_view.setText(getResources().getString(R.string.unavailable_products_label));
                info_text_view.setTextColor(getResources().getColor(R.color.red));
                info_text_view.setVisibility(VISIBLE);
                unavailable_button.setOnClickListener(unavailable_button_listener);
            } else if(availability.hasOnTransfer()) {
                info_text_view.setText(getResources().getString(R.string.on_transfer_products_label));
                info_text_view.setTextColor(getResources().getColor(R.color.orange_dark));
                info_text_view.setVisibility(VISIBLE);
                unavailable_button.setOnClickListener(unavailable_button_listener);
            }
        }

        // Stores with a valid certificate get an icon placed right after the radio button
        // (indexOfChild + 1 within layout_view). The toast is created once and shown again on
        // every tap.
        if(store.is_valid_certificate) {
            View cert_image = LayoutInflater.from(context).inflate(R.layout.view_delivery2_cert5, layout_view, false);
            layout_view.addView(cert_image, layout_view.indexOfChild(radio_button) + 1);

            final Toast toast = Toast.makeText(context, R.string.delivery_cert5_popup, Toast.LENGTH_LONG);
            cert_image.setOnClickListener(v -> toast.show());
        }

        setOnClickListener(v -> {
            if(isEnabled())
                do_on_select(DeliveryTypeView.this);
        });
    }

    /**
     * Mirrors selection onto the radio and shows unavailable_button only while selected and only
     * if a constructor attached its listener. Deselecting also wipes the variant radios and their
     * listener, so stale sub-options don't linger under an unchecked row.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        radio_button.setChecked(selected);
        radio_button.setSelected(selected);
        unavailable_button.setVisibility(selected && unavailable_button.hasOnClickListeners() ? VISIBLE : GONE);
        if(!selected)
            setVariants(null, null);
    }

    /**
     * Reads the radio button instead of the View's own flag, so the two never disagree.
     */
    @Override
    public boolean isSelected() {
        return radio_button.isChecked();
    }

    /**
     * Rebuilds the variant radios from scratch and tags each one with its Variant so the shared
     * click listener can recover it. If at least one exists, the first is clicked
     * programmatically, which checks it and reports it to the new listener at once. Null or an
     * empty array leaves the area empty and reports nothing.
     */
    public void setVariants(DeliveryTypesResponse.Variant[] variants, final OnVariantSelectedListener listener) {
        variants_layout.removeAllViews();
        onVariantSelectedListener = listener;

        if(variants != null) {
            for (DeliveryTypesResponse.Variant var : variants) {
                RadioButton radio_button = new RadioButton(getContext());
                radio_button.setText(var.verbose);
                radio_button.setTag(var);
                radio_button.setOnClickListener(onVariantClickListener);

                variants_layout.addView(radio_button);
            }

            if(variants_layout.getChildCount() > 0)
                variants_layout.getChildAt(0).performClick();
        }
    }

    /**
     * Called with this view when an enabled row is clicked; subclasses decide how the row becomes
     * selected.
     */
    public abstract void do_on_select(DeliveryTypeView v);

    public DeliveryType.ID get_delivery_type_id() {
        return delivery_type_id;
    }

    public String get_store_id() {
        return store_id;
    }

    public interface OnVariantSelectedListener {
        void doOnSelect(DeliveryTypesResponse.Variant selected_variant);
    }

    /**
     * ViewUtils.selectView marks the clicked radio within variants_layout; the listener then
     * receives the Variant stored in that radio's tag.
     */
    private final View.OnClickListener onVariantClickListener = v -> {
        ViewUtils.selectView(variants_layout, v);
        if(onVariantSelectedListener != null) {
            DeliveryTypesResponse.Variant selected_variant = (DeliveryTypesResponse.Variant) v.getTag();
            onVariantSelectedListener.doOnSelect(selected_variant);
        }
    };

    /**
     * Opens CartActivity with this row's availability under the "unavailableProducts" extra.
     */
    private final View.OnClickListener unavailable_button_listener = v -> {
        Intent intent = new Intent(getContext(), CartActivity.class).putExtra("unavailableProducts", availability);
        getContext().startActivity(intent);
    };

}
