/*
 * Link handling for a TextView that hands the tapped URLSpan to a subclass instead of opening it.
 * On finger-up it maps the touch point into text layout coordinates and looks up the span under
 * that character; other touch actions go to LinkMovementMethod.
 */
package com.galrotia.nlstore.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class TextViewLinkHandler extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // Subtracting the padding and adding the scroll turns view coordinates into layout
                // coordinates, so the offset lookup below matches the drawn text even when the
                // view is scrolled.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-width range returns the spans that cover the character at off; when spans
                // overlap, only the first is reported.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                if (link.length != 0) {
                    onLinkClick(link[0]);
                }
                // Every finger-up is consumed here, whether or not it hit a link, so the
                // superclass never receives it.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public abstract void onLinkClick(URLSpan urlSpan);
}
