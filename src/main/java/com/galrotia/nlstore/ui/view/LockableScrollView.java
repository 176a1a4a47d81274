package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The office screens' name for ScrollProgressView: a ScrollView whose scrolling can be switched
 * off.
 */
public class LockableScrollView extends ScrollProgressView {

    public LockableScrollView(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructor lets layouts declare this view in XML.
     */
    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing false stops the user from scrolling; true allows it again.
     */
    public void setEnableScrolling(boolean enable) {
        set_enable_scroll(enable);
    }
}
