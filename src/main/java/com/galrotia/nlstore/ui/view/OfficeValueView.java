package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;

/**
 * Office balance row: what the value is on the left, the formatted value on the right.
 */
public class OfficeValueView extends FrameLayout {

    /**
     * Built in code only. The value must arrive already formatted, because this view shows it as
     * given.
     */
    public OfficeValueView(@NonNull Context context, @Nullable String description, @Nullable String value) {
        super(context);
        inflate(context, R.layout.view_office_value, this);
        TextView description_view = findViewById(R.id.description_view);
        TextView value_view = findViewById(R.id.value_view);

        description_view.setText(description);
        value_view.setText(value);
    }
}
