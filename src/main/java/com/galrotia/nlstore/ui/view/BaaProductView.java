/*
 * Inflates the card layout into itself and fills it once, in the constructor, from the product and
 * the country. It keeps the product so a later call to start_product_activity can open its screen.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.products.ProductEx;
import com.galrotia.nlstore.ui.activity.ProductActivity;
import com.galrotia.nlstore.utils.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * Card for one product of a program: picture, name, and price and PV for the country.
 */
public class BaaProductView extends FrameLayout {
    /**
     * Kept only for start_product_activity.
     */
    private final ProductEx product;

    public BaaProductView(Context context, ProductEx product, Country country) {
        super(context);
        this.product = product;
        inflate(context, R.layout.view_baa_product, this);
        ImageView image_view = findViewById(R.id.image_view);
        TextView name_view = findViewById(R.id.name_view);
        TextView price_view = findViewById(R.id.price_view);
        TextView pv_view = findViewById(R.id.pv_view);

        Picasso.get().load(product.product.getValidPreviewImageUrl(context)).fit().centerInside().into(image_view);
        name_view.setText(product.product.title);
        // The country selects both the price and the currency sign resource shown next to it.
        price_view.setText(StringUtils.formatDecimal(product.product.getPrice(country), context.getString(country.currency_sign_res)));
        // PV is also taken per country.
        pv_view.setText(StringUtils.formatDecimal(product.product.getPv(country), "PV"));
    }

    public void start_product_activity(FragmentActivity activity) {
        // Uses the product given at construction; the view itself sets no click handler.
        ProductActivity.start(activity, product, null);
    }
}
