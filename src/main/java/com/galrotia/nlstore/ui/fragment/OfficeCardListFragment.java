/*
 * Lists the cards stored in the shared RegisterVM in a RecyclerView inside a swipe-to-refresh
 * layout. A fetch is requested when the view is created and on each swipe. Results arrive as
 * GET_CARDS events that drive the refresh indicator, the empty hint and the adapter. Tapping a row
 * opens OfficeRegClientFragment with that card number. The register button opens
 * OfficeCardAddFragment.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.user.registration.CardsResponse;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.view.OfficeClientCardItemView;

import io.reactivex.disposables.Disposable;

public class OfficeCardListFragment extends Fragment implements View.OnClickListener {

    private NLApp app;
    private RegisterVM registerVM;

    /**
     * The adapter is made with the fragment, not the view, so it keeps its cards when the view is
     * recreated.
     */
    @NonNull private Adapter adapter = new Adapter();

    private SwipeRefreshLayout swipe_refresh_layout;
    private NestedScrollView scroll_view;
    private RecyclerView card_list;
    private View no_cards_hint;
    private View reg_card_button;

    private Disposable registration_observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_card_list, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        app = (NLApp)getActivity().getApplication();
        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_client_card_list_screen);
        registerVM = app.getRegisterVM();

        swipe_refresh_layout = rootView.findViewById(R.id.swipe_refresh_layout);
        scroll_view = rootView.findViewById(R.id.scroll_view);
        card_list = rootView.findViewById(R.id.card_list);
        // Auto-measure lets the RecyclerView size itself to all its rows inside the
        // NestedScrollView; with nested scrolling off, the outer scroll view does all the
        // scrolling.
        LinearLayoutManager mgr = new LinearLayoutManager(getContext()) {
            @Override
            public boolean isAutoMeasureEnabled() { return true; }
        };
        card_list.setLayoutManager(mgr);
        card_list.setNestedScrollingEnabled(false);
        card_list.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        card_list.setAdapter(adapter);
        no_cards_hint = rootView.findViewById(R.id.no_cards_hint);
        reg_card_button = rootView.findViewById(R.id.reg_card_button);

        // A fetch is requested on every view creation; the swipe listener below repeats it on
        // demand.
        registerVM.fetch_cards();

        swipe_refresh_layout.setOnRefreshListener(() -> registerVM.fetch_cards());

        if(registration_observer != null)
            registration_observer.dispose();
        registration_observer = registerVM.observable.subscribe(e -> {
            if (e == RegisterVM.Event.GET_CARDS) {
                // The indicator follows the in-progress state, so the same event ends the refresh
                // animation when loading finishes.
                swipe_refresh_layout.setRefreshing(registerVM.progress_get_cards());
                CardsResponse response = registerVM.getCardsResponse();
                // The hint shows only when loading is over and there is no response or it has no
                // cards; while loading, the flag is false and the list stays visible.
                boolean flag = !registerVM.progress_get_cards()
                        && (response == null || response.cards.length == 0);
                no_cards_hint.setVisibility(flag ? View.VISIBLE : View.GONE);
                card_list.setVisibility(flag ? View.GONE : View.VISIBLE);
                if(response != null) {
                    // clone gives the adapter its own copy of the array, so later changes to the
                    // response's array do not reach it.
                    adapter.cards = response.cards.clone();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Opens the form for registering new cards.
        reg_card_button.setOnClickListener(v -> {
            Fragment frag = new OfficeCardAddFragment();
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity main_activity = (MainActivity)activity;
                main_activity.addFragment(frag);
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
            // The card number is passed under the key "CARD_ID_TAG".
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
        // Events keep updating this screen until the fragment is destroyed.
        if(registration_observer != null)
            registration_observer.dispose();
        super.onDestroy();
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.CardHolder> {

        /**
         * Null until the first response; getItemCount treats null as an empty list.
         */
        String[] cards;

        class CardHolder extends RecyclerView.ViewHolder {

            private TextView index_number;
            private TextView card_number;

            CardHolder(View root_view) {
                super(root_view);
                index_number = root_view.findViewById(R.id.index_number);
                card_number = root_view.findViewById(R.id.card_number);
            }

            /**
             * Rows show a 1-based index, so position 0 shows "1". The tag and listener are set on
             * every bind because holders are reused for other positions.
             */
            void init(int index, String card_number) {
                index_number.setText(String.valueOf(index+1));
                this.card_number.setText(card_number);
                itemView.setTag(card_number);
                itemView.setOnClickListener(OfficeCardListFragment.this);
            }
        }

        @NonNull
        @Override
        public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are built in code from OfficeClientCardItemView rather than inflated, and every
            // row uses the same view type.
            return new CardHolder(new OfficeClientCardItemView(getContext(), null, null));
        }

        @Override
        public void onBindViewHolder(@NonNull CardHolder holder, int position) {
            holder.init(position, cards[position]);
        }

        @Override
        public int getItemCount() {
            return cards == null ? 0 : cards.length;
        }
    }
}
