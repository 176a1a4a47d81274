/*
 * Holds the pick-up office chosen for delivery as this field's value. It keeps a DeliveryOffices
 * list and, on a tap of its button, opens DeliveryMapActivity with that list. set_value shows the
 * chosen office's name and address, or its type title when it has no details. setOffices clears
 * any selection before storing a new list. deleteOffice drops an office from the list and, if that
 * office was selected, clears the selection and shows an error message instead.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryOffices;
import com.galrotia.nlstore.ui.activity.DeliveryMapActivity;

public class DeliveryFieldPickUpPoint extends DeliveryFieldRequestable<DeliveryOffices.OfficeEx> {
    /**
     * Field initializers run after the superclass constructor returns, so these lookups see the
     * views it has set up from the layout id passed to it.
     */
    private TextView delivery_map_button = findViewById(R.id.delivery_map_button);
    private TextView description_view = findViewById(R.id.description_view);

    private DeliveryOffices deliveryOffices;
    private DeliveryOffices.OfficeEx office_ex;

    public DeliveryFieldPickUpPoint(@NonNull Context context, @Nullable ChangeListener changeListener) {
        super(context, R.layout.view_delivery2_delivery_office, Destiny.PICK_UP_POINT, changeListener);
        delivery_map_button.setOnClickListener(view -> {
            // With a null or empty office list the tap does nothing, so the map activity is never
            // started without offices.
            if (isEmpty()) return;
            context.startActivity(new Intent(context, DeliveryMapActivity.class)
                    .putExtra("DELIVERY_OFFICES_TAG", deliveryOffices));
        });
    }

    @NonNull
    public DeliveryFieldPickUpPoint setOffices(DeliveryOffices deliveryOffices) {
        // Clearing first stops a selection from an earlier list surviving; set_value(null) blanks
        // the button and hides the description.
        set_value(null);
        this.deliveryOffices = deliveryOffices;
        return this;
    }

    public void deleteOffice(long office_id) {

        // The selection is cleared directly rather than through set_value, so no change callback
        // fires and the error text stays visible.
        if(office_ex != null && office_ex.office.id == office_id) {
            delivery_map_button.setText(null);
            description_view.setText("Ошибка, выберите другой пункт выдачи заказов");
            description_view.setVisibility(VISIBLE);
            this.office_ex = null;
        }

        // Also guards the loop below against a null list or a null offices field.
        if(isEmpty()) return;

        // Removes only the first office with a matching id, and changes the same DeliveryOffices
        // object that later taps pass to the map.
        for(int i = 0; i < deliveryOffices.offices.size(); ++i)
            if(deliveryOffices.offices.get(i).id == office_id) {
                deliveryOffices.offices.remove(i);
                break;
            }
    }

    public boolean isEmpty() {
        return deliveryOffices == null || deliveryOffices.offices == null || deliveryOffices.offices.isEmpty();
    }

    @Override
    public void set_value(DeliveryOffices.OfficeEx value) {
        office_ex = value;
        if(value != null) {
            // The change callback fires before the views are updated, and only for a non-null
            // value; clearing to null never notifies.
            on_change();
            if(value.details != null) {
                delivery_map_button.setText(value.details.name);
                description_view.setText(value.details.address);
                description_view.setVisibility(VISIBLE);
            } else {
                delivery_map_button.setText(value.type.title);
                description_view.setText("");
                description_view.setVisibility(GONE);
            }
        } else {
            delivery_map_button.setText("");
            description_view.setText("");
            description_view.setVisibility(GONE);
        }
    }

    @Override
    public DeliveryOffices.OfficeEx get_value() {
        return office_ex;
    }
}
