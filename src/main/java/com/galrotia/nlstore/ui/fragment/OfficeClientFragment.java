/*
 * Renders the client's personal office: bonus percent and description, a list of money balances,
 * the manager-request form or its result, and an optional promo banner. onViewCreated binds views
 * and click handlers, starts the client-info and promo fetches, then subscribes to the user and
 * promo view models. Each emitted action carries no data. The handlers read the current response
 * back from the view model and redraw only the part tied to that action. Both subscriptions are
 * kept in fields, disposed before any resubscribe and again in onDestroy.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.promo.PromoResponse;
import com.galrotia.nlstore.module.promo.PromoVM;
import com.galrotia.nlstore.module.user.ClientInfoResponse;
import com.galrotia.nlstore.module.user.GetManagerResponse;
import com.galrotia.nlstore.module.user.MoneyBalance;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.ui.activity.WebActivity;
import com.galrotia.nlstore.ui.view.LockableScrollView;
import com.galrotia.nlstore.ui.view.OfficeValueView;
import com.galrotia.nlstore.utils.RoundedTransformation;
import com.galrotia.nlstore.utils.StringUtils;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.Locale;

/**
 * Fragment that reads all of its data from view models held by the NLApp application object. It
 * keeps no data of its own beyond view references and two subscriptions.
 */
public class OfficeClientFragment extends Fragment {
    private static final String LOG_TAG = "OFFICE_CLIENT_F";

    private NLApp app;
    private UserVM userVM;
    private CityVM cityVM;
    private PromoVM promoVM;

    private SwipeRefreshLayout swipe_refresh_layout;
    private LockableScrollView scroll_view;

    private TextView bonus_view;
    private TextView bonus_description;
    private ViewGroup values_layout;
    private ImageView promo_banner;

    private View need_manager_layout;
    private EditText i_have_manager_field;
    private View i_have_manager_button;
    private View call_me_button;

    private View requested_manager_layout;
    private TextView requested_manager_message;

    private View bonus_expandable_layout;
    private View bonus_expandable_button;
    private View icon_expand_more, icon_expand_less;
    private View bonus_info_link;

    /**
     * Subscription to UserVM actions. It is kept so that a second onViewCreated on the same
     * instance disposes the old handler first, and so onDestroy can release it.
     */
    private Disposable user_observer;
    private Disposable promo_observer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_client, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();

        // The cast requires the host activity's application to be NLApp. The same app reference is
        // used later by the promo banner click handler.
        app = ((NLApp)activity.getApplication());
        app
                .getAnalyticsVM()
                .screen_view(activity, R.string.ga_personal_office_screen);

        userVM = app.getUserVM();
        // The request only starts here. Its result arrives as a CLIENT_INFO action on userVM's
        // observable, which the handler below reads back through getClientInfoResponse.
        userVM.fetch_client_info();

        cityVM = app.getCityVM();

        swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_layout);
        scroll_view = view.findViewById(R.id.scroll_view);

        bonus_view = view.findViewById(R.id.bonus_view);
        bonus_description = view.findViewById(R.id.bonus_description);
        values_layout = view.findViewById(R.id.values_layout);
        promo_banner = view.findViewById(R.id.promo_banner);

        need_manager_layout = view.findViewById(R.id.need_manager_layout);
        i_have_manager_field = view.findViewById(R.id.i_have_manager_field);
        i_have_manager_button = view.findViewById(R.id.i_have_manager_button);
        call_me_button = view.findViewById(R.id.call_me_button);

        requested_manager_layout = view.findViewById(R.id.requested_manager_layout);
        requested_manager_message = view.findViewById(R.id.requested_manager_message);

        bonus_expandable_button = view.findViewById(R.id.bonus_expandable_button);
        icon_expand_more = view.findViewById(R.id.icon_expand_more);
        icon_expand_less = view.findViewById(R.id.icon_expand_less);
        bonus_expandable_layout = view.findViewById(R.id.bonus_expandable_layout);
        bonus_info_link = view.findViewById(R.id.bonus_info_link);

        // Toggles the details block. The icon lines read the visibility already changed by the
        // first line. Example: the layout is GONE, so it becomes VISIBLE, expand_more becomes GONE
        // and expand_less becomes VISIBLE.
        bonus_expandable_button.setOnClickListener(v -> {
            bonus_expandable_layout.setVisibility(bonus_expandable_layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            icon_expand_more.setVisibility(bonus_expandable_layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            icon_expand_less.setVisibility(bonus_expandable_layout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            // Posted so the scroll runs after the next layout pass, when the newly shown block has
            // its size. It scrolls the container so the toggle button sits at the top.
            scroll_view.post(() -> {
                scroll_view.smoothScrollTo(0, (int) bonus_expandable_button.getY());
            });
        });

        bonus_info_link.setOnClickListener(v -> {
            // Opens the bonus program page with ACTION_VIEW in whatever app handles web links.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.store.example/clients/bonus-program/")));
        });

        swipe_refresh_layout.setOnRefreshListener(() -> {
            // Pull-to-refresh only re-requests. The spinner is switched off by the user observer
            // through info_progress, not here.
            userVM.fetch_client_info();
        });

        i_have_manager_button.setOnClickListener(v -> {
            String value = i_have_manager_field.getText().toString();
            // Only a completely empty field is rejected with a toast. Whitespace-only text is
            // passed on to join_client_club.
            if (value.isEmpty()) {
                Toast.makeText(getContext(), R.string.office_error_need_manager_id, Toast.LENGTH_LONG).show();
                return;
            }
            userVM.join_client_club(value);
        });

        call_me_button.setOnClickListener(v -> {
            // Requests a manager. The outcome is shown by the GET_MANAGER branch of the observer
            // below.
            userVM.need_manager();
        });

        if (user_observer != null) {
            user_observer.dispose();
        }
        // Runs for every action of the user view model. The spinner is synced first, so a refresh
        // started by any request stops once info_progress turns false.
        user_observer = userVM.getObservable().subscribe(action -> {
            swipe_refresh_layout.setRefreshing(userVM.info_progress());

            ClientInfoResponse clientInfoResponse = userVM.getClientInfoResponse();
            switch (action) {
                case CLIENT_INFO:
                    if (clientInfoResponse != null) {
                        Country current_country = cityVM.current_country();

                        // The format string from resources receives the current percent, formatted
                        // with the device locale.
                        bonus_view.setText(String.format(Locale.getDefault(), getString(R.string.office_circle_client_value), clientInfoResponse.current_percent));

                        // There are three cases. A non-member gets the need-manager prompt. A
                        // member at 10 percent or more gets the maximum message. Otherwise the
                        // text shows next_percent and estimated_money formatted in
                        // accumulated_currency, for example 5 now, with 7 and an amount shown.
                        if (!clientInfoResponse.is_clientclub) {
                            bonus_description.setText(R.string.office_circle_need_manager);
                        } else {
                            if (clientInfoResponse.current_percent >= 10) {
                                bonus_description.setText(R.string.office_circle_max_description);
                            } else {
                                bonus_description.setText(String.format(Locale.getDefault(), getString(R.string.office_circle_description), clientInfoResponse.next_percent, StringUtils.formatDecimal((float) clientInfoResponse.estimated_money, clientInfoResponse.accumulated_currency)));
                            }
                        }

                        // Cleared first because CLIENT_INFO arrives again after every refresh, and
                        // appending would duplicate the rows.
                        values_layout.removeAllViews();
                        // The list depends on the country currently chosen in cityVM. Each balance
                        // becomes one OfficeValueView with its description and formatted value.
                        List<MoneyBalance> all_values = clientInfoResponse.getAllMoneyBalances(current_country);
                        for (MoneyBalance moneyBalance : all_values) {
                            values_layout.addView(new OfficeValueView(getContext(),
                                    moneyBalance.getDescription(),
                                    moneyBalance.getFormattedValue(getContext())));
                        }
                    }
                    break;
                case GET_MANAGER:
                    // The manager state is only drawn once client info exists, because visibility
                    // depends on is_clientclub.
                    if (clientInfoResponse != null) {
                        GetManagerResponse getManagerResponse = userVM.getGetManagerResponse();
                        boolean isOkRequest = getManagerResponse != null && getManagerResponse.isOk();
                        String message = getManagerResponse == null ? null : getManagerResponse.message;

                        // A null response clears the message text.
                        requested_manager_message.setText(message);

                        // A club member sees neither block. A non-member whose request succeeded
                        // sees the requested block with its message. A non-member with no response
                        // or a failed response sees the request form.
                        need_manager_layout.setVisibility(clientInfoResponse.is_clientclub || isOkRequest ? View.GONE : View.VISIBLE);
                        requested_manager_layout.setVisibility(clientInfoResponse.is_clientclub || !isOkRequest ? View.GONE : View.VISIBLE);
                    }
                    break;
            }
        });

        // The view model is looked up once per fragment instance. Its fetch runs on every view
        // creation.
        if (promoVM == null) {
            promoVM = app.getPromoVM();
        }
        promoVM.fetch();

        if(promo_observer != null) {
            promo_observer.dispose();
        }
        // The emitted action value is ignored. The banner state is rebuilt from promo_response on
        // each emission.
        promo_observer = promoVM.observable().subscribe(action -> {
            PromoResponse promoResponse = promoVM.promo_response();
            // The banner appears only when a response exists and its show_lk flag is set.
            // Otherwise it is hidden with its listener cleared, so no stale click can fire.
            if (promoResponse != null && promoResponse.show_lk) {
                // Any exception while setting up the banner is logged and the banner is hidden,
                // instead of letting the error escape into the subscription.
                try {
                    // The click logs an analytics event, then opens the promo page URL in
                    // WebActivity.
                    promo_banner.setOnClickListener(v -> {
                        app.getAnalyticsVM().office_promo_click();
                        WebActivity.start(getContext(), promoResponse.promo_page_url);
                    });
                    promo_banner.setVisibility(View.VISIBLE);

                    // The corner radius in pixels comes from a dimension resource and is passed to
                    // the rounding transformation before Picasso loads the image into the banner.
                    int conner_radius = getResources().getDimensionPixelSize(R.dimen.conner_radius);
                    Picasso.get().load(promoResponse.promo_image_client).transform(new RoundedTransformation(conner_radius)).into(promo_banner);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "promo_banner: " + e.getMessage());

                    promo_banner.setOnClickListener(null);
                    promo_banner.setVisibility(View.GONE);
                }
            } else {
                promo_banner.setOnClickListener(null);
                promo_banner.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases both subscriptions so the view models stop calling into this fragment once it
        // is destroyed.
        if (user_observer != null) {
            user_observer.dispose();
        }
        if (promo_observer != null) {
            promo_observer.dispose();
        }

        super.onDestroy();
    }
}
