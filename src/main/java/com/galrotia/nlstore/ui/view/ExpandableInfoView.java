package com.galrotia.nlstore.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.galrotia.nlstore.R;

/**
 * Info entry: a title that opens and closes its HTML content on a tap. Opening tells the expand
 * listener, so the screen can scroll the entry into view.
 */
public class ExpandableInfoView extends FrameLayout {
    private TextView title_view;
    private View more_icon_view;
    private HtmlTextView content_view;
    private ExpandListener expand_listener;

    /**
     * Only a Context constructor exists, so this view is built in code, not declared in XML.
     */
    public ExpandableInfoView(@NonNull Context context) {
        super(context);
        inflate(context, R.layout.view_expandable_info, this);
        title_view = findViewById(R.id.title_view);
        more_icon_view = findViewById(R.id.more_icon_view);
        content_view = findViewById(R.id.content_view);

        // The header is the tap target, so links inside the open content stay clickable.
        findViewById(R.id.header_view).setOnClickListener(v -> {
            // The content's visibility is the only open/closed state. No separate flag is kept.
            if (content_view.getVisibility() == VISIBLE) {
                // Closed shows the icon at 0°, open at 180°. Each tap animates from wherever the
                // icon currently is.
                more_icon_view.animate().rotation(0).start();
                content_view.setVisibility(GONE);
            } else {
                more_icon_view.animate().rotation(180).start();
                content_view.setVisibility(VISIBLE);
                // The listener is told only on opening. Closing reports nothing.
                if (expand_listener != null) expand_listener.on_expand(this);
            }
        });
    }

    public void setTitle(@StringRes int title_res) {
        title_view.setText(title_res);
    }

    public void setContent(@StringRes int html_res) {
        content_view.setHtmlText(html_res);
    }

    public void setExpandListener(@Nullable ExpandListener listener) {
        this.expand_listener = listener;
    }

    /**
     * Receives the whole entry, not the tapped header.
     */
    public interface ExpandListener { void on_expand(View expand_view); }
}
