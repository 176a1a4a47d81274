/*
 * A removable chip for one city in a downline filter. setCity shows the city name and label and
 * keeps the City. The close button passes this item to the owner's listener, which can then read
 * getCity and remove the chip.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;

public class DownlineFilterCityItem extends FrameLayout {

    private City city;
    private TextView text, info;
    private View close_button;

    public DownlineFilterCityItem(Context context) {
        this(context, null);
    }

    public DownlineFilterCityItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_downline_filter_city, this);
        text = findViewById(R.id.text);
        info = findViewById(R.id.info);
        close_button = findViewById(R.id.close_button);
    }

    /**
     * Until this is called, getCity returns null.
     */
    public void setCity(City city) {
        this.text.setText(city.city);
        this.info.setText(city.label);
        this.city = city;
    }

    public void setOnCloseButtonClickListener(final View.OnClickListener listener) {
        // Passes this item rather than the button as the clicked view, so one listener can serve
        // many chips.
        close_button.setOnClickListener(view -> {
            listener.onClick(DownlineFilterCityItem.this);
        });
    }

    public City getCity() {
        return city;
    }
}
