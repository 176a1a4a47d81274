/*
 * Popup holding a NumberPicker for a quantity from 0 to 999, shown just above a given view with a
 * preset value. The constructor builds the picker and sizes it from dimension resources. show sets
 * the value and places the popup at the view's window position. A private RecyclerView adapter
 * makes 1000 numbered rows, with spacers on the first and last.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.R;

public class NumberPopupPicker extends PopupWindow {

    /**
     * Adapter row count; rows are numbered 0 to LIMIT - 1, matching the picker range.
     */
    private static final int LIMIT = 1000;
    NumberPicker numberPicker;

    private LayoutInflater layoutInflater;

    public NumberPopupPicker(Context context) {
        super(new NumberPicker(context));
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        numberPicker =new NumberPicker(context);
        numberPicker.setBackground(context.getResources().getDrawable(R.drawable.background_number_picker));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(999);
        // With wrapping off, the wheel stops at 0 and 999 instead of cycling.
        numberPicker.setWrapSelectorWheel(false);
        setContentView(numberPicker);
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.popup_number_picker_width));
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_number_picker_height));

        // Focusable lets the popup take key input, so the back key dismisses it.
        setFocusable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
    }

    public void show(View view, int quantity) {
        // With wrapping off, NumberPicker clamps a quantity outside 0..999 to the nearest end.
        numberPicker.setValue(quantity);
        // Holds the view's x and y in its window. The 100 px lift below is raw pixels, not
        // density-scaled.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        //shows the picker slightly above the source view
        showAtLocation(view, Gravity.NO_GRAVITY, location[0], location[1]-100);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        @NonNull
        @Override
        public Adapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(layoutInflater.inflate(R.layout.view_number_picker_item, null));
        }

        @Override
        public void onBindViewHolder(@NonNull Adapter.VH holder, int position) {
            // The position is the shown number. Only row 0 and row 999 get their spacer.
            holder.quantity_view.setText(position + "");
            holder.top_space.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.bottom_space.setVisibility(position == 999 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return LIMIT;
        }

        class VH extends RecyclerView.ViewHolder {
            TextView quantity_view;
            View top_space;
            View bottom_space;


            VH(View itemView) {
                super(itemView);
                quantity_view = itemView.findViewById(R.id.quantity_view);
                top_space = itemView.findViewById(R.id.top_space);
                bottom_space = itemView.findViewById(R.id.bottom_space);
            }
        }

    }
}
