/*
 * A pay-on-delivery option that adds an agreement checkbox to the base payment view. It refuses to
 * return an amount until that box is ticked. check_pod_agreement gives callers the checkbox state
 * without the amount parsing.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryException;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;

public class DeliveryPaymentPODView extends DeliveryPaymentView {
    private CompoundButton pod_agreement_checkbox;

    public DeliveryPaymentPODView(@NonNull Context context, @NonNull DeliveryVariantResponse.PaymentType payment_type, @Nullable ChangeListener changeListener, @NonNull OnCheckedChangeListener checkListener, @NonNull String currency_sign) {
        super(context, payment_type, changeListener, checkListener, currency_sign);
        field_layout.addView(inflate(context, R.layout.view_delivery2_payment_pod_agreement, null));

        pod_agreement_checkbox = findViewById(R.id.pod_agreement_checkbox);
        pod_agreement_checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // This calls the view's own isChecked, which reports the payment switch, so a tick or
            // untick of the box notifies only while this payment option is switched on.
            if (isChecked()) {
                on_change();
            }
        });
    }

    public boolean check_pod_agreement() {return pod_agreement_checkbox.isChecked(); }

    @Override
    public Float get_value() throws DeliveryException {
        // The agreement is checked before the base parsing, so an unticked box raises the
        // agreement error even when the switch is off and the base would return null.
        if (!pod_agreement_checkbox.isChecked())
            throw new DeliveryException(getContext().getString(R.string.delivery_payment_pod_agreement_error), this);

            return super.get_value();
    }
}
