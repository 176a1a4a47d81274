/*
 * Product tile that inflates a card layout with an image, texts and a button. Initial values come
 * from XML attributes at construction. After that, callers fill it through the setters or style
 * the child views returned by the getters.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class ProductCardItemView extends FrameLayout {

    private ImageView product_card_img;
    private TextView product_card_category;
    private TextView product_card_name;
    private TextView product_card_price;
    private TextView product_card_button;
    private TextView product_card_pv;
    private TextView product_card_mark;

    public ProductCardItemView(Context context) {
        this(context, null);
    }

    public ProductCardItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.item_product_cards, this);

        product_card_img = (ImageView) findViewById(R.id.product_card_img);
        product_card_category = (TextView) findViewById(R.id.product_card_category);
        product_card_name = (TextView) findViewById(R.id.product_card_name);
        product_card_price = (TextView) findViewById(R.id.product_card_price);
        product_card_pv = (TextView) findViewById(R.id.product_card_pv);
        product_card_button = (TextView) findViewById(R.id.product_card_button);
        product_card_mark = findViewById(R.id.product_card_label);

        int image, price1, price2, pv;
        String text1, text2;

        // Indices: 0 category, 1 image resource, 2 name, 3 price, 4 PV. Missing attributes give
        // null texts and zeros, so a card built in code has empty texts, a zero price and a hidden
        // PV label.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProductCardItemView, 0, 0);
        try {
            image = typedArray.getResourceId(1, 0);
            text1 = typedArray.getString(0);
            text2 = typedArray.getString(2);
            price1 = typedArray.getInt(3, 0);
            price2 = typedArray.getInt(4, 0);
        } finally {
            typedArray.recycle();
        }

        product_card_img.setImageResource(image);
        setCategory(text1);
        setName(text2);
        setPrice(price1);
        setPV(price2);
        // Even an empty listener makes the button clickable, so it takes taps before a real
        // listener is set.
        setOnButtonClickListener(v -> {});

    }

    /**
     * Picasso's fit resizes to the image view's laid-out size, and centerInside keeps the whole
     * image within those bounds.
     */
    public void setImg(String img_url) {
        Picasso.get().load(img_url).fit().centerInside().into(product_card_img);
    }

    public void setCategory(String category) {
        product_card_category.setText(category);
    }

    public void setName(String name) {
        product_card_name.setText(name);
    }

    /**
     * Rounded to whole units, so 1299.6 prints 1300 followed by the currency sign.
     */
    public void setPrice(float price) {
        product_card_price.setText(String.format(Locale.getDefault(),"%.0f\u20bd", price));
    }

    /**
     * The text is set even when hidden: 0 gives a hidden "0PV", and 35.4 gives a shown "35PV".
     */
    public void setPV(float pv) {
        product_card_pv.setText(String.format(Locale.getDefault(),"%.0fPV", pv));
        if(pv <= 0) {
            product_card_pv.setVisibility(GONE);
        } else {
            product_card_pv.setVisibility(VISIBLE);
        }
    }

    public void setOnButtonClickListener(OnClickListener l) {
        product_card_button.setOnClickListener(l);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The getters return the child views themselves, so adapters can change styling or listeners
     * beyond what the setters cover.
     */
    public TextView getButtonView() {
        return product_card_button;
    }

    public TextView getCategoryView() {
        return product_card_category;
    }

    public ImageView getImgView() {
        return product_card_img;
    }

    public TextView getMarkView() {
        return product_card_mark;
    }

    public TextView getNameView() {
        return product_card_name;
    }

    public TextView getPriceView() {
        return product_card_price;
    }

    public TextView getPvView() {
        return product_card_pv;
    }
}
