/*
 * A switchable payment option: a labeled switch reveals an amount input, and a title above the
 * input shows the option's balance with the currency sign. get_value parses the typed amount.
 * Toggling the switch focuses or clears the input, tells the checkListener, and shows or hides
 * field_layout; every change ends in on_change. Checkable is delegated to the switch so callers
 * can treat the whole view as one checkbox. Subclasses add views into field_layout and run their
 * own checks in get_value before calling this one.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryException;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;
import com.galrotia.nlstore.utils.StringUtils;

public class DeliveryPaymentView extends DeliveryFieldRequestable<Float> implements Checkable {
    private final static String LOG_TAG = "DELIVERY_PAY_V";
    /**
     * Public and final so callers can tell which payment option a given view stands for.
     */
    public final DeliveryVariantResponse.PaymentType payment_type;

    protected Switch switch_view;
    protected TextView info;

    protected ViewGroup field_layout;
    protected TextView field_title;
    protected EditText field;

    protected TextView warning_view;

public DeliveryPaymentView(@NonNull Context context, @NonNull DeliveryVariantResponse.PaymentType payment_type, @Nullable ChangeListener changeListener, @NonNull OnCheckedChangeListener checkListener, @NonNull String currency_sign) {
        super(context, R.layout.view_delivery2_payment, Destiny.PAYMENT, changeListener);
        this.payment_type = payment_type;

        switch_view = findViewById(R.id.switch_view);
        info = findViewById(R.id.info);

        field_layout = findViewById(R.id.field_layout);
        field_title = findViewById(R.id.field_title);
        field = findViewById(R.id.field);

        warning_view = findViewById(R.id.warning_view);

        switch_view.setText(payment_type.label);
        field_title.setText(StringUtils.formatDecimal(payment_type.balance, currency_sign));


    switch_view.setOnCheckedChangeListener((buttonView, isChecked) -> {
        final EditText cur_field = field;
        if (isChecked){
            cur_field.requestFocus();
        } else {
            // Switching off clears the amount; clearing the text also fires the text watcher's
            // on_change.
            cur_field.setText("");
        }
        // The listener hears of the change before field_layout's visibility updates and before
        // on_change.
        checkListener.onCheckedChanged(this, isChecked);
        field_layout.setVisibility(isChecked ? VISIBLE : GONE);
        on_change();
        });

    field.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            on_change();
        }
        });
    }

    @Override
    public Float get_value() throws DeliveryException {
        if(switch_view.isChecked()) {
            // All whitespace is stripped first, so "1 500" parses as 1500.0; an input that is
            // empty after stripping yields null rather than an error.
            String value = field.getText().toString().replaceAll("\\s+", "");
            if (value.isEmpty()) return null;

            Float amount;
            try {
                // Float.parseFloat accepts forms such as "1e3" but rejects a comma decimal like
                // "12,5", which leads to the format error.
                amount = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, "NumberFormatException = " + e.getMessage());
                throw new DeliveryException(getContext().getString(R.string.delivery_payment_error_format), this);
            }
            // Zero passes; only negative amounts are rejected.
            if (amount < 0) {
                throw new DeliveryException(getContext().getString(R.string.delivery_payment_error_negative), this);
            }
        return  amount;
        } else {
            // With the switch off there is no amount, whatever the field still holds.
            return null;
        }
    }

    public void set_warning(@Nullable String warning) {
        // Both null and empty hide the warning.
        warning_view.setVisibility(warning == null || warning.isEmpty() ? GONE : VISIBLE);
        warning_view.setText(warning);
    }

    public boolean is_empty() {
        Editable editable = field.getText();
        // A field holding only spaces counts as empty here, matching get_value, which returns null
        // for it.
        return editable == null || editable.toString().trim().isEmpty();
    }

    @Override
    public void set_value(Float value) {
        set_value(value, false);
    }

    /**
     * With is_constant true the amount is shown but locked: set_value(100f, true) fills the
     * formatted 100 and disables editing, while set_value(Float) always unlocks. Setting the text
     * also fires on_change through the watcher.
     */
    public void set_value(@Nullable Float value, boolean is_constant) {
        if (value == null) {
            field.setText(null);
        } else {
            field.setText(StringUtils.formatDecimalWithoutSpaces(value));
        }
        field.setEnabled(!is_constant);
    }

    @Override
    public void setChecked(boolean checked) { switch_view.setChecked(checked); }

    @Override
    public boolean isChecked() { return switch_view.isChecked(); }

    @Override
    public void toggle() {
        switch_view.toggle();
    }

    public void setInfo(@Nullable String info_text) {
        info.setText(info_text);
        info.setVisibility(info_text == null || info_text.isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        field.setEnabled(enabled);
    }

    /**
     * Passes the view itself so one listener can serve several payment options and tell them
     * apart.
     */
    public interface OnCheckedChangeListener { void onCheckedChanged(@NonNull DeliveryPaymentView self, boolean is_checked); }
}
