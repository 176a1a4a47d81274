/*
 * Lists delivery pick-up offices in a dialog and hands the tapped one back to the caller.
 * setPoints inflates one row per office, stores the office as the row's tag and points the row's
 * clicks at onClick. onClick passes the tagged office to the listener and closes the dialog.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DeliveryOffices;

import java.util.Collection;

public class DeliveryPickUpPointsDialog extends Dialog implements View.OnClickListener {

    private OnClickListener listener;
    private LayoutInflater inflater;
    private ViewGroup list_layout;

    public DeliveryPickUpPointsDialog(Context context, OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delivery_pick_up_points);

        list_layout = findViewById(R.id.list_layout);
    }

    /**
     * list_layout is only assigned in onCreate, so the dialog must be created first, for example
     * by show(). Existing rows are removed, so each call replaces the list rather than appending
     * to it.
     */
    public void setPoints(Collection<DeliveryOffices.OfficeEx> points) {
        list_layout.removeAllViews();
        for(DeliveryOffices.OfficeEx point : points) {
            View map_item = inflater.inflate(R.layout.frame_map_marker_delivery, null);
            StringBuilder text = new StringBuilder();
            text.append(point.type.title).append('\n');
            TextView textView = map_item.findViewById(R.id.text);
            // Without details a row shows only the type title. The minimum-price line is added
            // only when that text is non-null and non-empty.
            if(point.details != null) {
                text.append(point.details.name).append('\n');
                text.append(point.details.description).append('\n');
                text.append(point.details.address).append('\n');
                text.append(point.details.working_hours);
                if (point.details.min_price_verbose != null
                        && !point.details.min_price_verbose.isEmpty()) {
                    text.append('\n').append(point.details.min_price_verbose);
                }
            }
            textView.setText(text.toString());
            // The tag carries the office to onClick, which is how a tapped row is mapped back to
            // its office.
            map_item.setTag(point);
            map_item.setOnClickListener(this);
            list_layout.addView(map_item);
        }
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Views without an office tag are ignored and leave the dialog open.
        if(tag instanceof DeliveryOffices.OfficeEx) {
            listener.onClick((DeliveryOffices.OfficeEx)tag);
            dismiss();
        }
    }

    public interface OnClickListener {
        void onClick(DeliveryOffices.OfficeEx office);
    }
}
