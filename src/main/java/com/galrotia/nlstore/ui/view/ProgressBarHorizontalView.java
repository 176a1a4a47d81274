/*
 * Draws a horizontal progress bar by laying out a child line view across a fraction of this view's
 * width. set_progress stores the fraction, and it is re-applied after every layout pass. This
 * means it follows size changes and can be set before the view has a size.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galrotia.nlstore.R;

public class ProgressBarHorizontalView extends FrameLayout {

    private View progress_line;
    private float progress = 0;


    public ProgressBarHorizontalView(Context context) {
        this(context, null);
    }

    public ProgressBarHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_progress_bar_horizontal, this);
        progress_line = findViewById(R.id.progress_line);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // super.onLayout first places the child by its layout params. This call must come after
        // it, because it overrides the line's bounds.
        apply_progress();
    }

    /** @param new_progress 0.0f - 1.0f (0.55  means - 55%) */
    public void set_progress(float new_progress) {

        // The value is clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        if (new_progress<0) new_progress = 0;

        if (new_progress>1) new_progress = 1;

        progress = new_progress;
        apply_progress();
    }

    private void apply_progress() {
        // The width is truncated: 0.55 of 201 px is 110.55, drawn as 110 px. Before the first
        // layout getWidth is 0, so the line stays empty until onLayout runs.
        progress_line.layout(0, 0, (int)(progress*getWidth()), getHeight());
    }
}
