package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.baa.Program;
import com.galrotia.nlstore.network.NLUrls;
import com.squareup.picasso.Picasso;

/**
 * Card for one component of a program, with its image, title and description.
 */
public class BaaComponentView extends FrameLayout {

    /**
     * All content is set once here. Later changes to the component are not reflected in this view.
     */
    public BaaComponentView(Context context, Program.Component component) {
        super(context);
        inflate(context, R.layout.view_baa_component, this);
        ImageView image_view = findViewById(R.id.image_view);
        TextView title_view = findViewById(R.id.title_view);
        TextView description_view = findViewById(R.id.description_view);

        // A relative image path is taken from the site root; without an image the space stays
        // empty.
        Picasso.get().load(NLUrls.getValidUrl(context, component.image)).fit().centerInside().into(image_view);
        // A null title or description shows as empty text.
        title_view.setText(component.title);
        description_view.setText(component.description);
    }

}
