/*
 * A free-text delivery field backed by one EditText. Every edit, including text set through
 * set_value, is reported through on_change. get_value returns the text through get_notempty_text,
 * and first rejects non-English input when set_only_english(true) has been called. setInputType
 * returns this so it can be chained after construction.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryException;
import com.galrotia.nlstore.utils.EnglishCheckTextWatcher;

public class DeliveryFieldText extends DeliveryFieldRequestable<String> implements TextWatcher {
    private boolean only_english = false;
    /**
     * Initialized after the superclass constructor returns, so the lookup resolves against the
     * views set up from the layout id passed there.
     */
    private EditText edit_text = findViewById(R.id.edit_text);

    public DeliveryFieldText(@NonNull Context context, @NonNull String hint, @NonNull Destiny destiny, @Nullable ChangeListener changeListener) {
        super(context, R.layout.view_delivery2_edittext, destiny, changeListener);
        edit_text.setHint(hint);
        edit_text.addTextChangedListener(this);
    }

    public DeliveryFieldText(@NonNull Context context, @StringRes int hint, @NonNull Destiny destiny, @Nullable ChangeListener changeListener) {
        // Resolves the resource to a string and delegates, so both constructors share one setup
        // path.
        this (context, context.getString(hint), destiny, changeListener);
    }

    @NonNull
    public DeliveryFieldText setInputType(int input_type) {
        edit_text.setInputType(input_type);
        return this;
    }

    public void setHint(@NonNull String hint) {
        edit_text.setHint(hint);
    }

    public void setHint(@StringRes int hint_res) { edit_text.setHint(hint_res); }

    @Override
    public String get_value() throws DeliveryException {
        // The language check runs before get_notempty_text, so with only_english on, non-English
        // input fails with the language error first.
        if (only_english && !EnglishCheckTextWatcher.isEnglish(edit_text))
            throw new DeliveryException("Заполните поля на английском языке", this);

        return get_notempty_text(edit_text);
    }

    @Override
    public void set_value(String value) {  edit_text.setText(value);  }

    @Override
    public void afterTextChanged(Editable s) {
        on_change();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Only affects later get_value calls; text already entered is not rechecked when the flag
     * changes.
     */
    public void set_only_english(boolean only_english) {
        this.only_english = only_english;
    }
}
