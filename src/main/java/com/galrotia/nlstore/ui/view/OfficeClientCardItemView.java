package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;

/**
 * Row of the client card list: the row's number and the card number, in TextViews index_number
 * and card_number that the list fills.
 */
public class OfficeClientCardItemView extends FrameLayout {

    public OfficeClientCardItemView(@NonNull Context context, @Nullable AttributeSet attrs, @Nullable String card_number) {
        super(context, attrs);
        // The layout is inflated as a child of this FrameLayout.
        inflate(context, R.layout.view_office_client_card_item, this);
        // A list row built in code spans the list's width.
        if (attrs == null) setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView card_number_view = findViewById(R.id.card_number);
        // A null card number shows as empty text.
        card_number_view.setText(card_number);
    }
}
