/*
 * A card payment option that adds to the base payment view a radio list of payment gates. For the
 * chosen gate it adds a set of generated cardholder input boxes. Each gate button carries its Gate
 * as a tag, and checking one rebuilds the input boxes from that gate's fields, each box tagged
 * with its Field. get_cardholder reads those tags back into a map of the checked gate's index plus
 * each field's name and typed text. Switching gates and typing in any generated box both call
 * on_change.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryException;
import com.galrotia.nlstore.module.delivery2.DeliveryTypesResponse;
import com.galrotia.nlstore.module.delivery2.DeliveryVariantResponse;

import java.util.HashMap;

public class DeliveryPaymentCardView extends DeliveryPaymentView implements TextWatcher {
    /**
     * Read once in the constructor and applied on all four sides of every generated input box.
     */
    private int padding_px;
    /**
     * One LayoutParams instance is applied to every generated cardholder box: full width, wrap
     * height and a bottom margin.
     */
    private RadioGroup.LayoutParams gate_button_params;

    private RadioGroup gates_layout;
    private TextView cardholder_title;
    private ViewGroup cardholder_layout;



    public DeliveryPaymentCardView(@NonNull Context context, @NonNull DeliveryVariantResponse.PaymentType payment_type, @Nullable ChangeListener changeListener, @NonNull OnCheckedChangeListener checkListener, @NonNull String currency_sign, @NonNull DeliveryVariantResponse.Gate[] gates) {
        super(context, payment_type, changeListener, checkListener, currency_sign);
        // The options layout goes inside the base class's field_layout, so the gate list and
        // cardholder boxes are shown and hidden together with it when the switch toggles.
        field_layout.addView(inflate(context, R.layout.view_delivery2_payment_card_options, null));

        padding_px = getResources().getDimensionPixelSize(R.dimen.delivery_fields_padding);

        gate_button_params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        gate_button_params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.delivery_fields_margin);

        gates_layout = findViewById(R.id.gates_layout);
        cardholder_title = findViewById(R.id.cardholder_title);
        cardholder_layout = findViewById(R.id.cardholder_layout);

        // Everything starts hidden and empty so only the gates and fields added below appear.
        gates_layout.setVisibility(GONE);
        gates_layout.removeAllViews();
        cardholder_title.setVisibility(GONE);
        cardholder_layout.setVisibility(GONE);
        cardholder_layout.removeAllViews();


        for(DeliveryVariantResponse.Gate gate : gates) {
            RadioButton gate_button = new RadioButton(context);
            gate_button.setTag(gate);
            gate_button.setText(gate.label);
            gate_button.setOnCheckedChangeListener(gate_listener);
            gates_layout.addView(gate_button);
        }

        // The chooser shows only when there is a real choice: one gate gives GONE, two or more
        // give VISIBLE.
        gates_layout.setVisibility(gates_layout.getChildCount() > 1 ? VISIBLE : GONE);

        ((RadioButton) gates_layout.getChildAt(0)).setChecked(true);
    }

    /**
     * Only the newly checked button acts; the callback for the button being unchecked is ignored,
     * so each switch rebuilds the boxes once.
     */
    CompoundButton.OnCheckedChangeListener gate_listener = (buttonView, isChecked) -> {
        if(isChecked) {
            // Old boxes are removed first so fields from a previously checked gate never mix with
            // the new gate's.
            cardholder_layout.removeAllViews();
            DeliveryVariantResponse.Gate gate = (DeliveryVariantResponse.Gate) buttonView.getTag();
            if (gate.fields != null && gate.fields.length > 0) {
                cardholder_title.setVisibility(VISIBLE);
                cardholder_layout.setVisibility(VISIBLE);
                for (DeliveryTypesResponse.Field field : gate.fields) {
                    EditText field_view = new EditText(getContext());
                    field_view.setTag(field);
                    field_view.setHint(field.label);
                    // Each box reports through this view's afterTextChanged, so typing in any
                    // cardholder field calls on_change.
                    field_view.addTextChangedListener(this);
                    field_view.setBackgroundResource(R.drawable.background_field);
                    field_view.setLayoutParams(gate_button_params);
                    field_view.setPadding(padding_px, padding_px, padding_px, padding_px);
                    cardholder_layout.addView(field_view);
                }
            }
            on_change();
        }
    };

    @Override
    public Float get_value() throws DeliveryException {
        if(!is_cardholder_valid()) {
            throw new DeliveryException(getContext().getString(R.string.delivery_payment_cardholder_error), this);
        }

        // The base class parses and checks the amount only after this view's own check has passed.
        return super.get_value();
    }

    private boolean is_cardholder_valid() {
        return true;
    }

    @NonNull
    public HashMap<String, String> get_cardholder() {
        // The map is filled inside an anonymous HashMap subclass's initializer, so the put calls
        // go into the map being returned.
        return new HashMap<String, String>() {{
           for (int i = 0; i < gates_layout.getChildCount(); ++i) {
               RadioButton gate_button = (RadioButton) gates_layout.getChildAt(i);
               Log.d("PAYMENT_POD_V", "gates #" + i + " of " + gates_layout.getChildCount());
               // Only the first checked gate is recorded; its index is stored as a decimal string
               // under gate_index.
               if(gate_button.isChecked()) {
                   DeliveryVariantResponse.Gate gate = (DeliveryVariantResponse.Gate) gate_button.getTag();
                   Log.d("PAYMENT_POD_V", "checked gate: " + gate.label);
                   put("gate_index", gate.index + "");
                   break;
               }
           }
           // Every generated box is read, keyed by Field.name; an untouched box gives an empty
           // string, and a repeated name keeps the later box's text.
           for (int i = 0; i < cardholder_layout.getChildCount(); ++i) {
                EditText field_view = (EditText) cardholder_layout.getChildAt(i);
                DeliveryTypesResponse.Field field = (DeliveryTypesResponse.Field) field_view.getTag();
                String value = field_view.getText().toString();
                put(field.name, value);
           }
        }};
    }

    @Override
    public void afterTextChanged(Editable s) {
        on_change();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
