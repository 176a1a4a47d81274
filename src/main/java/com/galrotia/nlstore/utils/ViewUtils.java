/*
 * View helpers for finding the hosting Activity, single selection across a ViewGroup's children,
 * hiding the keyboard, converting between dp and px, and sharing text through the system chooser.
 * The selection methods mark the chosen child with setSelected and, for Checkable children,
 * setChecked, and getSelectedView reads the selected flag back. The nested listeners share one
 * TextShare base that holds the chooser title and text and falls back to the clicked TextView's
 * text.
 */
package com.galrotia.nlstore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import com.galrotia.nlstore.R;

public abstract class ViewUtils {
    /**
     * Unwraps the ContextWrapper chain, because a view's context may be a wrapper around the
     * Activity; returns null when the chain ends without an Activity, as with an application
     * context.
     */
    public static Activity getActivity(View v) {
        Context context = v.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Matches by view id, so every child sharing the selected id is selected.
     */
    public static void selectView(ViewGroup item_layout, int selected_item_id) {
        for (int i = 0; i < item_layout.getChildCount(); ++i) {
            View item = item_layout.getChildAt(i);
            item.setSelected(item.getId() == selected_item_id);
            if (item instanceof Checkable) {
                ((Checkable)item).setChecked(item.getId() == selected_item_id);
            }
        }
    }

    /**
     * Matches by identity, so at most one child ends up selected.
     */
    public static void selectView(ViewGroup item_layout, View selected_item) {
        for (int i = 0; i < item_layout.getChildCount(); ++i) {
            View item = item_layout.getChildAt(i);
            item.setSelected(item == selected_item);
            if (item instanceof Checkable) {
                ((Checkable)item).setChecked(item == selected_item);
            }
        }
    }

    public static void selectNothing(ViewGroup item_layout) {
        for (int i = 0; i < item_layout.getChildCount(); ++i) {
            View item = item_layout.getChildAt(i);
            item.setSelected(false);
            if (item instanceof Checkable) {
                ((Checkable)item).setChecked(false);
            }
        }
    }

    @Nullable
    public static View getSelectedView(ViewGroup item_layout) {
        View selected_view = null;
        // Stops at the first child whose selected flag is set; returns null for a layout with no
        // children.
        for (int i = 0; i < item_layout.getChildCount(); ++i) {
            selected_view = item_layout.getChildAt(i);
            if (selected_view.isSelected())
                break;
        }
        return selected_view;
    }

    public static void hideKeyboard(@Nullable View view) {
        if (view != null) {
            // The window token ties the request to the window that holds the view.
            InputMethodManager imm = (InputMethodManager)
                    view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int pxFromDp(final Context context, final float value_in_dp) {
        // Truncates: 15 dp at density 1.5 is 22.5, which gives 22 px.
        return (int)(value_in_dp * context.getResources().getDisplayMetrics().density);
    }

    public static float dpFromPx(final Context context, final float value_in_px) {
        // Inverse of pxFromDp with no rounding: 32 px at density 2.0 gives 16.0 dp.
        return value_in_px * 1.f / context.getResources().getDisplayMetrics().density;
    }

    public static void shareUrl(Context context, String url) {
        new ShareCompat.IntentBuilder(context)
                .setType("text/plain")
                .setChooserTitle(R.string.cart_share_create_title)
                .setText(url)
                .startChooser();
    }

    /**
     * Holds the chooser title and the text to share; a null or empty title falls back to the
     * default share-title resource.
     */
    private abstract static class TextShare {
        protected Activity activity;
        protected String title, text;

        protected TextShare(@NonNull Activity activity,
                            @Nullable String title,
                            String text) {
            this.activity = activity;
            this.title = (title == null || title.isEmpty()) ?
                    activity.getString(R.string.share_text_title_default) : title;
            this.text = text;
        }

        /**
         * Resolves the title resource before delegating, so the empty-title fallback above still
         * applies.
         */
        protected TextShare(@NonNull Activity activity, int title_res_id, String text) {
            this(activity, activity.getString(title_res_id), text);
        }

        protected TextShare(@NonNull Activity activity, int titleResId) {
            this(activity, titleResId, null);
        }

        /**
         * Reads the clicked TextView's text only when no text was given and stores it in the
         * field, so later shares reuse that first text. Returns true only when a chooser was
         * started.
         */
        protected boolean share(View v) {
            if ((text == null || text.isEmpty()) && v instanceof TextView) {
                text = ((TextView)v).getText().toString();
            }

            if (text != null && !text.isEmpty()) {
                new ShareCompat
                        .IntentBuilder(activity)
                        .setType("text/plain")
                        .setChooserTitle(title)
                        .setText(text)
                        .startChooser();
                return true;
            }
            return false;
        }
    }

    public static class ClickToShareTextListener extends TextShare implements View.OnClickListener {
        public ClickToShareTextListener(Activity activity, int title_res_id, String text) {
            super(activity, title_res_id, text);
        }

        @Override
        public void onClick(View v) {
            share(v);
        }
    }

    public static class LongClickToShareTextListener extends TextShare implements View.OnLongClickListener {
        public LongClickToShareTextListener(Activity activity, int title_res_id, String text) {
            super(activity, title_res_id, text);
        }

        public LongClickToShareTextListener(Activity activity, int title_res_id) {
            super(activity, title_res_id);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning share's result leaves the long press unconsumed when there was nothing to
            // share.
            return share(v);
        }
    }
}
