/*
 * Renders HTML markup in a text view and handles taps on its links. Text comes from a styled XML
 * attribute during construction, or later from the setHtmlText overloads. Each non-null call
 * parses the markup and installs a link handler. The handler sends four in-app scheme links to
 * activities or to MainActivity fragments, and every other link goes to the span's own click.
 */
package com.galrotia.nlstore.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.ui.activity.InfoDeliveryRuCourierZonesActivity;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.OrderResultActivity;
import com.galrotia.nlstore.ui.activity.PrivacyPolicyActivity;
import com.galrotia.nlstore.utils.TextViewLinkHandler;
import com.galrotia.nlstore.utils.ViewUtils;

public class HtmlTextView extends AppCompatTextView {

    private static final String LOG_TAG = "HTML_TEXT_VIEW";

    public HtmlTextView(Context context) {
        super(context, null);
        init(null);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * All three constructors call this. Black text is applied even for views created in code,
     * which skip attribute parsing.
     */
    private void init(AttributeSet attrs) {
        setTextColor(Color.BLACK);

        if(attrs == null) {
            return;
        }

        // Index 0 is the HTML source, and a missing attribute gives null, which becomes empty
        // text. Any exception is only logged, and the array is recycled in every case.
        TypedArray typed_array = getContext().obtainStyledAttributes(attrs, R.styleable.HtmlTextView, 0, 0);
        try {
            setHtmlText(typed_array.getString(0));
        } catch (Exception e) {
            Log.e(LOG_TAG, "init exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            typed_array.recycle();
        }
    }

    /**
     * Null clears the text but keeps the movement method from an earlier call. From API 24 the
     * compact mode separates block elements with single line breaks. Older platforms use the
     * legacy parser.
     */
    public void setHtmlText(String text) {
        if(text != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            } else {
                setText(Html.fromHtml(text));
            }

            // A new handler replaces the previous one on each call. The first two links must match
            // exactly, while the contacts and history links ignore case.
            setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(URLSpan link_span) {
                    String url = link_span.getURL();
                    if (url.equals("nlstore://info_delivery_ru_courier_zones")) {
                        getContext().startActivity(new Intent(getContext(), InfoDeliveryRuCourierZonesActivity.class));
                    } else if (url.equals("nlstore://privacy_policy_agreement")) {
                        getContext().startActivity(new Intent(getContext(), PrivacyPolicyActivity.class));
                    } else if (url.equalsIgnoreCase("nlstore://contacts")) {
                        // Inside MainActivity the contacts screen is switched in place. Otherwise
                        // MainActivity is started with the tag_contacts extra.
                        Activity activity = ViewUtils.getActivity(HtmlTextView.this);
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).goContactsFragment(false);
                        } else {
                            getContext().startActivity(new Intent(getContext(), MainActivity.class).putExtra("tag_contacts", true));
                        }
                    } else if (url.equalsIgnoreCase("nlstore://history")) {
                        Activity activity = ViewUtils.getActivity(HtmlTextView.this);
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).goHistoryFragment();
                        } else {
                            // From the order result screen, these flags clear the whole task, so
                            // back does not return to the finished order.
                            if (activity instanceof OrderResultActivity) {
                                Intent intent = new Intent(getContext(), MainActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .putExtra("tag_history", true);
                                getContext().startActivity(intent);
                            } else {
                                getContext().startActivity(new Intent(getContext(), MainActivity.class).putExtra("tag_history", true));
                            }
                        }
                    }else {
                        // Any other link keeps the URLSpan default, which opens the URL through an
                        // ACTION_VIEW intent.
                        link_span.onClick(HtmlTextView.this);
                    }
                }
            });
        } else {
            setText("");
        }
    }

    public void setHtmlText(@StringRes int text_res) {
        setHtmlText(getResources().getString(text_res));
    }
}
