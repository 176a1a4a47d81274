/*
 * Builds one expandable recommendation row without a number. The constructor fills the title and
 * description from the given reco, and tapping the row shows or hides the description while
 * rotating the arrow icon.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.baa.Program;

public class BaaRecoView extends FrameLayout {

    public BaaRecoView(Context context, Program.Reco reco) {
        super(context);
        inflate(context, R.layout.view_baa_reco, this);
        TextView title_view = findViewById(R.id.title_view);
        View more_icon_view = findViewById(R.id.more_icon_view);
        TextView description_view = findViewById(R.id.description_view);

        title_view.setText(reco.title);
        description_view.setText(reco.description);

        setOnClickListener(v->{
            // The state lives in the description's visibility. When it is shown, a tap hides it
            // and rotates the icon to 0; otherwise a tap shows it and rotates the icon to 180.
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
