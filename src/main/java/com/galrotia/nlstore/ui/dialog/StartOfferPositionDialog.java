/*
 * The variant list is passed in once through the constructor and rebuilt from it each time the
 * dialog starts. The layout container comes from onCreate, which runs before the first onStart. A
 * tap on a variant reaches onClick through the row's tag, which updates the chosen id, calls the
 * caller's listener and closes the dialog.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.starter_offers.StartOffersResponse;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists the variants of one starter-offer position. The chosen one is marked; tapping an available
 * variant reports it and closes the dialog. Unavailable variants are shown dimmed and can't be
 * picked.
 */
public class StartOfferPositionDialog extends Dialog implements View.OnClickListener {

    private final List<StartOffersResponse.PositionVariant> position_variants;
    /**
     * Not final because onClick replaces it with the tapped variant's id.
     */
    private int chosen_variant_id;
    private final OnClickListener listener;
    private final LayoutInflater inflater;
    /**
     * Null until onCreate; onStart depends on onCreate having run first.
     */
    private ViewGroup list_layout;

    public StartOfferPositionDialog(Context context, List<StartOffersResponse.PositionVariant> position_variants,
                                    int chosen_variant_id, OnClickListener listener) {
        super(context);
        this.position_variants = position_variants;
        this.chosen_variant_id = chosen_variant_id;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_start_offer_position);

        findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
        list_layout = findViewById(R.id.list_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt on every show, so the mark follows the last choice.
        list_layout.removeAllViews();
        for (StartOffersResponse.PositionVariant variant : position_variants) {
            // Passing the parent with attach set to false gives the row its layout params; the row
            // is attached later by addView.
            View item = inflater.inflate(R.layout.item_start_offer_position_variant, list_layout, false);
            ImageView image_view = item.findViewById(R.id.image_view);
            TextView title_view = item.findViewById(R.id.title_view);
            title_view.setText(variant.short_name);
            Picasso.get().load(variant.main_image_thumb_300).into(image_view);
            // INVISIBLE keeps the mark's space, so the rows line up whether or not they are
            // marked.
            item.findViewById(R.id.mark_view).setVisibility(variant.id == chosen_variant_id ? View.VISIBLE : View.INVISIBLE);
            if (variant.available) {
                // The tag carries the variant to onClick. Unavailable rows get neither a tag nor a
                // listener.
                item.setTag(variant);
                item.setOnClickListener(this);
            } else {
                item.setAlpha(0.4f);
            }
            list_layout.addView(item);
        }
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Ignores any view without a variant tag.
        if (tag instanceof StartOffersResponse.PositionVariant) {
            StartOffersResponse.PositionVariant variant = (StartOffersResponse.PositionVariant) tag;
            chosen_variant_id = variant.id;
            // The listener runs before dismiss, while the dialog is still showing.
            listener.onClick(variant);
            dismiss();
        }
    }

    public interface OnClickListener {
        void onClick(StartOffersResponse.PositionVariant variant);
    }
}
