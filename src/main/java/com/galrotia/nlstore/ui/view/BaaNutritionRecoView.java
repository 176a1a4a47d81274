/*
 * Builds one numbered, expandable nutrition recommendation row. The constructor fills the number,
 * title and description from the given reco. A click on the row toggles the description between
 * shown and gone and rotates the arrow icon to match.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.baa.Program;

public class BaaNutritionRecoView extends FrameLayout {

    public BaaNutritionRecoView(Context context, Program.NutritionReco reco, int index) {
        super(context);
        inflate(context, R.layout.view_baa_nutrition_reco, this);
        TextView number_view = findViewById(R.id.number_view);
        TextView title_view = findViewById(R.id.title_view);
        View more_icon_view = findViewById(R.id.more_icon_view);
        TextView description_view = findViewById(R.id.description_view);

        // Concatenating with an empty string turns the int into text. Passing the bare int to
        // setText would be read as a string resource id instead.
        number_view.setText(""+index);
        title_view.setText(reco.title);
        description_view.setText(reco.description);

        setOnClickListener(v->{
            // The description's visibility is the only toggle state. VISIBLE collapses it and
            // turns the icon back to 0 degrees; any other state expands it and turns the icon to
            // 180.
            if(description_view.getVisibility() == VISIBLE) {
                more_icon_view.animate().rotation(0).start();
                description_view.setVisibility(GONE);
            } else {
                more_icon_view.animate().rotation(180).start();
                description_view.setVisibility(VISIBLE);
            }
        });
    }

}
