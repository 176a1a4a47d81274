/*
 * Free-text comment field of the delivery form. Every edit calls on_change so the owner can react.
 * get_value returns the text through get_notempty_text. After set_only_english(true), get_value
 * first runs the English check and throws a DeliveryException with a user-facing message if it
 * fails.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryException;
import com.galrotia.nlstore.utils.EnglishCheckTextWatcher;

public class DeliveryFieldComment extends DeliveryFieldRequestable<String> implements TextWatcher {
    private EditText edit_text;
    private boolean only_english = false;

    public DeliveryFieldComment(Context context, ChangeListener change_listener) {
        super(context, R.layout.view_delivery2_comment, Destiny.FIELD_COMMENT, change_listener);
        edit_text = findViewById(R.id.edit_text);
        edit_text.addTextChangedListener(this);
    }

    @Override
    public String get_value() throws DeliveryException {
        // The exception is built with this field alongside the message, so whoever catches it
        // receives the field that failed.
        if(only_english && !EnglishCheckTextWatcher.isEnglish(edit_text)) throw new DeliveryException("Заполните поля на английском языке", this);
        return get_notempty_text(edit_text);
    }

    @Override
    public void set_value(String value) {
        edit_text.setText(value);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, including text placed by set_value, since setText also notifies
        // text watchers.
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
