/*
 * Phone-number input of the delivery form. Edits are reported to the owner through on_change, and
 * get_value returns the text via get_notempty_text without any language check.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galrotia.nlstore.R;

public class DeliveryFieldPhone extends DeliveryFieldRequestable<String> implements TextWatcher {
    private EditText edit_text;

    public DeliveryFieldPhone(Context context, ChangeListener change_listener) {
        super(context, R.layout.view_delivery2_phone, Destiny.FIELD_PHONE, change_listener);
        edit_text = findViewById(R.id.edit_text);
        edit_text.addTextChangedListener(this);
    }

    @Override
    public String get_value() {
        return get_notempty_text(edit_text);
    }

    @Override
    public void set_value(String value) {
        edit_text.setText(value);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // afterTextChanged is the only watcher hook used, so the change listener runs once the
        // edit is applied. Text placed by set_value triggers it too.
        on_change();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
