package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;

/**
 * Input for one card to register: its number and code, with a close button that asks the
 * listener to remove this card.
 */
public class OfficeRegCardItemView extends FrameLayout {

    private EditText card_number, card_code;
    private View close_button;

    public OfficeRegCardItemView(@NonNull Context context) {
        // Code-built cards delegate with null attrs.
        this(context, null);
    }

    public OfficeRegCardItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_office_reg_card_item, this);
        card_number = findViewById(R.id.card_number);
        card_code = findViewById(R.id.card_code);
        close_button = findViewById(R.id.close_button);
    }

    /**
     * Nothing in this class shows the button again once it is hidden.
     */
    public void hideCloseButton() {
        close_button.setVisibility(GONE);
    }

    /**
     * The listener receives this card rather than the inner close button.
     */
    public void setOnCloseButtonListener(@Nullable OnCloseButtonListener listener) {
        // A null listener clears the click handler, so tapping close then does nothing.
        close_button.setOnClickListener(listener == null ? null : v -> listener.onClose(this));
    }

    public String getNumber() {
        // Returns the text exactly as typed: untrimmed, and an empty string when blank.
        return card_number.getText().toString();
    }

    public String getCode() {
        return card_code.getText().toString();
    }

    public interface OnCloseButtonListener { void onClose(OfficeRegCardItemView card); }
}
