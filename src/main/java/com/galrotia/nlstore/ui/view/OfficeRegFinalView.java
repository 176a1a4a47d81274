package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;

/**
 * Read-only form row: a small title above its value. Callers may add their own buttons on top of
 * it, aligned to the end.
 */
public class OfficeRegFinalView extends FrameLayout {

    /**
     * Built in code only. A null title or value shows as empty text.
     */
    public OfficeRegFinalView(@NonNull Context context, @Nullable String title, @Nullable String value) {
        super(context);
        // FrameLayout stacks children, so buttons added later are drawn over this layout.
        inflate(context, R.layout.view_office_reg_final, this);
        TextView title_view = findViewById(R.id.title_view);
        TextView value_view = findViewById(R.id.value_view);

        title_view.setText(title);
        value_view.setText(value);
    }
}
