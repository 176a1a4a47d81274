package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.CartResponse;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;
import com.galrotia.nlstore.utils.ViewUtils;

import java.util.List;

/**
 * Store the order is picked up from: one radio row per store, with the store's availability
 * warning. The value is the chosen store's id.
 */
public class DeliveryFieldStore extends DeliveryFieldRequestable<String> {
    /**
     * Field initializers run after the super constructor returns, so this lookup finds the views
     * that exist once super has run.
     */
    private ViewGroup stores_layout = findViewById(R.id.stores_layout);

    public DeliveryFieldStore(@NonNull Context context, @Nullable ChangeListener changeListener) {
        super(context, R.layout.view_delivery2_store, Destiny.STORES, changeListener);
    }

    /**
     * Rebuilds the rows; null stores leave the list empty. Each row gets the availability entry
     * of its own store. The first store is chosen without notifying the listener.
     */
    public void setStores(@Nullable CityPostResponse.Store[] stores, @Nullable List<CartResponse.Availability> availabilities) {
        stores_layout.removeAllViews();
        if (stores == null) return;

        for (CityPostResponse.Store store : stores) {
            CartResponse.Availability availability = null;
            if (availabilities != null) {
                for (CartResponse.Availability a : availabilities) {
                    // A store without an id never matches. When several entries name the same
                    // store, the first one in the list is used.
                    if (a != null && store.id != null && store.id.equals(a.store)) {
                        availability = a;
                        break;
                    }
                }
            }

            // Picking a row here notifies the listener. The automatic first choice below does not.
            stores_layout.addView(new DeliveryTypeView(getContext(), store, availability) {
                @Override
                public void do_on_select(DeliveryTypeView v) {
                    ViewUtils.selectView(stores_layout, v);
                    on_change();
                }
            });
        }

        // With no stores nothing is selected, and get_value returns null.
        if (stores_layout.getChildCount() > 0) {
            ViewUtils.selectView(stores_layout, stores_layout.getChildAt(0));
        }
    }

    @Override
    public String get_value() {
        // Null when there are no rows, or when no row is selected.
        DeliveryTypeView selected = selected_row();
        return selected == null ? null : selected.get_store_id();
    }

    /**
     * Chooses the row of this store id; an unknown id leaves the choice as it is.
     */
    @Override
    public void set_value(String store_id) {
        if (store_id == null) return;
        for (int i = 0; i < stores_layout.getChildCount(); i++) {
            // The cast relies on setStores adding only DeliveryTypeView rows to stores_layout.
            DeliveryTypeView row = (DeliveryTypeView) stores_layout.getChildAt(i);
            if (store_id.equals(row.get_store_id())) {
                ViewUtils.selectView(stores_layout, row);
                // Fires even when the matching row was already selected.
                on_change();
                return;
            }
        }
    }

    @Nullable
    private DeliveryTypeView selected_row() {
        for (int i = 0; i < stores_layout.getChildCount(); i++) {
            View row = stores_layout.getChildAt(i);
            if (row.isSelected()) return (DeliveryTypeView) row;
        }
        return null;
    }
}
