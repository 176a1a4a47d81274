/*
 * A delivery field whose value is a YandexPoint picked on a map. Tapping the view starts
 * MapYandexActivity for the current city. set_value shows the point's address and flat, and later
 * edits to the flat box are written back into the held point. setCity must be called before a tap
 * for the map to receive a city; otherwise null is passed.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.ui.activity.MapYandexActivity;

public class DeliveryFieldYandex extends DeliveryFieldRequestable<MapYandexActivity.YandexPoint> implements TextWatcher {
    private City city = null;
    private MapYandexActivity.YandexPoint value;
    private TextView street_house_view = findViewById(R.id.street_house_view);
    private EditText flat_view = findViewById(R.id.flat_view);

    public DeliveryFieldYandex(@NonNull Context context, @Nullable ChangeListener changeListener) {
        super(context, R.layout.view_delivery2_delivery_yandex, Destiny.YANDEX_MAP, changeListener);

        flat_view.addTextChangedListener(this);

        // The click is handled on the whole field view, and city is read at tap time, so a later
        // setCity still takes effect.
        setOnClickListener(view -> {
            MapYandexActivity.start(context, city);
        });
    }

    @Override
    public void set_value(MapYandexActivity.YandexPoint value) {
        this.value = value;
        street_house_view.setText(value != null ? value.toString() : "");
        // The watcher is detached while the flat is set in code, so afterTextChanged doesn't write
        // the same flat back or fire an extra on_change; on_change then runs once below.
        flat_view.removeTextChangedListener(this);
        // The flat box is only editable once a point exists, since edits need a point to be stored
        // into.
        flat_view.setEnabled(value != null);
        flat_view.setText(value == null ? null : value.flat);
        flat_view.addTextChangedListener(this);
        on_change();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if(value != null) {
            // Changes the point object in place, so any holder of the reference returned by
            // get_value sees the new flat.
            value.flat = s.toString();
            on_change();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public MapYandexActivity.YandexPoint get_value() {
        return value;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @NonNull
    public DeliveryFieldYandex setCity(City city) {
        this.city = city;
        return this;
    }
}
