/*
 * Shows store information for one country at a time: a spinner picks a CountryInfo entry, and tabs
 * for payment, shipping, refund and ww-info fill container_view from that entry's arrays. The
 * spinner changes country either by a user pick or when cityVM.country_ld reports a country. Each
 * change sets info, shows or hides the refund tab, and clicks a tab in code so the content is
 * rebuilt. The tab strip is moved between tabs_layout1 and tabs_layout2 while the page scrolls, so
 * it stays docked at the top. tab_scroll_flag stops those clicks made in code from scrolling the
 * page.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.info.AboutItems;
import com.galrotia.nlstore.module.info.CountryInfo;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.ui.view.ExpandableInfoView;
import com.galrotia.nlstore.ui.view.HtmlTextView;
import com.galrotia.nlstore.utils.ViewUtils;

public class Info2Fragment extends Fragment {

    /**
     * Argument key: when it is true, the first country selection opens the ww-info tab instead of
     * payment.
     */
    public static final String WW_INFO_KEY = "WW_INFO_KEY";

    private static final String LOG_TAG = "INFO_FRAG2";

    private CityVM cityVM;
    private UserVM userVM;

    private ScrollView scroll_view;
    private Spinner country_spinner;
    private TextView phone_view;
    private TextView phone_info_view;
    private HorizontalScrollView tabs_view;
    private ViewGroup tabs_container;
    private ViewGroup tabs_layout1;
    private ViewGroup tabs_layout2;
    private View tab_payment;
    private View tab_shipping;
    private View tab_refund;
    private View tab_ww_info;
    private ViewGroup container_view;

    /**
     * The country currently selected; it is null until the spinner's first selection, and while it
     * is null the tab listener only clears the content.
     */
    private CountryInfo info;

    /**
     * While it is false, a tab click does not scroll the page to the tabs; onItemSelected clears
     * it around its own performClick so a country change does not move the page, then sets it
     * again so user taps do scroll.
     */
    boolean tab_scroll_flag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");
        return inflater.inflate(R.layout.fragment_info2, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The view models come from the application object, so they are shared with every screen
        // that uses them.
        NLApp app = (NLApp)getActivity().getApplication();
        cityVM = app.getCityVM();
        userVM = app.getUserVM();

        scroll_view = rootView.findViewById(R.id.scroll_view);
        country_spinner = rootView.findViewById(R.id.country_spinner);
        phone_view = rootView.findViewById(R.id.phone_view);
        phone_info_view = rootView.findViewById(R.id.phone_info_view);
        tabs_view = rootView.findViewById(R.id.tabs_view);
        tabs_container = rootView.findViewById(R.id.tabs_container);
        tabs_layout1 = rootView.findViewById(R.id.tabs_layout1);
        tabs_layout2 = rootView.findViewById(R.id.tabs_layout2);
        tab_payment = rootView.findViewById(R.id.tab_payment);
        tab_shipping = rootView.findViewById(R.id.tab_shipping);
        tab_refund = rootView.findViewById(R.id.tab_refund);
        tab_ww_info = rootView.findViewById(R.id.tab_ww_info);
        container_view = rootView.findViewById(R.id.container_view);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Keeps the content area at least as tall as the viewport minus the pinned strip, so
            // the page can always scroll far enough for the strip to dock at the top.
            // setMinimumHeight asks for a new layout even for the same value, and a layout calls this
            // listener again: set it only when it changes, or the screen is laid out on every frame.
            int min_height = scroll_view.getHeight() - tabs_layout2.getHeight();
            if (container_view.getMinimumHeight() != min_height)
                container_view.setMinimumHeight(min_height);
        });
        // Moves the tab strip between the two layouts so it stays pinned once scrolled past
        scroll_view.setOnScrollChangeListener((v, scroll_x, scroll_y, old_scroll_x, old_scroll_y) -> {
            // The strip docks once the scroll offset reaches tabs_layout1's top and returns once
            // the offset is back at or above it; for example, with that top at 400, scroll_y 400
            // docks it. indexOfChild tells which layout holds the strip, so each move happens once
            // per crossing.
            if(tabs_layout1.indexOfChild(tabs_view) >= 0 && scroll_y >= tabs_layout1.getTop()) {
                // The removal must come first, because a view can have only one parent and addView
                // throws IllegalStateException while it still has one.
                tabs_layout1.removeView(tabs_view);
                tabs_layout2.addView(tabs_view);
            } else if(tabs_layout2.indexOfChild(tabs_view) >= 0 && scroll_y <= tabs_layout1.getTop()) {
                tabs_layout2.removeView(tabs_view);
                tabs_layout1.addView(tabs_view);
            }
        });

        // The adapter lists all CountryInfo values in declaration order, so a spinner position
        // equals the enum ordinal; onItemSelected and the country_ld observer both rely on this.
        country_spinner.setAdapter(new ArrayAdapter<CountryInfo>(getContext(), R.layout.item_spinner, CountryInfo.values()) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The cast needs item_spinner's root to be a TextView; its text is replaced with
                // the country name instead of the item's toString().
                TextView view =  (TextView) super.getView(position, convertView, parent);
                view.setText((getItem(position)).country.country_name);
                return view;
            }
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                TextView view =  (TextView) super.getDropDownView(position, convertView, parent);
                view.setText((getItem(position)).country.country_name);
                return view;
            }
        });

        country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The arguments are read once, when the listener is made; show_ww_info_flag is cleared
            // on the first selection, so later country changes open payment.
            private final Bundle arguments = getArguments();
            private boolean show_ww_info_flag = (arguments != null && arguments.getBoolean(WW_INFO_KEY));
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                info = CountryInfo.values()[i];
                // Countries with no refund entry have no refund tab at all.
                tab_refund.setVisibility(info.refund != null ? View.VISIBLE : View.GONE);
                tab_scroll_flag = false;
                if(show_ww_info_flag) {
                    show_ww_info_flag = false;
                    // performClick runs tabsOnclickListener at once, so info is already the new
                    // country and tab_scroll_flag is false during the rebuild.
                    tab_ww_info.performClick();
                }
                else {
                    tab_payment.performClick();
                }
                tab_scroll_flag = true;
                // The phone click handler dials this text as it is shown.
                phone_view.setText(info.phone);
                phone_info_view.setText(info.supportDetails);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        tab_payment.setOnClickListener(tabsOnclickListener);
        tab_shipping.setOnClickListener(tabsOnclickListener);
        tab_refund.setOnClickListener(tabsOnclickListener);
        tab_ww_info.setOnClickListener(tabsOnclickListener);

        // A country from the city view model selects the matching entry; when the position
        // changes, the spinner calls onItemSelected, which rebuilds the tabs.
        cityVM.country_ld.observe(Info2Fragment.this, country -> {
            CountryInfo countryInfo = CountryInfo.fromCountry(country);
            country_spinner.setSelection(countryInfo.ordinal());
        });
        phone_view.setOnClickListener(view -> {
            try {
                String phone = ((TextView)view).getText().toString();
                // appendPath percent-encodes the number as one path segment of a tel: URI.
                Uri uri = new Uri.Builder()
                        .scheme("tel")
                        .appendPath(phone)
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(Info2Fragment.this.getContext(), R.string.error_unknown, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called when an item expands; it scrolls so the item's top, measured inside its parent, is
     * offset by tabs_layout1's top: an item at 250 under a layout top of 400 gives 650. post
     * defers this until the layout caused by the expansion has run, so the positions are current.
     */
    private void scroll_in_container(View expand_view) {
        scroll_view.post(() -> {
            scroll_view.smoothScrollTo(0, tabs_layout1.getTop() + expand_view.getTop());
        });
    }

    /**
     * One listener for the four tabs: it marks the tab as selected, centres it in the strip,
     * scrolls the page to the tabs when allowed, and rebuilds the content for info.
     */
    private final View.OnClickListener tabsOnclickListener = (View v) -> {
        ViewUtils.selectView(tabs_container, v);
        // Centring puts the tab's middle at the middle of the viewport: a width of 1000 and a tab
        // at 1200 that is 200 wide give 1200 + 100 - 500 = 800; HorizontalScrollView clamps
        // results outside its range, such as negatives.
        tabs_view.smoothScrollTo(-tabs_view.getWidth()/2 + v.getLeft() + v.getWidth()/2, 0);
        if(tab_scroll_flag)
            scroll_view.smoothScrollTo(0, tabs_layout1.getTop());
        // The content is cleared before the null check, so no content from a previous country
        // stays on screen.
        container_view.removeAllViews();
        if(info == null) return;

        if (v == tab_payment) {
            AboutItems.Payment[] items_arr;
            // The logged-in arrays are used whenever a profile exists; login state is read only at
            // click time, so a change shows after the tab is clicked again.
            if (userVM.profile() != null) items_arr = info.paymentsInfoLoggedIn;
            else items_arr = info.paymentsInfo;
            for (AboutItems.Payment item: items_arr) {
                ExpandableInfoView view = new ExpandableInfoView(getContext());
                view.setTitle(item.title);
                view.setContent(item.html_content);
                view.setExpandListener(Info2Fragment.this::scroll_in_container);
                container_view.addView(view);
            }
        }
        else if (v == tab_shipping) {
            AboutItems.Delivery[] items_arr;
            if (userVM.profile() != null) items_arr = info.deliveryInfoLoggedIn;
            else items_arr = info.deliveryInfo;
            for (AboutItems.Delivery item: items_arr) {
                ExpandableInfoView view = new ExpandableInfoView(getContext());
                view.setTitle(item.title);
                view.setContent(item.html_content);
                view.setExpandListener(Info2Fragment.this::scroll_in_container);
                container_view.addView(view);
            }
        }
        else if (v == tab_refund) {
            // This tab is also hidden when refund is null; the check keeps a click made in code
            // from failing.
            if(info.refund != null) {
                HtmlTextView view = new HtmlTextView(getContext());
                view.setHtmlText(info.refund.html_content);
                // The refund HTML is added bare, not inside an ExpandableInfoView, so it gets the
                // padding here.
                int padding = getResources().getDimensionPixelSize(R.dimen.info_views_padding);
                view.setPadding(padding, padding, padding, padding);
                container_view.addView(view);
            }
        }
        else if (v == tab_ww_info) {
            // ww-info has no logged-in variant, and the array is iterated directly, so every
            // country must supply a non-null wwInfo.
            AboutItems.WWInfo[] items_arr = info.wwInfo;
            for (AboutItems.WWInfo item: items_arr) {
                ExpandableInfoView view = new ExpandableInfoView(getContext());
                view.setTitle(item.title);
                view.setContent(item.html_content);
                view.setExpandListener(Info2Fragment.this::scroll_in_container);
                container_view.addView(view);
            }
        }
    };
}
