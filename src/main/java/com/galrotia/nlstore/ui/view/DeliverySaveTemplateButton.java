package com.galrotia.nlstore.ui.view;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

/**
 * Button under the checkout fields that saves them as a delivery template. The click is handed to
 * the given listener.
 */
public class DeliverySaveTemplateButton extends AppCompatButton {

    /**
     * There is no AttributeSet constructor, so this button can only be built in code.
     */
    public DeliverySaveTemplateButton(@NonNull Context context, @NonNull OnClickListener listener) {
        super(context);
        setText("Сохранить как шаблон");
        setOnClickListener(listener);
    }
}
