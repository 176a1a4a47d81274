/*
 * Shows the downline list held by the app-wide Downline2VM as a scrolling list with one header row
 * followed by one row per downline entry. onViewCreated reads the response once from the view
 * model and hands it to the adapter, which keeps it for the life of the view; nothing here
 * observes the view model for later changes. The header shows the count and two independent
 * expandable legends. Each entry row colours its background by status, offers phone, WhatsApp and
 * Telegram actions, and opens a detail card fragment when tapped.
 */
package com.galrotia.nlstore.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.dowline2.Downline2Response;
import com.galrotia.nlstore.module.dowline2.Downline2VM;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.utils.StringUtils;

import java.util.Locale;

public class OfficeDownline2ListFragment extends Fragment {
    private static final String LOG_TAG = "OFFICE_DOWNL2_LIST_F";

    /**
     * Both set in onViewCreated, so they are null until the view exists.
     */
    private NLApp app;
    private Downline2VM downline2VM;
    private RecyclerView list_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_office_downline2_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity() is non-null here because onViewCreated runs only while the fragment is
        // attached.
        app = (NLApp) getActivity().getApplication();
        downline2VM = app.getDownline2VM();
        Downline2Response response = downline2VM.response();

        list_view = view.findViewById(R.id.list_view);
        list_view.setLayoutManager(new LinearLayoutManager(getContext()));
        // The response may be null; the adapter then reports zero rows instead of failing.
        list_view.setAdapter(new Adapter(response));
    }

    /**
     * Position 0 is always the header and every later position p shows downline entry p-1, so the
     * row count is the list size plus one.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Downline2Response response;

        Adapter(Downline2Response response) {
            this.response = response;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 comes only from position 0 (see getItemViewType); every other type
            // builds an entry row.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_downlaine2_header, parent, false);
                return new HeaderHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_downlaine2, parent, false);
                return new ItemHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Entry rows start at position 1, hence the minus one: with three entries there are
            // four rows and position 3 binds entry index 2. The header branch can read
            // response.count without a null check because a null response or list yields zero
            // rows, so no bind happens.
            if (holder instanceof ItemHolder) {
                ((ItemHolder) holder).setItemData(response.downline.get(position - 1));
            } else if (holder instanceof HeaderHolder) {
                ((HeaderHolder) holder).setAmount(response.count);
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 rather than 1 when the data is missing, so not even the header is shown
            // without a list.
            return (response != null && response.downline != null) ? response.downline.size() + 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            else return 1;
        }

        /**
         * Holds two collapsible legend panels, each with its own button and pair of more/less
         * icons; the panels toggle independently.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            private View expandable_button;
            private View icon_expand_more;
            private View icon_expand_less;
            private View legend_view;

            private View expandable_button_2;
            private View icon_expand_more_2;
            private View icon_expand_less_2;
            private View legend_view_2;

            private TextView amount_view;

            HeaderHolder(@NonNull View itemView) {
                super(itemView);
                expandable_button = itemView.findViewById(R.id.expandable_button);
                icon_expand_more = itemView.findViewById(R.id.icon_expand_more);
                icon_expand_less = itemView.findViewById(R.id.icon_expand_less);
                legend_view = itemView.findViewById(R.id.legend_view);

                expandable_button_2 = itemView.findViewById(R.id.expandable_button_2);
                icon_expand_more_2 = itemView.findViewById(R.id.icon_expand_more_2);
                icon_expand_less_2 = itemView.findViewById(R.id.icon_expand_less_2);
                legend_view_2 = itemView.findViewById(R.id.legend_view_2);

                amount_view = itemView.findViewById(R.id.amount_view);

                // The legend's current visibility is the only state: a visible legend is hidden
                // and the "expand more" icon shown, otherwise the reverse. The starting state
                // comes from the layout.
                expandable_button.setOnClickListener(c -> {
                    if (legend_view.getVisibility() == View.VISIBLE) {
                        legend_view.setVisibility(View.GONE);
                        icon_expand_more.setVisibility(View.VISIBLE);
                        icon_expand_less.setVisibility(View.GONE);
                    } else {
                        legend_view.setVisibility(View.VISIBLE);
                        icon_expand_more.setVisibility(View.GONE);
                        icon_expand_less.setVisibility(View.VISIBLE);
                    }
                });

                expandable_button_2.setOnClickListener(c -> {
                    if (legend_view_2.getVisibility() == View.VISIBLE) {
                        legend_view_2.setVisibility(View.GONE);
                        icon_expand_more_2.setVisibility(View.VISIBLE);
                        icon_expand_less_2.setVisibility(View.GONE);
                    } else {
                        legend_view_2.setVisibility(View.VISIBLE);
                        icon_expand_more_2.setVisibility(View.GONE);
                        icon_expand_less_2.setVisibility(View.VISIBLE);
                    }
                });
            }

            /**
             * Shows the count sent in the response, which is not derived from the size of the
             * downline list.
             */
            public void setAmount(int amount) {
                amount_view.setText("Найдено " + amount);
            }
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            TextView qualification_view;
            TextView manager_view;
            TextView full_name_view;
            TextView level_view;
            TextView pv_view;
            TextView group_pv_view;
            View layout;
            View phone_button;
            View whatsapp_button;
            View telegram_button;

            ItemHolder(@NonNull View itemView) {
                super(itemView);
                qualification_view = itemView.findViewById(R.id.qualification_view);
                manager_view = itemView.findViewById(R.id.manager_view);
                full_name_view = itemView.findViewById(R.id.full_name_view);
                level_view = itemView.findViewById(R.id.level_view);
                pv_view = itemView.findViewById(R.id.pv_view);
                group_pv_view = itemView.findViewById(R.id.group_pv_view);
                layout = itemView.findViewById(R.id.layout);
                phone_button = itemView.findViewById(R.id.phone_button);
                whatsapp_button = itemView.findViewById(R.id.whatsapp_button);
                telegram_button = itemView.findViewById(R.id.telegram_button);
            }

            /**
             * Every branch sets every view and listener, because a recycled holder would otherwise
             * keep the previous entry's text, background and click actions.
             */
            void setItemData(Downline2Response.Item item) {
                // A null entry clears the texts, resets the background to the default and removes
                // the contact listeners.
                if (item == null) {
                    qualification_view.setText(null);
                    manager_view.setText(null);
                    full_name_view.setText(null);
                    level_view.setText(null);
                    pv_view.setText(null);
                    group_pv_view.setText(null);
                    layout.setBackgroundResource(R.drawable.downline_default);
                    phone_button.setOnClickListener(null);
                    whatsapp_button.setOnClickListener(null);
                    telegram_button.setOnClickListener(null);
                }
                else {
                    qualification_view.setText(item.qualification);
                    manager_view.setText(item.manager);
                    full_name_view.setText(item.full_name);
                    // Level 5 becomes "5 ур", formatted with the device's default locale.
                    level_view.setText(String.format(Locale.getDefault(), "%d ур", item.level));
                    pv_view.setText(StringUtils.formatDecimal(item.PV, null));
                    group_pv_view.setText(StringUtils.formatDecimal(item.group_pv, null));

                    // The order sets the priority when several flags are true: an entry with both
                    // clean2 and start set gets the clear2 background, and one with no flag gets
                    // the default.
                    if (item.clean1) layout.setBackgroundResource(R.drawable.downline_clear1);
                    else if (item.clean2) layout.setBackgroundResource(R.drawable.downline_clear2);
                    else if (item.start_in_this_month) layout.setBackgroundResource(R.drawable.downline_start_completed);
                    else if (item.start) layout.setBackgroundResource(R.drawable.downline_start);
                    else layout.setBackgroundResource(R.drawable.downline_default);

                    // The check runs at tap time, so a missing, empty or whitespace-only phone
                    // shows an error toast instead of opening anything.
                    phone_button.setOnClickListener(v -> {
                        if (item.phone != null && !item.phone.trim().isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // ACTION_VIEW with a tel: URI opens the dialer with the number filled
                            // in. It does not place the call, and the number is used exactly as
                            // stored.
                            intent.setData(Uri.parse("tel:" + item.phone));
                            Log.d(LOG_TAG, "tel:" + item.phone);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), R.string.error_phone, Toast.LENGTH_LONG).show();
                        }
                    });

                    whatsapp_button.setOnClickListener(v -> {
                        if (item.phone != null && !item.phone.trim().isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            try {
                                // The stored phone is passed through StringUtils.extractDigits
                                // before it goes into the send link.
                                intent.setData(Uri.parse("whatsapp://send?phone=" + StringUtils.extractDigits(item.phone)));
                                startActivity(intent);
                            } catch (Exception e) {
                                // Any failure to start the WhatsApp link, such as no app handling
                                // the scheme, falls through to the store-page attempts below.
                                Log.e(LOG_TAG, "whatsapp error: " + e.getMessage());
                                e.printStackTrace();

                                // WhatsApp not available: open its store page instead
                                try {
                                    // The market: scheme is tried first; if no store app handles
                                    // it, the https page for the same package opens in a browser.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.whatsapp")));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.error_phone, Toast.LENGTH_LONG).show();
                        }
                    });

                    // The Telegram button appears only when the entry's username passes
                    // is_valid_tg_username; otherwise it is hidden and its listener cleared, so a
                    // recycled row cannot open another entry's link.
                    if (item.is_valid_tg_username()) {
                        telegram_button.setVisibility(View.VISIBLE);
                        telegram_button.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(item.get_url_tg_username()))));
                    } else {
                        telegram_button.setVisibility(View.GONE);
                        telegram_button.setOnClickListener(null);
                    }

                    // Tapping the row opens the detail card only when the host is MainActivity; in
                    // any other host the tap does nothing.
                    itemView.setOnClickListener(v -> {
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            OfficeDownline2CardFragment fragment = new OfficeDownline2CardFragment();
                            Bundle args = new Bundle();
                            // The whole entry is passed as a Serializable under the
                            // "DOWNLINE_ITEM" key of the card fragment's arguments.
                            args.putSerializable("DOWNLINE_ITEM", item);
                            fragment.setArguments(args);
                            ((MainActivity) activity).addFragment(fragment);
                        }
                    });
                }
            }
        }
    }
}
