/*
 * Groups the house, building and flat inputs of the delivery form into one field whose value is a
 * map with those three keys. Edits in any of the three inputs call on_change. set_value fills the
 * inputs from a map and clears all three when given null.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryException;
import com.galrotia.nlstore.utils.EnglishCheckTextWatcher;

import java.util.HashMap;

public class DeliveryFieldHome extends DeliveryFieldRequestable<HashMap<String, String>> implements TextWatcher {
    private boolean only_english = false;
    private EditText house, building, flat;

    public DeliveryFieldHome(Context context, ChangeListener change_listener) {
        super(context, R.layout.view_delivery2_home, Destiny.FIELDS_HOME, change_listener);
        house = findViewById(R.id.house);
        building = findViewById(R.id.building);
        flat = findViewById(R.id.flat);

        house.addTextChangedListener(this);
        building.addTextChangedListener(this);
        flat.addTextChangedListener(this);
    }

    @Override
    public HashMap<String, String> get_value() throws DeliveryException {
        // With only_english on, a single English check covers all three inputs, and the exception
        // is thrown before any text is read.
        if(only_english && !EnglishCheckTextWatcher.isEnglish(house, building, flat)) throw new DeliveryException("Заполните поля на английском языке", this);

        // The anonymous HashMap subclass fills itself in an instance initializer. Each value comes
        // from get_notempty_text for its input.
        return new HashMap<String, String>() {{
            put("house", get_notempty_text(house));
            put("building", get_notempty_text(building));
            put("flat", get_notempty_text(flat));
        }};
    }

    @Override
    public void set_value(HashMap<String, String> value) {
        // A map that lacks a key yields null for that input, which leaves the input empty.
        house.setText(value == null ? null : value.get("house"));
        building.setText(value == null ? null : value.get("building"));
        flat.setText(value == null ? null : value.get("flat"));
    }

    @Override
    public void afterTextChanged(Editable s) {
        on_change();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void set_only_english(boolean only_english){
        this.only_english = only_english;
    }
}
