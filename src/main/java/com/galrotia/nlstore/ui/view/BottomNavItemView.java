/*
 * Renders one bottom-navigation item made of an icon, a count badge and a label. Both constructors
 * inflate the same layout. The icon, badge value and label are read from the BottomNavItemView XML
 * attributes at creation, and only the badge can be changed afterwards through setBadgeValue.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrotia.nlstore.R;

import java.util.Locale;

public class BottomNavItemView extends FrameLayout {
    private ImageView item_bottom_nav_bar_icon;
    private TextView item_bottom_nav_bar_badge;
    private TextView item_bottom_nav_bar_label;

    public BottomNavItemView(Context context) {
        this(context, null);
    }

    public BottomNavItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_bottom_nav_bar, this);
        item_bottom_nav_bar_icon = findViewById(R.id.item_bottom_nav_bar_icon);
        item_bottom_nav_bar_badge = findViewById(R.id.item_bottom_nav_bar_badge);
        item_bottom_nav_bar_label = findViewById(R.id.item_bottom_nav_bar_label);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BottomNavItemView , 0, 0);

        int icon_res;
        int badge_value;
        String label;

        try {
            // Attributes are read by index, so these numbers must match the styleable's order:
            // badge 0, icon 1, label 2. Missing attributes give resource 0, badge 0 and a null
            // label. The finally block recycles the array even if a read throws.
            icon_res = ta.getResourceId(1, 0);
            badge_value = ta.getInteger(0, 0);
            label = ta.getString(2);
        } finally {
            ta.recycle();
        }

        setIconRes(icon_res);
        setBadgeValue(badge_value);
        setLabel(label);
    }

    private void setIconRes(int icon_res){
        if(item_bottom_nav_bar_icon != null){
            item_bottom_nav_bar_icon.setImageResource(icon_res);
        }
    }

    /**
     * Example: 5 shows "5", 1200 shows "*", and 0 or any negative value hides the badge. The
     * number is formatted with the default locale, so its digits follow the device language.
     */
    public void setBadgeValue(int bv){
        if(item_bottom_nav_bar_badge != null){
            if(bv > 999){
                item_bottom_nav_bar_badge.setVisibility(VISIBLE);
                item_bottom_nav_bar_badge.setText("*");
            } else if(bv > 0) {
                item_bottom_nav_bar_badge.setVisibility(VISIBLE);
                item_bottom_nav_bar_badge.setText(String.format(Locale.getDefault(), "%d", bv));
            }else {
                item_bottom_nav_bar_badge.setVisibility(GONE);
            }
        }
    }

    private void setLabel(String label){
        if(item_bottom_nav_bar_label != null){
            item_bottom_nav_bar_label.setText(label);

        }
    }
}
