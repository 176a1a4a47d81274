/*
 * Checkout e-mail field. Each change to the text calls on_change through afterTextChanged, and
 * get_value turns an empty field into null.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;

/**
 * Recipient e-mail field that reports every edit.
 */
public class DeliveryFieldEmail extends DeliveryFieldRequestable<String> implements TextWatcher {
    private EditText edit_text;

    public DeliveryFieldEmail(@NonNull Context context, @Nullable ChangeListener change_listener) {
        super(context, R.layout.view_delivery2_email, Destiny.FIELD_EMAIL, change_listener);
        edit_text = findViewById(R.id.edit_text);
        edit_text.addTextChangedListener(this);
    }

    @Override
    public String get_value() {
        // No trimming, so text made only of spaces still counts as a value.
        return get_notempty_text(edit_text);
    }

    @Override
    public void set_value(String value) {
        // setText fires the TextWatcher, so the listener is also told about values set from code.
        edit_text.setText(value);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once per edit, after the text has changed.
        on_change();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
