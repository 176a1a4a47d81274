/*
 * An abstract collapsible card for one starter offer. It shows the title, price and PV, a
 * two-column grid of position cards, a buy button, and an info panel whose description,
 * composition and use tabs are rendered as HTML. Each position's variant list becomes a
 * StartOfferPositionView. The buy button stays clickable, but it calls onCartButtonClick with the
 * chosen variant ids only when the pack may be bought and every position has an available variant.
 * Subclasses decide what onCartButtonClick does.
 */
package com.galrotia.nlstore.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.starter_offers.StartOffersResponse;
import com.galrotia.nlstore.network.NLUrls;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class StartOfferView extends FrameLayout {
    private static final String LOG_TAG = "START_OFFER_V";

    private View
            layout_title,
            mark_expand_up,
            mark_expand_down,
            layout_container,
            offer_tab_layout,
            offer_tab_button_description,
            offer_tab_button_composition,
            offer_tab_button_use;

    private TextView
            offer_title,
            offer_price_view,
            offer_pv_view,
            cart_button,
            info_button,
            offer_tab_title;

    private ViewGroup
            layout_1,
            layout_2,
            offer_tab_buttons_layout;

    private WebView offer_tab_text;

    public StartOfferView(Activity activity, Country selected_country, StartOffersResponse.Offer offer, boolean can_buy_starter_pack) {
        super(activity);

        inflate(activity, R.layout.view_start_offer, this);

        layout_title = findViewById(R.id.layout_title);
        mark_expand_up = findViewById(R.id.mark_expand_up);
        mark_expand_down = findViewById(R.id.mark_expand_down);
        layout_container = findViewById(R.id.layout_container);
        offer_title = findViewById(R.id.offer_title);
        layout_1 = findViewById(R.id.layout_1);
        layout_2 = findViewById(R.id.layout_2);
        offer_price_view = findViewById(R.id.offer_price_view);
        offer_pv_view = findViewById(R.id.offer_pv_view);
        cart_button = findViewById(R.id.cart_button);
        info_button = findViewById(R.id.info_button);

        offer_tab_buttons_layout = findViewById(R.id.offer_tab_buttons_layout);
        offer_tab_layout = findViewById(R.id.offer_tab_layout);
        offer_tab_button_description = findViewById(R.id.offer_tab_button_description);
        offer_tab_button_composition = findViewById(R.id.offer_tab_button_composition);
        offer_tab_button_use = findViewById(R.id.offer_tab_button_use);
        offer_tab_title = findViewById(R.id.offer_tab_title);
        offer_tab_text = findViewById(R.id.offer_tab_text);

        // The currency sign comes from the selected country's string resource and is passed to
        // formatDecimal with the price.
        String currency = getResources().getString(selected_country.currency_sign_res);

        // Tapping the title toggles the body and swaps which expand arrow is visible.
        layout_title.setOnClickListener((view) -> {
            if (layout_container.getVisibility() == VISIBLE) {
                layout_container.setVisibility(GONE);
                mark_expand_up.setVisibility(GONE);
                mark_expand_down.setVisibility(VISIBLE);
            } else {
                layout_container.setVisibility(VISIBLE);
                mark_expand_up.setVisibility(VISIBLE);
                mark_expand_down.setVisibility(GONE);
            }
        });

        offer_title.setText(offer.title);
        offer_price_view.setText(StringUtils.formatDecimal(offer.price, currency));
        offer_pv_view.setText(StringUtils.formatDecimal(offer.pv, "PV"));

        boolean all_available = true;
        for (List<StartOffersResponse.PositionVariant> position_variants: offer.positions) {
            StartOfferPositionView offer_position_view = new StartOfferPositionView(getContext(), position_variants, null);

            // Each new card goes to the column with fewer children, and ties go to layout_1. For
            // five positions, layout_1 gets the 1st, 3rd and 5th, and layout_2 gets the 2nd and
            // 4th.
            if (layout_1.getChildCount() > layout_2.getChildCount()) {
                layout_2.addView(offer_position_view);
            } else {
                layout_1.addView(offer_position_view);
            }

            // A position counts as available when at least one of its variants is available, so an
            // empty variant list counts as unavailable. A single position with no available
            // variant makes the whole pack unavailable.
            boolean one_position_available = false;
            for (StartOffersResponse.PositionVariant position: position_variants) {
                if (position.available) {
                    one_position_available = true;
                    break;
                }
            }

            if (!one_position_available) {
                all_available = false;
            }
        }

        // A grey background marks the button as disabled for either reason, but the text changes
        // only when stock is unavailable. The click handler still runs and explains the reason
        // with a toast.
        if (!can_buy_starter_pack || !all_available) {
            cart_button.setBackgroundResource(R.drawable.background_button_grey);
        }

        if (!all_available) {
            cart_button.setText(R.string.start_offer_button_not_available);
        }

        // An effectively final copy of the loop result, so the click lambda can capture it.
        boolean finalAll_available = all_available;

        cart_button.setOnClickListener((v) -> {
            if (!can_buy_starter_pack) {
                Toast.makeText(getContext(), R.string.start_offer_message_cant_buy, Toast.LENGTH_LONG).show();
            } else if (!finalAll_available) {
                Toast.makeText(getContext(), R.string.start_offer_message_pack_not_available, Toast.LENGTH_LONG).show();
            } else {
                // Ids are collected column by column, all of layout_1 first and then all of
                // layout_2, so the list does not follow the order of offer.positions. Example:
                // positions A to E give ids in the order A, C, E, B, D.
                List<Integer> variants_ids = new ArrayList<>();
                for (int index = 0; index < layout_1.getChildCount(); index++) {
                    View child = layout_1.getChildAt(index);
                    if (child instanceof StartOfferPositionView) {
                        variants_ids.add(((StartOfferPositionView) child).get_chosen_variant().id);
                    }
                }
                for (int index = 0; index < layout_2.getChildCount(); index++) {
                    View child = layout_2.getChildAt(index);
                    if (child instanceof StartOfferPositionView) {
                        variants_ids.add(((StartOfferPositionView) child).get_chosen_variant().id);
                    }
                }
                Log.d(LOG_TAG, variants_ids.toString());

                onCartButtonClick(variants_ids);
            }
        });

        info_button.setOnClickListener((view) -> {
            // Toggles the tab buttons and the tab content together and swaps the button's label.
            if (offer_tab_layout.getVisibility() == VISIBLE) {
                offer_tab_buttons_layout.setVisibility(GONE);
                offer_tab_layout.setVisibility(GONE);
                info_button.setText(R.string.start_offer_info_button_show);
            } else {
                offer_tab_buttons_layout.setVisibility(VISIBLE);
                offer_tab_layout.setVisibility(VISIBLE);
                info_button.setText(R.string.start_offer_info_button_hide);
            }
        });

        // Every link tapped in the HTML is opened through an external ACTION_VIEW intent instead
        // of inside the WebView. Returning true keeps the WebView on the current page, and a
        // failure to start the activity is only logged.
        offer_tab_text.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Log.e(LOG_TAG, "href error: " + e.getMessage());
                }
                return true;
            }
        });
        offer_tab_text.getSettings().setDefaultFontSize(14);

        offer_tab_button_description.setOnClickListener((v) -> {
            ViewUtils.selectView(offer_tab_buttons_layout, v);
            offer_tab_title.setText(R.string.product_screen_tab_description_title);
            // The HTML passes through repairHtmlImgTags before it is loaded with no base URL. The
            // other two tabs follow the same steps with their own text and title.
            String html = NLUrls.repairHtmlImgTags(activity, offer.description);
            offer_tab_text.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        });
        // Selects the description tab up front so the panel already has content the first time it
        // is shown. It runs before the other tabs get their handlers, which it does not need.
        offer_tab_button_description.callOnClick();

        offer_tab_button_composition.setOnClickListener((v) -> {
            ViewUtils.selectView(offer_tab_buttons_layout, v);
            offer_tab_title.setText(R.string.product_screen_tab_composition_title);
            String html = NLUrls.repairHtmlImgTags(activity, offer.consist);
            offer_tab_text.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        });

        offer_tab_button_use.setOnClickListener((v) -> {
            ViewUtils.selectView(offer_tab_buttons_layout, v);
            offer_tab_title.setText(R.string.product_screen_tab_use_title);
            String html = NLUrls.repairHtmlImgTags(activity, offer.prepare);
            offer_tab_text.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        });
    }

    protected abstract void onCartButtonClick(List<Integer> chosen_ids);
}
