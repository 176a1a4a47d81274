package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;

/**
 * Row with a title on the left and its value on the right. From XML, android:title gives the
 * title and android:text the value.
 */
public class TitleValueView extends FrameLayout {
    /** Sorted by attribute id, as obtainStyledAttributes needs: text comes before title. */
    private static final int[] ATTRS = {android.R.attr.text, android.R.attr.title};

    private TextView title_view;
    public TextView value_view;

    public TitleValueView(@NonNull Context context, @Nullable String title, @Nullable String value) {
        // The cast picks the AttributeSet constructor. Null attrs skips the XML read, and the
        // texts are set afterwards.
        this(context, (AttributeSet) null);
        title_view.setText(title);
        value_view.setText(value);
    }

    public TitleValueView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_title_value, this);
        title_view = findViewById(R.id.title_view);
        value_view = findViewById(R.id.value_view);

        if (attrs != null) {
            TypedArray typed_array = context.obtainStyledAttributes(attrs, ATTRS);
            try {
                // Indices follow ATTRS: 0 is android:text (the value) and 1 is android:title.
                // Reordering ATTRS means swapping these.
                value_view.setText(typed_array.getText(0));
                title_view.setText(typed_array.getText(1));
            } finally {
                // In finally, so the TypedArray is returned even if setText throws.
                typed_array.recycle();
            }
        }
    }

    public void setValue(@Nullable String value) {
        value_view.setText(value);
    }
}
