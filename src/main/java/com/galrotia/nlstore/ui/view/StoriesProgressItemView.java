package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One story's bar in StoriesProgressView: a dim track with a white line filled from the left.
 */
public class StoriesProgressItemView extends FrameLayout {

    private final View progress_line;

    public StoriesProgressItemView(Context context) {
        super(context);
        // Alpha 0x66 is 102/255, about 40% opaque white, for the unfilled track.
        setBackgroundColor(0x66FFFFFF);

        progress_line = new View(context);
        progress_line.setBackgroundColor(Color.WHITE);
        // The line spans the whole track and is scaled from its left edge.
        progress_line.setPivotX(0);
        // A new bar starts empty.
        progress_line.setScaleX(0);
        addView(progress_line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** @param value 0.0f - 1.0f, the filled part of the bar */
    public void setProgressValue(float value) {
        // Out-of-range values are clamped. For example -0.2 shows empty and 1.3 shows full.
        if (value < 0) value = 0;
        if (value > 1) value = 1;
        progress_line.setScaleX(value);
    }
}
