/*
 * Shows a manager's personal office with three tabs: a general summary, registration shortcuts and
 * a filterable client list. On each resume it reads the cached profile from UserVM and stops early
 * unless the user is a manager. Otherwise it subscribes to RxJava streams from the user, settings,
 * client-list and promo view models and starts their fetches, so each later event redraws the
 * matching views. Three summary circles sit side by side, placed by translationX offsets, and
 * buttons or a horizontal drag animate them into one of three fixed positions. The nested adapter
 * turns one ClientListResponse into a header row plus client or card rows, according to the chosen
 * filter.
 */
package com.galrotia.nlstore.ui.fragment;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.banners.BannersVM;
import com.galrotia.nlstore.module.banners.NgBanner;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.promo.PromoResponse;
import com.galrotia.nlstore.module.promo.PromoVM;
import com.galrotia.nlstore.module.user.ManagerInfoResponse;
import com.galrotia.nlstore.module.user.MoneyBalance;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.ReferralLink;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.client_list.Client;
import com.galrotia.nlstore.module.user.client_list.ClientListResponse;
import com.galrotia.nlstore.module.user.client_list.ClientListVM;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.activity.WebActivity;
import com.galrotia.nlstore.ui.view.LockableScrollView;
import com.galrotia.nlstore.ui.view.OfficeRefLinkView;
import com.galrotia.nlstore.ui.view.OfficeValueView;
import com.galrotia.nlstore.utils.DateUtils;
import com.galrotia.nlstore.utils.RoundedTransformation;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every view model is reached through the NLApp reference set in onViewCreated, so onResume relies
 * on onViewCreated having run first for this fragment instance.
 */
public class OfficeManagerFragment extends Fragment {

    /**
     * Tag for the error logs written when the settings pair is incomplete or a banner fails to
     * load.
     */
    private static final String LOG_TAG = "OFFICE_MANAGER_F";
    private NLApp app;
    private LockableScrollView scroll_view;
    private ViewGroup tabs_layout;
    private View tab_general, tab_registration, tab_clients;
    private SwipeRefreshLayout swipe_refresh_layout;
    private View general_layout, registration_layout, clients_layout;
    private TextView name_view;
    private View blocks_layout, block1, block2, block3;
    private View block1_layout, block2_layout, block3_layout;
    private View block1_button, block2_button, block3_button;
    /**
     * Horizontal distance in pixels between neighbouring circles, read once from a dimension
     * resource. All three resting positions are multiples of it, and drag snapping compares
     * against half of it.
     */
    private int translation_value;
    /**
     * Animation length in milliseconds, shared by every circle translation and button fade in the
     * move_to_position methods.
     */
    private long duration = 400;
    /**
     * One decelerating interpolator instance is reused for all circle translations. The button
     * fades set no interpolator and keep the animator's default.
     */
    private TimeInterpolator interpolator = new DecelerateInterpolator();
    private TextView month_view1, month_view2, month_view3;
    private TextView lo_value, lo_label, lo_hint;
    private TextView ko_value, ko_label, ko_hint;
    private TextView reward_value, present_value;
    private TextView reward_label, present_label;
    private TextView reward_hint, present_hint;
    private TextView go_value, go_label, go_hint;
    private View hide_values1_button, hide_values2_button, hide_values3_button;
    private TextView hide_values1_label, hide_values2_label, hide_values3_label;
    private TextView qualification_view;
    private ViewGroup values_layout;
    private View more_value_layout_button, less_value_layout_button;
    private ViewGroup lo_layout, go_layout, referral_layout;
    private View statement_button, downline_button;
    private View manager_registration_button, client_registration_button, cic_registration_button;
    private View client_registration_no_card_button;
    /**
     * Latest manager summary, overwritten on every MANAGER_INFO event. It becomes null when UserVM
     * returns null, and the views then keep their previous values.
     */
    private ManagerInfoResponse managerInfoResponse;
    private UserVM userVM;
    /**
     * Handle to the current user-event subscription. onResume disposes it before subscribing
     * again, and onDestroy disposes it; the settings, client-list and promo handles below follow
     * the same pattern.
     */
    private Disposable user_observer;
    private AppSettingsVM settingsVM;
    private Disposable settings_observer;
    private RecyclerView clients_list_view;
    /**
     * Created once per view in onViewCreated. It receives a new ClientListResponse through the
     * list_data observer registered in onResume.
     */
    private ClientListAdapter clients_list_adapter;
    private TextView clients_list_message;
    /**
     * Fetched lazily from NLApp, either in onResume or on the first tap of the clients tab,
     * whichever runs first.
     */
    private ClientListVM clientListVM;
    private Disposable client_list_observer;
    private View sunny_city_banner;
    private PromoVM promoVM;
    private Disposable promo_observer;
    private ImageView promo_banner;
    private BannersVM bannersVM;
    private ImageView lo_manager_banner;
    private View nbs_banner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_office_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Requires the host application object to be an NLApp; any other Application type throws
        // ClassCastException here.
        app = (NLApp) activity.getApplication();
        // Logs the general-tab screen view on creation, matching the tab that is marked selected
        // just below.
        app.getAnalyticsVM().screen_view(getActivity(), getString(R.string.ga_personal_office_screen));

        swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_layout);
        scroll_view = view.findViewById(R.id.scroll_view);
        tabs_layout = view.findViewById(R.id.tabs_layout);
        tab_general = view.findViewById(R.id.tab_general);
        tab_registration = view.findViewById(R.id.tab_registration);
        tab_clients = view.findViewById(R.id.tab_clients);
        general_layout = view.findViewById(R.id.general_layout);
        registration_layout = view.findViewById(R.id.registration_layout);
        clients_layout = view.findViewById(R.id.clients_layout);

        // The general tab starts selected, so the summary layout and its gestures are what the
        // user first interacts with.
        ViewUtils.selectView(tabs_layout, tab_general);

        // Switching to the general tab re-enables pull-to-refresh and vertical scrolling, which
        // the other two tabs turn off.
        tab_general.setOnClickListener(v -> {
            app.getAnalyticsVM().screen_view(getActivity(), getString(R.string.ga_personal_office_screen));
            general_layout.setVisibility(View.VISIBLE);
            registration_layout.setVisibility(View.GONE);
            clients_layout.setVisibility(View.GONE);
            ViewUtils.selectView(tabs_layout, tab_general);
            swipe_refresh_layout.setEnabled(true);
            scroll_view.setEnableScrolling(true);
        });
        // The registration tab shows only shortcut buttons, so refresh and outer scrolling are
        // turned off while it is visible.
        tab_registration.setOnClickListener(v -> {
            app.getAnalyticsVM().screen_view(getActivity(), getString(R.string.ga_register_manager_section));
            general_layout.setVisibility(View.GONE);
            registration_layout.setVisibility(View.VISIBLE);
            clients_layout.setVisibility(View.GONE);
            ViewUtils.selectView(tabs_layout, tab_registration);
            swipe_refresh_layout.setEnabled(false);
            scroll_view.setEnableScrolling(false);
        });
        // The clients tab turns off refresh and outer scrolling and requests the list only when
        // list_data holds nothing yet. Returning to the tab after a load reuses the data already
        // held.
        tab_clients.setOnClickListener(v -> {
            app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_manager_client_list_screen);
            general_layout.setVisibility(View.GONE);
            registration_layout.setVisibility(View.GONE);
            clients_layout.setVisibility(View.VISIBLE);
            ViewUtils.selectView(tabs_layout, tab_clients);
            swipe_refresh_layout.setEnabled(false);
            scroll_view.setEnableScrolling(false);
            // The lazy lookup covers a tap that arrives before onResume has set the field.
            if (clientListVM == null) clientListVM = app.getClientListVM();
            if (clientListVM.list_data.getValue() == null) {
                clientListVM.get_list();
            }
        });


        name_view = view.findViewById(R.id.name_view);
        blocks_layout = view.findViewById(R.id.blocks_layout);
        block1 = view.findViewById(R.id.block1);
        block2 = view.findViewById(R.id.block2);
        block3 = view.findViewById(R.id.block3);
        block1_layout = view.findViewById(R.id.block1_layout);
        block2_layout = view.findViewById(R.id.block2_layout);
        block3_layout = view.findViewById(R.id.block3_layout);
        block1_button = view.findViewById(R.id.block1_button);
        block2_button = view.findViewById(R.id.block2_button);
        block3_button = view.findViewById(R.id.block3_button);
        month_view1 = view.findViewById(R.id.month_view1);
        month_view2 = view.findViewById(R.id.month_view2);
        month_view3 = view.findViewById(R.id.month_view3);
        lo_value = view.findViewById(R.id.lo_value);
        lo_label = view.findViewById(R.id.lo_label);
        lo_hint = view.findViewById(R.id.lo_hint);
        ko_value = view.findViewById(R.id.ko_value);
        ko_label = view.findViewById(R.id.ko_label);
        ko_hint = view.findViewById(R.id.ko_hint);
        reward_value = view.findViewById(R.id.reward_value);
        present_value = view.findViewById(R.id.present_value);
        reward_label = view.findViewById(R.id.reward_label);
        present_label = view.findViewById(R.id.present_label);
        reward_hint = view.findViewById(R.id.reward_hint);
        present_hint = view.findViewById(R.id.present_hint);
        go_value = view.findViewById(R.id.go_value);
        go_label = view.findViewById(R.id.go_label);
        go_hint = view.findViewById(R.id.go_hint);
        hide_values1_button = view.findViewById(R.id.hide_values1_button);
        hide_values1_label = view.findViewById(R.id.hide_values1_label);
        hide_values2_button = view.findViewById(R.id.hide_values2_button);
        hide_values2_label = view.findViewById(R.id.hide_values2_label);
        hide_values3_button = view.findViewById(R.id.hide_values3_button);
        hide_values3_label = view.findViewById(R.id.hide_values3_label);
        statement_button = view.findViewById(R.id.statement_button);
        downline_button = view.findViewById(R.id.downline_button);

        qualification_view = view.findViewById(R.id.qualification_view);
        values_layout = view.findViewById(R.id.values_layout);
        more_value_layout_button = view.findViewById(R.id.more_value_layout_button);
        less_value_layout_button = view.findViewById(R.id.less_value_layout_button);
        lo_layout = view.findViewById(R.id.lo_layout);
        go_layout = view.findViewById(R.id.go_layout);
        referral_layout = view.findViewById(R.id.referral_layout);

        manager_registration_button = view.findViewById(R.id.manager_registration_button);
        client_registration_button = view.findViewById(R.id.client_registration_button);
        client_registration_no_card_button = view.findViewById(R.id.client_registration_no_card_button);
        cic_registration_button = view.findViewById(R.id.cic_registration_button);

        clients_list_view = view.findViewById(R.id.clients_list_view);
        // A vertical LinearLayoutManager lays out the header row first, then one row per client or
        // card.
        clients_list_view.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps the activity so that row clicks can push detail fragments onto a
        // MainActivity host.
        clients_list_adapter = new ClientListAdapter(activity);
        clients_list_view.setAdapter(clients_list_adapter);
        clients_list_message = view.findViewById(R.id.clients_list_message);

        sunny_city_banner = view.findViewById(R.id.sunny_city_banner);
        nbs_banner = view.findViewById(R.id.nbs_banner);
        promo_banner = view.findViewById(R.id.promo_banner);
        lo_manager_banner = view.findViewById(R.id.lo_manager_banner);

        // Each navigation button pushes a new fragment only when the host is MainActivity; under
        // any other host the tap does nothing.
        manager_registration_button.setOnClickListener(v -> {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new OfficeRegManager1Fragment());
            }
        });
        client_registration_button.setOnClickListener(v -> {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new OfficeCardListFragment());
            }
        });
        client_registration_no_card_button.setOnClickListener(v -> {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new OfficeRegClientFragment());
            }
        });
        cic_registration_button.setOnClickListener(v -> {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new OfficeRegCicFragment());
            }
        });
        sunny_city_banner.setOnClickListener(v -> {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new SunCityFragment());
            }
        });
        // Opens a fixed web address through ACTION_VIEW, letting the system pick the handling app.
        nbs_banner.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://academy.example/"))));

        // Must be read before the first move_to_position1 call, because every target offset there
        // is derived from it.
        translation_value = getResources().getDimensionPixelSize(R.dimen.office_circle_translation);
        // Animates the circles from their layout positions into position 1, so the first circle is
        // centred and the other two lie one and two steps to the right.
        move_to_position1();
        block1_button.setOnClickListener(v -> {
            move_to_position1();
        });
        block2_button.setOnClickListener(v -> {
            move_to_position2();
        });
        block3_button.setOnClickListener(v -> {
            move_to_position3();
        });
        // Asks the immediate parent not to intercept touch events, so horizontal drags over the
        // circles reach the listener below.
        blocks_layout.getParent().requestDisallowInterceptTouchEvent(true);
        // Drags the three circles together with the finger, then snaps them to the nearest resting
        // position when the gesture ends.
        blocks_layout.setOnTouchListener(new View.OnTouchListener() {
            // X coordinate of the previous event, used to move the circles by the delta since the
            // last move rather than since ACTION_DOWN.
            float cur_x = 0f;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // following MOVE and UP events of the same gesture.
                        cur_x = event.getX();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        // Once the finger has moved more than 5 px horizontally since the last
                        // event, refresh and vertical scroll are switched off so the outer views
                        // do not take over the gesture. Both are restored in the default branch.
                        if (Math.abs(cur_x - x) > 5f) {
                            swipe_refresh_layout.setEnabled(false);
                            scroll_view.setEnableScrolling(false);
                        }
                        // Circle 2 is the reference, and circles 1 and 3 are kept exactly one
                        // translation_value to its left and right. For example, with
                        // translation_value 300, block2 at 300 and a 20 px move left, the new
                        // positions are -20, 280 and 580.
                        float offset = block2.getTranslationX();
                        block1.setTranslationX(offset + x - cur_x - translation_value);
                        block2.setTranslationX(offset + x - cur_x);
                        block3.setTranslationX(offset + x - cur_x + translation_value);
                        // Storing the current x makes the next MOVE apply only the new delta.
                        cur_x = x;
                        return true;
                    // UP, CANCEL and any other action snap the circles by block2's offset. With
                    // translation_value 300, an offset below -150 gives position 3, below 150
                    // gives position 2, and anything else gives position 1; for example, 200 snaps
                    // to position 1 and -10 to position 2.
                    default:
                        offset = block2.getTranslationX();
                        if (offset < -0.5f * translation_value) {
                            move_to_position3();
                        } else if (offset < 0.5f * translation_value) {
                            move_to_position2();
                        } else {
                            move_to_position1();
                        }
                        // Turned back on after every non-move event, which undoes the lock set
                        // during dragging.
                        swipe_refresh_layout.setEnabled(true);
                        scroll_view.setEnableScrolling(true);
                        return true;
                }
            }
        });

        statement_button.setOnClickListener(v -> {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new OfficeStatementFragment());
            }
        });
        downline_button.setOnClickListener(v -> {
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).addFragment(new OfficeDownlineFragment());
            }
        });
    }

    /**
     * Position 1 puts circle 1 at 0 and circles 2 and 3 at one and two translation_value steps to
     * the right. With 300 px these are 0, 300 and 600, and only button 1 is fully opaque.
     */
    private void move_to_position1() {
        block1.animate()
            .setDuration(duration)
            .translationX(0f)
            .setInterpolator(interpolator)
            .start();
        block1_button.animate()
            .setDuration(duration)
            .alpha(1f)
            .start();
        block2.animate()
            .setDuration(duration)
            .translationX(translation_value)
            .setInterpolator(interpolator)
            .start();
        block2_button.animate()
            .setDuration(duration)
            .alpha(0.5f)
            .start();
        block3.animate()
            .setDuration(duration)
            .translationX(2 * translation_value)
            .setInterpolator(interpolator)
            .start();
        block3_button.animate()
            .setDuration(duration)
            .alpha(0.5f)
            .start();
    }

    /**
     * Position 2 centres circle 2, giving offsets of -300, 0 and 300 for 300 px steps. Button 2 is
     * opaque and the others fade to half alpha.
     */
    private void move_to_position2() {
        block1.animate()
            .setDuration(duration)
            .translationX(-translation_value)
            .setInterpolator(interpolator)
            .start();
        block1_button.animate()
            .setDuration(duration)
            .alpha(0.5f)
            .start();
        block2.animate()
            .setDuration(duration)
            .translationX(0f)
            .setInterpolator(interpolator)
            .start();
        block2_button.animate()
            .setDuration(duration)
            .alpha(1f)
            .start();
        block3.animate()
            .setDuration(duration)
            .translationX(translation_value)
            .setInterpolator(interpolator)
            .start();
        block3_button.animate()
            .setDuration(duration)
            .alpha(0.5f)
            .start();
    }

    /**
     * Position 3 centres circle 3, giving offsets of -600, -300 and 0 for 300 px steps. Only
     * button 3 keeps full alpha.
     */
    private void move_to_position3() {
        block1.animate()
            .setDuration(duration)
            .translationX(-2 * translation_value)
            .setInterpolator(interpolator)
            .start();
        block1_button.animate()
            .setDuration(duration)
            .alpha(0.5f)
            .start();
        block2.animate()
            .setDuration(duration)
            .translationX(-translation_value)
            .setInterpolator(interpolator)
            .start();
        block2_button.animate()
            .setDuration(duration)
            .alpha(0.5f)
            .start();
        block3.animate()
            .setDuration(duration)
            .translationX(0f)
            .setInterpolator(interpolator)
            .start();
        block3_button.animate()
            .setDuration(duration)
            .alpha(1f)
            .start();
    }

    @Override
    public void onResume() {
        // Everything below re-runs on each resume, so every subscription is disposed and recreated
        // rather than added a second time.
        super.onResume();
        Activity activity = getActivity();
        // A fragment no longer attached to an activity has nothing to render into, so it stops
        // here.
        if (activity == null) return;

        if (userVM == null) userVM = app.getUserVM();
        Profile profile = userVM.profile();
        // For a missing profile or a non-manager user, no subscription or fetch is started, and
        // the views keep whatever they showed before.
        if (profile == null || profile.usertype != Profile.UserType.MANAGER) return;

        name_view.setText(profile.full_name);

        int hero2_draw_res, hero2_text_color;
        // A stored preference picks between the profile's own hero2 background and text colour and
        // the profile's default pair. The choice is applied to all three circle layouts and their
        // texts.
        if (NLPrefs.readShowHero2(activity)) {
            hero2_draw_res = profile.getHero2DrawRes();
            hero2_text_color = profile.getHero2TextColor();
        } else {
            hero2_draw_res = profile.getHero2DrawResDefault();
            hero2_text_color = profile.getHero2TextColorDefault();
        }
        // Captured by the promo and banner callbacks below to round the loaded images.
        int corner_radius = getResources().getDimensionPixelSize(R.dimen.conner_radius);

        block1_layout.setBackgroundResource(hero2_draw_res);
        block2_layout.setBackgroundResource(hero2_draw_res);
        block3_layout.setBackgroundResource(hero2_draw_res);
        lo_value.setTextColor(hero2_text_color);
        lo_label.setTextColor(hero2_text_color);
        ko_value.setTextColor(hero2_text_color);
        ko_label.setTextColor(hero2_text_color);
        reward_value.setTextColor(hero2_text_color);
        reward_label.setTextColor(hero2_text_color);
        reward_hint.setTextColor(hero2_text_color);
        present_value.setTextColor(hero2_text_color);
        present_label.setTextColor(hero2_text_color);
        present_hint.setTextColor(hero2_text_color);
        go_value.setTextColor(hero2_text_color);
        go_label.setTextColor(hero2_text_color);
        month_view1.setTextColor(hero2_text_color);
        month_view2.setTextColor(hero2_text_color);
        month_view3.setTextColor(hero2_text_color);

        // The CIC registration shortcut is clickable only when the profile grants CIC access.
        cic_registration_button.setEnabled(profile.has_cic_access);

        // Disposing the previous subscription first keeps a single handler active after repeated
        // resumes.
        if (user_observer != null) user_observer.dispose();
        user_observer = userVM.getObservable().subscribe(event -> {
            // The spinner reflects both fetches. It stays visible while either the manager info or
            // the referral links are still loading, and it is updated on every event, whatever its
            // type.
            swipe_refresh_layout.setRefreshing(userVM.info_progress() || userVM.ref_progress());
            // MANAGER_INFO refreshes the summary circles and balance lists. REFERRAL_LINKS first
            // removes every child of referral_layout after index 0, keeping the first child, then
            // adds one view per link.
            if (event == UserVM.Event.MANAGER_INFO) {
                managerInfoResponse = userVM.getManagerInfoResponse();
                // A null response leaves all summary views showing their previous values.
                if (managerInfoResponse == null) return;

                // Balances are selected for the city module's current country, so the same
                // response can show different amounts after a country change.
                Country current_country = app.getCityVM().current_country();

                lo_value.setText(managerInfoResponse.getLO());
                ko_value.setText(managerInfoResponse.getKO());
                // The reward circle shows the amount with its currency, while the present circle
                // shows its value without the currency.
                reward_value.setText(managerInfoResponse.getAggregatedRewardBalance(current_country).getFormattedValue(getContext()));
                present_value.setText(managerInfoResponse.getAggregatedPriceBalance(current_country).getFormattedValueWithoutCurrency(getContext()));
                go_value.setText(managerInfoResponse.getGO());

                // One month string is reused for all three circles and as the row label in the LO
                // and GO breakdowns below.
                String month = DateUtils.getMonthStr(getContext(), managerInfoResponse.month);
                month_view1.setText(month);
                month_view2.setText(month);
                month_view3.setText(month);
                qualification_view.setText(managerInfoResponse.qual_description);

                // The list starts collapsed, showing the aggregated reward, price and payment
                // balances; the full list is kept ready for the expand button.
                values_layout.removeAllViews();
                final ArrayList<MoneyBalance> allMoneyBalances = managerInfoResponse.getAllMoneyBalances(current_country);
                final MoneyBalance moneyBalance1 = managerInfoResponse.getAggregatedRewardBalance(current_country);
                final MoneyBalance moneyBalance2 = managerInfoResponse.getAggregatedPriceBalance(current_country);
                final MoneyBalance moneyBalance3 = managerInfoResponse.getAggregatedPaymentBalance(current_country);
                values_layout.addView(new OfficeValueView(getContext(), moneyBalance1.getDescription(), moneyBalance1.getFormattedValue(getContext())));
                values_layout.addView(new OfficeValueView(getContext(), moneyBalance2.getDescription(), moneyBalance2.getFormattedValue(getContext())));
                values_layout.addView(new OfficeValueView(getContext(), moneyBalance3.getDescription(), moneyBalance3.getFormattedValue(getContext())));
                // Resetting both buttons here puts the section back into its collapsed state
                // whenever fresh data arrives, even if the user had expanded it.
                more_value_layout_button.setVisibility(View.VISIBLE);
                less_value_layout_button.setVisibility(View.GONE);
                // The click listeners capture the final locals from this event, so each new
                // MANAGER_INFO replaces them with handlers bound to the newest balances.
                more_value_layout_button.setOnClickListener(v -> {
                    more_value_layout_button.setVisibility(View.GONE);
                    less_value_layout_button.setVisibility(View.VISIBLE);
                    values_layout.removeAllViews();
                    for (MoneyBalance moneyBalance : allMoneyBalances) {
                        values_layout.addView(new OfficeValueView(getContext(), moneyBalance.getDescription(), moneyBalance.getFormattedValue(getContext())));
                    }
                    // Posting the scroll lets the layout pass with the new rows run first, so the
                    // parent's top is measured after the list has changed.
                    scroll_view.post(() -> scroll_view.smoothScrollTo(0, ((View)values_layout.getParent()).getTop()));
                });
                less_value_layout_button.setOnClickListener(v -> {
                    more_value_layout_button.setVisibility(View.VISIBLE);
                    less_value_layout_button.setVisibility(View.GONE);
                    values_layout.removeAllViews();
                    values_layout.addView(new OfficeValueView(getContext(), moneyBalance1.getDescription(), moneyBalance1.getFormattedValue(getContext())));
                    values_layout.addView(new OfficeValueView(getContext(), moneyBalance2.getDescription(), moneyBalance2.getFormattedValue(getContext())));
                    values_layout.addView(new OfficeValueView(getContext(), moneyBalance3.getDescription(), moneyBalance3.getFormattedValue(getContext())));
                    scroll_view.post(() -> scroll_view.smoothScrollTo(0, ((View)values_layout.getParent()).getTop()));
                });

                // The LO breakdown shows the month total followed by the client part (the KO
                // value), and the GO breakdown shows only the month total.
                lo_layout.removeAllViews();
                lo_layout.addView(new OfficeValueView(getContext(), month, managerInfoResponse.getLO()));
                lo_layout.addView(new OfficeValueView(getContext(), "Из них клиентский", managerInfoResponse.getKO()));

                go_layout.removeAllViews();
                go_layout.addView(new OfficeValueView(getContext(), month, managerInfoResponse.getGO()));
            } else if (event == UserVM.Event.REFERRAL_LINKS) {
                while (referral_layout.getChildCount() > 1) referral_layout.removeViewAt(1);
                List<ReferralLink> referral_links = userVM.getReferralLinks();
                // A null or empty list leaves just the first child, because the loop above has
                // already removed the rest.
                if (referral_links == null || referral_links.isEmpty()) return;
                for (ReferralLink referral_link : referral_links) {
                    referral_layout.addView(new OfficeRefLinkView(getActivity(), referral_link));
                }
            }
        });
        // Both fetches start right after the observer is attached, and pull-to-refresh repeats the
        // same pair.
        userVM.fetch_manager_info();
        userVM.fetch_referral_links();

        swipe_refresh_layout.setOnRefreshListener(() -> {
            userVM.fetch_manager_info();
            userVM.fetch_referral_links();
        });

        if (settingsVM == null) settingsVM = app.getAppSettingsVM();
        if (settings_observer != null) settings_observer.dispose();
        // Each emission is a pair of a circle identifier and whether that circle's values are
        // shown. It toggles the circle's values against its hint text and rebinds its hide/show
        // button.
        settings_observer = settingsVM.getValuesShowObservable().subscribe(pair -> {
            AppSettingsVM.ShowElement show_element = pair.first;
            Boolean show_values = pair.second;
            // An incomplete pair cannot be mapped to a circle, so it is logged and ignored.
            if (show_element == null || show_values == null) {
                Log.e(LOG_TAG, "неизвестный тип для отображения/скрытия");
                return;
            }
            // The listener captures this emission's flag and stores its negation. It then scrolls
            // back to the tab row so the collapsed or expanded circle is in view.
            View.OnClickListener show_lister = v -> {
                settingsVM.setValuesShow(show_element, !show_values);
                scroll_view.post(() -> scroll_view.smoothScrollTo(0, tabs_layout.getTop())); // возврат на самый вверх
            };
            // The true case shows value and label views and hides hints; false does the reverse.
            // For example, OFFICE_CIRCLE_2_VALUES with false hides both amounts and labels, shows
            // both hints and sets the button text to show_values.
            switch (show_element) {
                case OFFICE_CIRCLE_1_VALUES:
                    hide_values1_button.setOnClickListener(show_lister);
                    hide_values1_label.setText(show_values ? R.string.hide_values : R.string.show_values);
                    lo_value.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    lo_label.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    lo_hint.setVisibility(show_values ? View.GONE : View.VISIBLE);
                    ko_value.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    ko_label.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    ko_hint.setVisibility(show_values ? View.GONE : View.VISIBLE);
                    break;
                case OFFICE_CIRCLE_2_VALUES:
                    hide_values2_button.setOnClickListener(show_lister);
                    hide_values2_label.setText(show_values ? R.string.hide_values : R.string.show_values);
                    reward_value.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    present_value.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    reward_label.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    present_label.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    reward_hint.setVisibility(show_values ? View.GONE : View.VISIBLE);
                    present_hint.setVisibility(show_values ? View.GONE : View.VISIBLE);
                    break;
                case OFFICE_CIRCLE_3_VALUES:
                    hide_values3_button.setOnClickListener(show_lister);
                    hide_values3_label.setText(show_values ? R.string.hide_values : R.string.show_values);
                    go_value.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    go_label.setVisibility(show_values ? View.VISIBLE : View.GONE);
                    go_hint.setVisibility(show_values ? View.GONE : View.VISIBLE);
                    break;
            }
        });

        // Unlike the clients-tab tap, resume requests the list every time, even when data is
        // already held.
        if (clientListVM == null) clientListVM = app.getClientListVM();
        clientListVM.get_list();
        if (client_list_observer != null) client_list_observer.dispose();
        // A successful load clears and hides the message and shows the list. A failure hides the
        // list and shows a fixed error text instead.
        client_list_observer = clientListVM.event_observable().subscribe(event -> {
            switch (event) {
                case LIST_RESULT:
                    clients_list_message.setText("");
                    clients_list_message.setVisibility(View.GONE);
                    clients_list_view.setVisibility(View.VISIBLE);
                    break;
                case LIST_FAIL:
                    clients_list_message.setText("Ошибка при получении списка клиентов");
                    clients_list_message.setVisibility(View.VISIBLE);
                    clients_list_view.setVisibility(View.GONE);
                    break;
            }
        });
        // Each new response goes to the adapter, which resets the filter to ALL; the observer is
        // bound to this fragment's lifecycle.
        clientListVM.list_data.observe(this, clients_list_adapter::setClientListResponse);

        // promo
        promoVM = app.getPromoVM();
        // The fetch is started before the observer is attached, and each event re-reads the
        // current response from PromoVM.
        promoVM.fetch();
        if (promo_observer != null) promo_observer.dispose();
        promo_observer = promoVM.observable().subscribe(event -> {
            final PromoResponse promo_response = promoVM.promo_response();
            // The banner is hidden and its click cleared when there is no response or its office
            // flag is off, so a stale handler cannot open an old page.
            if (promo_response == null || !promo_response.show_lk) {
                promo_banner.setOnClickListener(null);
                promo_banner.setVisibility(View.GONE);
                return;
            }

            // Any exception while wiring the click or starting the Picasso load hides the banner
            // again, reusing the handling of the no-promo case.
            try {
                promo_banner.setOnClickListener(v -> {
                    app.getAnalyticsVM().office_promo_click();
                    WebActivity.start(getContext(), promo_response.promo_page_url);
                });
                promo_banner.setVisibility(View.VISIBLE);
                // Picasso loads the image asynchronously with the rounded-corner transformation
                // into the banner view.
                Picasso.get()
                    .load(promo_response.promo_image)
                    .transform(new RoundedTransformation(corner_radius))
                    .into(promo_banner);
            } catch (Exception e) {
                Log.e(LOG_TAG, "promo_banner: " + e.getMessage());
                promo_banner.setOnClickListener(null);
                promo_banner.setVisibility(View.GONE);
            }
        });

        //banner ng
        bannersVM = app.getBannersVM();
        // The fetch is started, and the banner is rebuilt on every ng_banners change delivered to
        // this fragment's lifecycle observer.
        bannersVM.fetch_ng_banners();
        bannersVM.ng_banners.observe(this, ng_banners -> {
            final NgBanner ng_banner = bannersVM.alias_app_homepage_mainlomanager();
            // With no banner for this alias, the view is hidden and its click cleared.
            if (ng_banner == null) {
                lo_manager_banner.setOnClickListener(null);
                lo_manager_banner.setVisibility(View.GONE);
                return;
            }

            try {
                lo_manager_banner.setVisibility(View.VISIBLE);
                lo_manager_banner.setOnClickListener(v -> {
                    app.getAnalyticsVM().office_mainlomanagerbanner_click();
                    // A non-empty mobile_url takes precedence; a null or empty one falls back to
                    // url.
                    String url = (ng_banner.mobile_url != null && !ng_banner.mobile_url.isEmpty()) ? ng_banner.mobile_url : ng_banner.url;
                    WebActivity.start(getContext(), url);
                });
                // Uses the first image only. A null or empty images list throws here, and the
                // catch below hides the banner even though it was made visible above.
                Picasso.get()
                    .load(ng_banner.images.get(0).image)
                    .transform(new RoundedTransformation(corner_radius))
                    .into(lo_manager_banner);
            } catch (Exception e) {
                Log.e(LOG_TAG, "ng_banner_error: " + e.getMessage());
                lo_manager_banner.setOnClickListener(null);
                lo_manager_banner.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // All four RxJava subscriptions end with the fragment; the observers registered with
        // observe(this, ...) are not touched here.
        if (user_observer != null) user_observer.dispose();
        if (promo_observer != null) promo_observer.dispose();
        if (settings_observer != null) settings_observer.dispose();
        if (client_list_observer != null) client_list_observer.dispose();
        super.onDestroy();
    }

    /**
     * Backs the client list with one flat list of mixed objects: a ClientType header first, then
     * Client or Card entries. The view type of each row is chosen from its runtime class.
     */
    private static class ClientListAdapter extends RecyclerView.Adapter {
        private Activity activity;

        ClientListAdapter(Activity activity) {
            this.activity = activity;
        }

        /**
         * Last response received; setType rebuilds the rows from it whenever the filter changes.
         */
        private ClientListResponse response;
        /**
         * Current filter; it starts as ALL and is reset to ALL by every new response.
         */
        private ClientType client_type = ClientType.ALL;
        /**
         * Element 0 is always the filter value, which renders as the header row. With a null
         * response the list holds only that header.
         */
        private final ArrayList<Object> list = new ArrayList<>();

        /**
         * Arbitrary distinct view-type ids. getItemViewType maps each list element to one of them
         * by class.
         */
        private static final int TYPE_HEAD = 1121;
        private static final int TYPE_CLIENT = 2145;
        private static final int TYPE_CARD = 3154;

        /**
         * A new response always resets the filter to ALL, discarding any narrower choice the user
         * made.
         */
        void setClientListResponse(ClientListResponse client_list_response) {
            this.response = client_list_response;
            setType(ClientType.ALL);
        }

        /**
         * Rebuilds the rows for the given filter. For example, a response with three clients (one
         * of them open) and two cards gives six rows for ALL, four for ACTIVE, three for
         * NOT_ACTIVE and two for OPEN, counting the header.
         */
        void setType(ClientType type) {
            client_type = type;
            list.clear();
            // The filter value itself is stored as the first element so the header can be bound
            // like any other row.
            list.add(client_type);
            // OPEN, NOVICE and REF_LINK share one loop over clients, each keeping clients whose
            // matching flag is set or, for REF_LINK, whose ref_link is non-null. Cards never
            // appear under these filters.
            switch (client_type) {
                case OPEN:
                case NOVICE:
                case REF_LINK:
                    if (response != null && response.clients != null) {
                        for (Client client : response.clients) {
                            if ((client_type == ClientType.OPEN && client.open) ||
                                (client_type == ClientType.NOVICE && client.novice) ||
                                (client_type == ClientType.REF_LINK && client.ref_link != null)) {
                                list.add(client);
                            }
                        }
                    }
                    break;
                // ALL lists every client first and then every card, each group keeping the
                // response's order.
                case ALL:
                    if (response != null && response.clients != null) {
                        list.addAll(Arrays.asList(response.clients));
                    }
                    if (response != null && response.cards != null) {
                        list.addAll(Arrays.asList(response.cards));
                    }
                    break;
                // ACTIVE lists every client and no cards.
                case ACTIVE:
                    if (response != null && response.clients != null) {
                        list.addAll(Arrays.asList(response.clients));
                    }
                    break;
                // NOT_ACTIVE lists only the cards.
                case NOT_ACTIVE:
                    if (response != null && response.cards != null) {
                        list.addAll(Arrays.asList(response.cards));
                    }
                    break;
            }
            // A full refresh is used because both the length and the element types of the list can
            // change.
            notifyDataSetChanged();
        }

        /**
         * Inflates a layout per view type. An unknown type falls back to a CardHolder around an
         * empty View.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_HEAD:
                    return new HeadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_client_list_head, parent, false));
                case TYPE_CLIENT:
                    return new ClientHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_client_list_client, parent, false));
                case TYPE_CARD:
                    return new CardHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_client_list_card, parent, false));
            }
            // This fallback row has no card id view. Binding never touches it, because
            // onBindViewHolder binds a CardHolder only for a Card item, and a Card always gets
            // TYPE_CARD.
            return new CardHolder(new View(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding happens only when the holder and the item types match. The header's spinner
            // is set to the current filter, because header holders are reused.
            Object item = list.get(position);
            if (holder instanceof HeadHolder) {
                Spinner filter_spinner = holder.itemView.findViewById(R.id.client_list_filter_view);
                filter_spinner.setSelection(client_type.ordinal());
            }
            else if (holder instanceof ClientHolder && item instanceof Client) {
                ((ClientHolder)holder).setClient((Client)item, activity);
            }
            else if (holder instanceof CardHolder && item instanceof ClientListResponse.Card) {
                ((CardHolder)holder).setCard((ClientListResponse.Card)item, activity);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Returns 0 for an element of any other class, which sends onCreateViewHolder to its
         * fallback.
         */
        @Override
        public int getItemViewType(int position) {
            if (list.get(position) instanceof ClientType) return TYPE_HEAD;
            if (list.get(position) instanceof Client) return TYPE_CLIENT;
            if (list.get(position) instanceof ClientListResponse.Card) return TYPE_CARD;
            return 0;
        }

        /**
         * Inner, not static, because it reads and changes the adapter's client_type through
         * setType.
         */
        class HeadHolder extends RecyclerView.ViewHolder implements AdapterView.OnItemSelectedListener {
            HeadHolder(View itemView) {
                super(itemView);
                Spinner filter_spinner = itemView.findViewById(R.id.client_list_filter_view);
                // The spinner adapter lists ClientType.values() with their toString labels. This
                // keeps spinner positions equal to enum ordinals, which setSelection and
                // onItemSelected both depend on.
                filter_spinner.setAdapter(new ArrayAdapter(itemView.getContext(), R.layout.item_spinner, ClientType.values()));
                // Shows the current filter on creation; later filter changes are reflected again
                // on bind.
                filter_spinner.setSelection(client_type.ordinal());
                filter_spinner.setOnItemSelectedListener(this);
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position maps straight back to the enum through values(). Setting the
                // current filter again on bind changes nothing.
                if (ClientType.values()[position] != client_type) setType(ClientType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }

        /**
         * Caches the row's views once, so binding a recycled row only sets text, visibility and
         * click listeners.
         */
        static class ClientHolder extends RecyclerView.ViewHolder {
            TextView client_id_view;
            TextView client_name_view;
            TextView client_city_view;
            TextView client_percent_view;
            View client_phone_button, client_wa_button;
            TextView client_pv_view;
            TextView client_money_view;
            TextView client_percent_balance_view;

            ClientHolder(View itemView) {
                super(itemView);
                client_id_view = itemView.findViewById(R.id.client_id_view);
                client_name_view = itemView.findViewById(R.id.client_name_view);
                client_city_view = itemView.findViewById(R.id.client_city_view);
                client_percent_view = itemView.findViewById(R.id.client_percent_view);
                client_phone_button = itemView.findViewById(R.id.client_phone_button);
                client_wa_button = itemView.findViewById(R.id.client_wa_button);
                client_pv_view = itemView.findViewById(R.id.client_pv_view);
                client_money_view = itemView.findViewById(R.id.client_money_view);
                client_percent_balance_view = itemView.findViewById(R.id.client_percent_balance_view);
            }

            /**
             * Every field is written in both its null and non-null branches. This matters because
             * the holder is recycled and would otherwise keep the previous client's values.
             */
            void setClient(final Client client, final Activity activity) {
                client_id_view.setText(client.id);
                // A missing name or city both clears the text and hides the view, so the row
                // collapses instead of keeping a blank line.
                if (client.full_name == null) {
                    client_name_view.setText("");
                    client_name_view.setVisibility(View.GONE);
                } else {
                    client_name_view.setText(client.full_name);
                    client_name_view.setVisibility(View.VISIBLE);
                }
                if (client.city == null) {
                    client_city_view.setText("");
                    client_city_view.setVisibility(View.GONE);
                } else {
                    client_city_view.setText(client.city);
                    client_city_view.setVisibility(View.VISIBLE);
                }
                // A null percent shows a dash with the lowest background band.
                if (client.percent == null) {
                    client_percent_view.setText("-");
                    client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_3);
                } else {
                    client_percent_view.setText(StringUtils.formatDecimal(client.percent, "%"));
                    // Bands start just below each whole number: 10.0 gets the 10 background, 9.99
                    // and 7.0 get the 7 background, 5.0 gets the 5 background, and 4.99 or below
                    // gets the 3 background.
                    if (client.percent > 9.999f)
                        client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_10);
                    else if (client.percent > 6.999f)
                        client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_7);
                    else if (client.percent > 4.999f)
                        client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_5);
                    else
                        client_percent_view.setBackgroundResource(R.drawable.background_office_client_list_percent_3);
                }
                // Without a phone number, both call buttons are hidden and their listeners
                // cleared, so a recycled row cannot dial the previous client.
                if (client.phone == null) {
                    client_phone_button.setOnClickListener(null);
                    client_wa_button.setOnClickListener(null);
                    client_phone_button.setVisibility(View.GONE);
                    client_wa_button.setVisibility(View.GONE);
                } else {
                    // The tel: URI is sent with ACTION_VIEW, so it opens the dialer with the
                    // number filled in rather than placing the call.
                    client_phone_button.setOnClickListener(v -> {
                        Intent phone_intent = new Intent(Intent.ACTION_VIEW);
                        phone_intent.setData(Uri.parse("tel:" + client.phone));
                        itemView.getContext().startActivity(phone_intent);
                    });
                    client_wa_button.setOnClickListener(v -> {
                        Intent whatsapp_intent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // getPackageInfo throws NameNotFoundException when the messenger
                            // package is absent. Only then does control go to the store fallback.
                            itemView.getContext().getPackageManager().getPackageInfo("com.whatsapp", 0);
                            // Only the digits of the phone number are placed in the send URI, so
                            // separators and a leading plus are dropped.
                            whatsapp_intent.setData(Uri.parse("whatsapp://send?phone=" + StringUtils.extractDigits(client.phone)));
                            itemView.getContext().startActivity(whatsapp_intent);
                        } catch (PackageManager.NameNotFoundException nnf) {
                            try {
                                // если WhatsApp не установлен на устройстве, открываем страницу WhatsApp в Play Маркет
                                itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp")));
                            } catch (ActivityNotFoundException anf) {
                                // Used when no app handles the market: scheme; the same store page
                                // is opened over https instead.
                                itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                            }
                        }
                    });
                    client_phone_button.setVisibility(View.VISIBLE);
                    client_wa_button.setVisibility(View.VISIBLE);
                }
                // A null pv or money value shows a dash. Money is formatted with the client's
                // currency, and pv with no unit.
                client_pv_view.setText(client.pv != null ? StringUtils.formatDecimal(client.pv, null) : "-");
                client_money_view.setText(client.money != null ? StringUtils.formatDecimal(client.money, client.currency) : "-");
                // A null or empty balance array shows a dash.
                if (client.present_balance == null || client.present_balance.length == 0) {
                    client_percent_balance_view.setText("-");
                } else {
                    // Joins the balances one per line, with no trailing newline; two balances give
                    // their two formatted values separated by a single newline.
                    StringBuilder all_present_balance = new StringBuilder();
                    for (Client.PresentBalance balance : client.present_balance) {
                        if (all_present_balance.length() != 0) {
                            all_present_balance.append('\n');
                        }
                        all_present_balance.append(StringUtils.formatDecimal(balance.value, balance.currency));
                    }
                    client_percent_balance_view.setText(all_present_balance.toString());
                }
                // Opens the detail screen for this client. Registration happens only when the host
                // is MainActivity.
                itemView.setOnClickListener(v -> {
                    Fragment verbose_fragment = new OfficeManagerClientVerboseFragment();
                    Bundle bd = new Bundle();
                    // The whole Client is passed as a Serializable argument under CLIENT_TAG, so
                    // the detail fragment receives a serialized copy rather than this list's
                    // instance.
                    bd.putSerializable("CLIENT_TAG", client);
                    verbose_fragment.setArguments(bd);
                    if (activity instanceof MainActivity) {
                        ((MainActivity)activity).addFragment(verbose_fragment);
                    }
                });
            }
        }

        /**
         * Row for a card not yet tied to a client; it shows the card id only.
         */
        static class CardHolder extends RecyclerView.ViewHolder {
            TextView card_id_view;

            CardHolder(View itemView) {
                super(itemView);
                card_id_view = itemView.findViewById(R.id.card_id_view);
            }

            /**
             * Tapping a card opens client registration with the card id passed under CARD_ID_TAG.
             */
            void setCard(ClientListResponse.Card card, final Activity activity) {
                card_id_view.setText(card.id);
                    itemView.setOnClickListener(v -> {
                        Fragment verbose_fragment = new OfficeRegClientFragment();
                        Bundle bd = new Bundle();
                        bd.putString("CARD_ID_TAG", card.id);
                        verbose_fragment.setArguments(bd);
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).addFragment(verbose_fragment);
                        }
                    });
            }
        }
    }

    /**
     * Filter choices for the client list. Their declaration order sets both the spinner order and
     * the ordinals used for selection, so reordering them changes the header spinner as well.
     */
    private enum ClientType {
        ALL, ACTIVE, NOT_ACTIVE, OPEN, NOVICE, REF_LINK;

        /**
         * The returned labels are what the spinner displays, because ArrayAdapter renders each
         * item through toString.
         */
        @Override
        public String toString() {
            switch (this) {
                case ALL: return "Все";
                case ACTIVE: return "Активированные";
                case NOT_ACTIVE: return "Неактивированные";
                case OPEN: return "Открытый вход";
                case NOVICE: return "Новички";
                case REF_LINK: return "По рефссылке";
            }
            // Never reached with the current constants; Java still needs a return after a switch
            // over an enum.
            return "-";
        }
    }
}
