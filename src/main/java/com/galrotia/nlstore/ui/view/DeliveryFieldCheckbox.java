package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galrotia.nlstore.R;

/**
 * Agreement checkbox whose label is HTML, so links in it open their screens. The value is
 * whether the box is ticked.
 */
public class DeliveryFieldCheckbox extends DeliveryFieldRequestable<Boolean> {
    /**
     * These lookups work only because the super constructor has already inflated the layout.
     */
    private CompoundButton check_box = findViewById(R.id.check_box);
    private HtmlTextView text_view = findViewById(R.id.text_view);

    /**
     * text_res is rendered as HTML, so links in the string become clickable.
     */
    public DeliveryFieldCheckbox(@NonNull Context context, @StringRes int text_res, @NonNull Destiny destiny, @Nullable ChangeListener changeListener) {
        super(context, R.layout.view_delivery2_checkbox, destiny, changeListener);
        set_html_text(text_res);
        // Every change of the checked state notifies the listener, including one made by
        // set_value.
        check_box.setOnCheckedChangeListener((buttonView, isChecked) -> on_change());
    }

    public void set_html_text(@Nullable String html) {
        text_view.setHtmlText(html);
    }

    public void set_html_text(@StringRes int html_res) {
        text_view.setHtmlText(html_res);
    }

    @Override
    public Boolean get_value() {
        return check_box.isChecked();
    }

    @Override
    public void set_value(Boolean value) {
        // A null value unticks the box.
        check_box.setChecked(value != null && value);
    }
}
