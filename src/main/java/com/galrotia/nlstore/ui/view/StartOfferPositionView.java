/*
 * A card that shows one offer position as the image and short name of its chosen variant, plus a
 * button that opens a StartOfferPositionDialog to pick another variant. choice selects the variant
 * and redraws the card, and the dialog's callback passes the picked id back into choice. With a
 * null or empty variant list the card stays blank and the button gets no handler.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.starter_offers.StartOffersResponse;
import com.galrotia.nlstore.ui.dialog.StartOfferPositionDialog;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StartOfferPositionView extends FrameLayout {

    private List<StartOffersResponse.PositionVariant> position_variants;
    private StartOffersResponse.PositionVariant chosen_variant;

    private ImageView offer_position_variant_img;
    private TextView offer_position_variant_title;
    private View offer_choice_button;

    private StartOfferPositionDialog dialog;

    public StartOfferPositionView(Context context, List<StartOffersResponse.PositionVariant> position_variants, Integer chosen_variant_id) {
        super(context);

        this.position_variants = position_variants;

        inflate(context, R.layout.view_start_offer_position, this);

        offer_position_variant_img = findViewById(R.id.offer_position_variant_img);
        offer_position_variant_title = findViewById(R.id.offer_position_variant_title);
        offer_choice_button = findViewById(R.id.offer_choice_button);

        if (position_variants != null && !position_variants.isEmpty()) {
            choice(chosen_variant_id);

            offer_choice_button.setOnClickListener((view) -> {
                // The dialog is built once, on the first click, using the variant chosen at that
                // moment. Later clicks reuse it.
                if (dialog == null) {
                    dialog = new StartOfferPositionDialog(context, position_variants, chosen_variant.id, (sopv) -> {
                        choice(sopv.id);
                    });
                }

                dialog.show();
            });
        }
    }

    public void choice(Integer chosen_variant_id) {
        if (position_variants != null && !position_variants.isEmpty()) {
            for (StartOffersResponse.PositionVariant position: position_variants) {
                // A null id picks the first available variant; otherwise the variant with the
                // matching id is picked. Example: for variants [id 5 unavailable, id 7 available],
                // choice(null) picks 7 and choice(5) picks 5.
                if (chosen_variant_id == null && position.available || chosen_variant_id != null && position.id == chosen_variant_id) {
                    chosen_variant = position;
                    break;
                }
            }

            // If nothing matches and no variant was chosen before, the first one is used. After
            // construction with a non-empty list, chosen_variant is therefore never null.
            if (chosen_variant == null) {
                chosen_variant = position_variants.get(0);
            }

            Picasso.get().load(chosen_variant.main_image_thumb_300).into(offer_position_variant_img);
            offer_position_variant_title.setText(chosen_variant.short_name);
        }
    }

    /**
     * Null when the variant list was null or empty.
     */
    public StartOffersResponse.PositionVariant get_chosen_variant() {
        return chosen_variant;
    }
}
