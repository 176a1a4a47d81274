/*
 * A ScrollView whose scrolling can be switched off. While disabled it neither intercepts its
 * children's touches nor handles touches itself, so drags do not scroll it.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollProgressView extends ScrollView {

    private boolean enable_scroll = true;

    public ScrollProgressView(Context context) {
        super(context);
    }

    public ScrollProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because of the short-circuit, super is not called while scrolling is disabled, so the
        // ScrollView never sees the gesture and never starts a scroll.
        return enable_scroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return  enable_scroll && super.onTouchEvent(ev);
    }

    public void set_enable_scroll(boolean enable) {
        this.enable_scroll = enable;
    }
}
