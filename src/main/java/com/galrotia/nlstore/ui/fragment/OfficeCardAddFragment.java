/*
 * Collects card numbers and codes in rows of OfficeRegCardItemView and posts them in one request
 * through the shared RegisterVM. The add button appends removable rows up to ten. The register
 * button turns the rows into a form map. The request's result comes back as an ADD_CARDS event
 * from RegisterVM's observable. On success the card list screen opens; otherwise the errors are
 * shown in a toast.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.module.user.registration.StatusCards;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.view.OfficeRegCardItemView;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class OfficeCardAddFragment extends Fragment implements View.OnClickListener {

    private NLApp app;
    private RegisterVM registerVM;

    private ScrollView scroll_view;
    private ViewGroup add_card_list;
    private OfficeRegCardItemView card_0;
    private View add_card_button;
    private View reg_card_button;

    /**
     * Subscription to RegisterVM events; it is disposed before a new subscription is made and in
     * onDestroy.
     */
    private Disposable registration_observer;
    private FragmentTransaction ft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_card_add, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        app = (NLApp)getActivity().getApplication();
        // Reports a screen view to analytics each time the view is created.
        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_add_card_screen);
        registerVM = app.getRegisterVM();

        scroll_view = rootView.findViewById(R.id.scroll_view);
        add_card_list = rootView.findViewById(R.id.add_card_list);
        card_0 = rootView.findViewById(R.id.card_0);
        // The row that comes from the layout has no close button, so it cannot be removed.
        card_0.hideCloseButton();
        add_card_button = rootView.findViewById(R.id.add_card_button);
        reg_card_button = rootView.findViewById(R.id.reg_card_button);

        // Every row added in code shares this one LayoutParams with a bottom margin, so rows are
        // spaced evenly.
        final int margin = this.getResources().getDimensionPixelSize(R.dimen.office_fields_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, margin);

        // Each click appends an empty row; the button hides once add_card_list holds ten children,
        // which matches the ten-row limit of the post.
        add_card_button.setOnClickListener(v -> {
            OfficeRegCardItemView card = new OfficeRegCardItemView(getContext());
            card.setLayoutParams(params);
            add_card_list.addView(card);
            // Closing a row removes it and shows the add button again, since the count is now
            // below ten.
            card.setOnCloseButtonListener(card1 -> {
                add_card_list.removeView(card);
                add_card_button.setVisibility(View.VISIBLE);
            });
            // This is checked after the add: with nine children, one more makes ten and hides the
            // button.
            if(add_card_list.getChildCount() >= 10)
                add_card_button.setVisibility(View.GONE);
        });

        // Form fields for at most 10 cards, indexed "<n>-card" / "<n>-code"
        reg_card_button.setOnClickListener(v -> {
            Map<String, String> params_map = new HashMap<>();
            for(int i = 0; i < 10 && i < add_card_list.getChildCount(); i++) {
                // total_forms is overwritten on each pass, so it ends as the number of rows sent:
                // three rows give "3" and keys 0-card to 2-card. With no rows it is never set, and
                // the map stays empty.
                params_map.put("total_forms", ""+(i+1));
                // The cast requires every child of add_card_list to be an OfficeRegCardItemView.
                OfficeRegCardItemView card = (OfficeRegCardItemView) add_card_list.getChildAt(i);
                params_map.put(i+"-card", card.getNumber());
                params_map.put(i+"-code", card.getCode());
            }
            // No result is returned here; it comes later as an ADD_CARDS event handled below.
            registerVM.post_cards(params_map);
        });

        // The view model is shared, so any ADD_CARDS event is handled here, including one from
        // another screen's post. A subscription from an earlier view is disposed first.
        if(registration_observer != null)
            registration_observer.dispose();
        registration_observer = registerVM.observable.subscribe(e -> {
            if (e == RegisterVM.Event.ADD_CARDS) {
                // A null status is ignored and shows nothing.
                StatusCards status = registerVM.get_add_cards_status();
                if (status != null) {
                    if (status.isOk()) {
                        // On success the card list opens, but only when the host is MainActivity;
                        // the toast is shown either way.
                        Fragment frag = new OfficeCardListFragment();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            MainActivity main_activity = (MainActivity)activity;
                            main_activity.addFragment(frag);
                        }
                        Toast.makeText(getContext(), "Карты были успешно зарегистрированы", Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(getContext(), status.getErrors(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if(tag != null && tag instanceof String) {
            String card = (String)tag;
            Fragment frag = new OfficeRegClientFragment();
            Bundle bundle = new Bundle();
            bundle.putString("CARD_ID_TAG", card);
            frag.setArguments(bundle);
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity)activity;
                main_activity.addFragment(frag);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(registration_observer != null)
            registration_observer.dispose();
        super.onDestroy();
    }
}
