/*
 * A horizontal row of equal-width StoriesProgressItemView segments, one per story, that shows
 * playback progress. setCount rebuilds the segments. setProgressPosition fills every segment
 * before the current one and empties the rest, and setProgressValue then partly fills the current
 * segment. Tapping a segment reports its index through OnItemClickListener.
 */
package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.galrotia.nlstore.R;

public class StoriesProgressView extends LinearLayout {
    private int count = 0;
    /**
     * Upper bound for both the segment count and the position.
     */
    public final int MAX_COUNT = 30;
    private int position;
    private float value;
    /**
     * One params object shared by every segment. Zero width with weight 1 splits the row evenly,
     * and each segment gets a horizontal margin on both sides.
     */
    private final LayoutParams itemLayoutParams;
    private OnItemClickListener listener;
    /**
     * Reads the index that setCount stores as the view's tag. Taps are ignored until a listener is
     * set.
     */
    private final OnClickListener view_listener = view -> {
        if (listener == null) return;

        Object tag = view.getTag();

        if (tag instanceof Integer) {
            listener.onItemClick((Integer) tag);
        }
    };

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);

        int layoutHeight = getResources().getDimensionPixelSize(R.dimen.stories_progress_height);
        int layoutHorizontalMargin = getResources().getDimensionPixelSize(R.dimen.stories_progress_padding_h);

        itemLayoutParams = new LayoutParams(0, layoutHeight);
        itemLayoutParams.setMargins(layoutHorizontalMargin, 0, layoutHorizontalMargin, 0);
        itemLayoutParams.weight = 1;
    }

    public void setCount(int count) {
        // Negative counts become 0, and counts above MAX_COUNT are cut to it. Example:
        // setCount(45) builds 30 segments.
        if (count < 0) {
            this.count = 0;
        } else {
            this.count = Math.min(count, MAX_COUNT);
        }

        // The old segments are dropped, so progress must be set again after the count changes.
        removeAllViews();

        for (int i = 0; i < this.count; i++) {
            StoriesProgressItemView storiesProgressItem = new StoriesProgressItemView(getContext());
            storiesProgressItem.setLayoutParams(itemLayoutParams);
            storiesProgressItem.setTag(i);
            storiesProgressItem.setOnClickListener(view_listener);

            addView(storiesProgressItem);
        }
    }

    public void setProgressPosition(int position) {
        if (position < 0) {
            this.position = 0;
        } else {
            this.position = Math.min(position, MAX_COUNT);
        }

        // Resets the partial fill so the current segment starts empty.
        this.value = 0;

        for (int i = 0; i < getChildCount(); i++) {
            // Every child is cast to StoriesProgressItemView, which holds because setCount adds
            // only those.
            StoriesProgressItemView storiesProgressItemView = (StoriesProgressItemView) getChildAt(i);
            // Example: position 2 out of 5 segments fills segments 0 and 1 and empties segments 2,
            // 3 and 4.
            storiesProgressItemView.setProgressValue(i < this.position ? 1.0f : 0.0f);
        }
    }

    /**
     * Value is clamped to 0..1 and applied to the item at the current position. When the
     * position is not below the child count, no item is updated.
     */
    public void setProgressValue(float value) {
        if (value < 0.0f) {
            this.value = 0.0f;
        } else {
            this.value = Math.min(value, 1.0f);
        }

        StoriesProgressItemView storiesProgressItemView = (StoriesProgressItemView) getChildAt(position);
        if (storiesProgressItemView != null) {
            storiesProgressItemView.setProgressValue(this.value);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
