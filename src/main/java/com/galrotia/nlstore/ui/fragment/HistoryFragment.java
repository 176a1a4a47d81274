/*
 * Shows the signed-in user's order and invoice history as a scrollable list with a current/archive
 * tab pair and a search bar that filters by order number or by month and year. Clicks on tabs and
 * the search button build a query in start_search and hand it to OrderHistoryVM, whose event
 * stream later drives what the fragment shows. A HISTORY event fills the adapter and then asks the
 * view model for QR codes, and a later QR event merges those codes into the rows. Rows carry the
 * document id as a view tag so shared listeners can open details or a QR dialog without per-row
 * listener objects.
 */
package com.galrotia.nlstore.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.history.NgOrderHistoryResponse;
import com.galrotia.nlstore.module.history.OrderHistoryVM;
import com.galrotia.nlstore.module.history.OrderQR;
import com.galrotia.nlstore.ui.dialog.HistoryQRDialog;
import com.galrotia.nlstore.utils.DateUtils;
import com.galrotia.nlstore.utils.StringUtils;
import com.galrotia.nlstore.utils.ViewUtils;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment {

    private static final String LOG_TAG = "HISTORY_F";
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private RecyclerView list_view;
    private TextView hint_view;
    private View progress_frame;

    private LinearLayoutManager llm;
    private Disposable history_observer;
    private OrderHistoryVM orderHistoryVM;
    private HistoryQRDialog historyQRDialog;
    private NLApp app;

    private View current_tab_button;
    private View archive_tab_button;
    private TextView search_order_label;
    private TextView search_date_label;
    private SwitchCompat search_switch;
    private Spinner month_spinner;
    private Spinner year_spinner;
    private EditText number_field;
    private View search_button;

    /**
     * String resource ids used as keys for View.setTag(int, Object), which requires an application
     * resource id, so a row can carry separate order and invoice tags.
     */
    private final int ITEM_TYPE_ORDER = R.string.item_type_order;
    private final int ITEM_TYPE_INVOICE = R.string.item_type_invoice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        current_tab_button = view.findViewById(R.id.current_tab_button);
        archive_tab_button = view.findViewById(R.id.archive_tab_button);
        search_order_label = view.findViewById(R.id.search_order_label);
        search_switch = view.findViewById(R.id.search_switch);
        search_date_label = view.findViewById(R.id.search_date_label);
        month_spinner = view.findViewById(R.id.month_spinner);
        year_spinner = view.findViewById(R.id.year_spinner);
        number_field = view.findViewById(R.id.number_field);
        search_button = view.findViewById(R.id.search_button);
        list_view = view.findViewById(R.id.list_view);
        hint_view = view.findViewById(R.id.hint_view);
        progress_frame = view.findViewById(R.id.progress_frame);

        // The list is a plain vertical list and all rows use one layout.
        llm = new LinearLayoutManager(getContext());
        list_view.setLayoutManager(llm);

        // The application object holds the shared view models, so history state and its event
        // stream outlive this fragment's view.
        app = (NLApp) getActivity().getApplication();
        orderHistoryVM = app.getOrderHistoryVM();
        app.getAnalyticsVM().screen_view(getActivity(), R.string.ga_order_history_screen);

        // Each tab click clears the search fields before searching, so switching tabs always
        // starts an unfiltered query for that tab.
        current_tab_button.setOnClickListener(v -> {
            current_tab_button.setSelected(true);
            archive_tab_button.setSelected(false);
            reset_search_params();
            start_search();
        });

        archive_tab_button.setOnClickListener(v -> {
            current_tab_button.setSelected(false);
            archive_tab_button.setSelected(true);
            reset_search_params();
            start_search();
        });

        // The switch picks the search mode: checked means search by month and year, unchecked
        // means search by order number. start_search reads only the visible inputs, so hiding a
        // field here is what drops it from the query.
        search_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                search_order_label.setTypeface(search_order_label.getTypeface(), Typeface.NORMAL);
                search_date_label.setTypeface(search_date_label.getTypeface(), Typeface.BOLD);
                month_spinner.setVisibility(View.VISIBLE);
                year_spinner.setVisibility(View.VISIBLE);
                number_field.setVisibility(View.GONE);
            } else {
                search_order_label.setTypeface(search_order_label.getTypeface(), Typeface.BOLD);
                search_date_label.setTypeface(search_date_label.getTypeface(), Typeface.NORMAL);
                month_spinner.setVisibility(View.GONE);
                year_spinner.setVisibility(View.GONE);
                number_field.setVisibility(View.VISIBLE);
            }
        });

        // Runs before the first tab click so the spinners already have their entries when
        // reset_search_params sets them to position 0.
        init_periods();

        // Selects the current tab and runs the first search as if the user had tapped it.
        current_tab_button.callOnClick();

        search_button.setOnClickListener(v -> {
            start_search();
        });

        final OrderAdapter adapter = new OrderAdapter();
        list_view.setAdapter(adapter);

        // onViewCreated can run again for the same fragment instance when its view is rebuilt, so
        // the previous subscription, which holds the old views and adapter, is dropped before a
        // new one is made.
        if (history_observer != null)
            history_observer.dispose();
        history_observer = orderHistoryVM.event_observable.subscribe(event -> {

            // The progress overlay follows the view model's loading flag on every event, before
            // the event type is examined.
            progress_frame.setVisibility(orderHistoryVM.progress_history() ? View.VISIBLE : View.GONE);

            switch (event) {

                case HISTORY: {

                    NgOrderHistoryResponse result = orderHistoryVM.history();
                    // A missing response, a missing list or an empty list all lead to the same
                    // empty-filter hint and an emptied adapter.
                    if (result == null || result.results == null || result.results.size() <= 0) {
                        hint_view.setText(R.string.order_history_filter_empty_error);
                        hint_view.setVisibility(View.VISIBLE);
                        list_view.setVisibility(View.GONE);
                        adapter.setResult(null);
                        break;
                    }

                    hint_view.setText("");
                    hint_view.setVisibility(View.GONE);
                    list_view.setVisibility(View.VISIBLE);

                    adapter.setResult(result.results);

                    // QR codes are requested only after the rows are in place; their arrival comes
                    // back as a separate QR event, so rows first bind without a QR button.
                    orderHistoryVM.fetch_qrs(result.order_ids());

                    break;
                }
                case QR: {

                    // Replaces the codes held by the adapter with the view model's current list;
                    // rows look their code up by order id when rebound.
                    adapter.setQRs(orderHistoryVM.qrs());
                    break;
                }
                case ERROR: {

                    hint_view.setText(R.string.error_unknown);
                    hint_view.setVisibility(View.VISIBLE);
                    list_view.setVisibility(View.GONE);
                    adapter.setResult(null);

                    break;
                }
                // Only a toast is shown here; the list and hint keep whatever they showed before.
                case NEED_LOGIN: {
                    Toast.makeText(getContext(), R.string.api_error_forbidden, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        });

        historyQRDialog = new HistoryQRDialog(getContext());
    }

    /**
     * Builds the query from the selected tab and whichever inputs are visible; a value left null
     * means that filter is not applied. For example, in date mode with "March" and "2021" chosen
     * the call becomes fetch_history(false or true, null, 3, 2021).
     */
    private void start_search() {

        boolean isArchive = archive_tab_button.isSelected();
        Long order_id = null;
        Integer month = null;
        Integer year = null;

        if (number_field.getVisibility() == View.VISIBLE) {
            try {
                // Long.parseLong does not trim or accept empty text, so "", " 42" or "abc" all
                // throw and leave order_id null.
                order_id = Long.parseLong(number_field.getText().toString());
            } catch (Exception ignore) {
            }
            // An entered 0 is treated the same as no order number.
            if (order_id != null && order_id == 0)
                order_id = null;
        }

        // position 0 is the empty placeholder entry
        if (month_spinner.getVisibility() == View.VISIBLE) {
            // Month entries sit at positions 1 to 12 after the placeholder, so the position equals
            // the month number, e.g. position 3 gives 3.
            month = month_spinner.getSelectedItemPosition();
            if (month == 0) month = null;
        }

        if (year_spinner.getVisibility() == View.VISIBLE) {
            try {
                // A selected entry that does not parse as an int leaves year null, so no year
                // filter is sent.
                year = Integer.parseInt((String) year_spinner.getSelectedItem());
            } catch (Exception ignore) {
            }
        }
        orderHistoryVM.fetch_history(isArchive, order_id, month, year);
    }

    /**
     * Resets both spinners to their placeholder entry and empties the number field, whichever mode
     * is visible.
     */
    private void reset_search_params() {

        month_spinner.setSelection(0);
        year_spinner.setSelection(0);
        number_field.setText("");
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        try {
            // Rebinds all rows after state restore; any exception, such as a missing adapter, is
            // swallowed.
            list_view.getAdapter().notifyDataSetChanged();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy() {

        // Stops delivery of view model events to this fragment's views once it is destroyed.
        if (history_observer != null)
            history_observer.dispose();

        super.onDestroy();
    }

    /**
     * Holds the current rows and the QR codes separately; codes are matched to rows only at bind
     * time, so new codes show up on the next rebind without rebuilding the row list.
     */
    private class OrderAdapter extends RecyclerView.Adapter<ItemHolder> {

        private final ArrayList<NgOrderHistoryResponse.Item> items = new ArrayList<>();
        private final List<OrderQR> qrs = new ArrayList<>();

        /**
         * Null clears the list, which is how the empty and error cases empty the screen.
         */
        void setResult(List<NgOrderHistoryResponse.Item> items) {
            this.items.clear();
            if (items != null)
                this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Old codes are dropped first; the list is only refreshed when a new non-null list
         * arrives.
         */
        void setQRs(List<OrderQR> result) {
            this.qrs.clear();
            if (result != null) {
                this.qrs.addAll(result);
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_history_ng, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder viewHolder, int position) {

            NgOrderHistoryResponse.Item document = items.get(position);
            String qr_string = null;

            // Only rows with an attached order can get a QR code; the first code whose id equals
            // the order id is used, and a row without a match shows no QR button.
            Long id = document.order != null ? document.order.id : null;
            if (id != null) {
                for (OrderQR qr : qrs) {
                    if (qr.id == document.order.id) {
                        qr_string = qr.raw_code;
                        break;
                    }
                }
            }

            viewHolder.setDocument(document, qr_string);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        private TextView client_id_view;
        private TextView client_full_name_view;
        private TextView order_id_view;
        private TextView order_created_view;
        private TextView id_1c_view;
        private TextView arrival_date_view;
        private TextView total_price_view;
        private TextView total_pv_view;
        private TextView period_view;
        private TextView status_view;

        private View qr_button;

        ItemHolder(View itemView) {
            super(itemView);

            client_id_view = itemView.findViewById(R.id.client_id_view);
            client_full_name_view = itemView.findViewById(R.id.client_full_name_view);
            order_id_view = itemView.findViewById(R.id.order_id_view);
            order_created_view = itemView.findViewById(R.id.order_created_view);
            id_1c_view = itemView.findViewById(R.id.id_1c_view);
            arrival_date_view = itemView.findViewById(R.id.arrival_date_view);
            total_price_view = itemView.findViewById(R.id.total_price_view);
            total_pv_view = itemView.findViewById(R.id.total_pv_view);
            period_view = itemView.findViewById(R.id.period_view);
            status_view = itemView.findViewById(R.id.status_view);
            qr_button = itemView.findViewById(R.id.qr_button);
        }

        /**
         * Every view, tag and listener is set on each bind because holders are recycled; a value
         * left unset would still show the previous row's data.
         */
        void setDocument(NgOrderHistoryResponse.Item document, String raw_code) {

            if (document.client != null) {
                client_id_view.setText(document.client.id);
                client_full_name_view.setText(document.client.fullname);
                client_full_name_view.setVisibility(View.VISIBLE);
            } else {
                client_id_view.setText("-");
                client_full_name_view.setText("");
                client_full_name_view.setVisibility(View.GONE);
            }

            // Both tags and the long-click listener are cleared first, so a recycled row that was
            // an order cannot keep an order tag after being bound to an invoice.
            itemView.setTag(ITEM_TYPE_ORDER, null);
            itemView.setTag(ITEM_TYPE_INVOICE, null);
            itemView.setOnLongClickListener(null);
            if (document.is_order_type()) {
                String text = String.format(Locale.getDefault(), "%d", document.id);
                order_id_view.setText(text);
                itemView.setTag(ITEM_TYPE_ORDER, document.id);
                // A long press shares the document id text for orders; for invoices it shares the
                // id_1c value instead.
                itemView.setOnLongClickListener(new ViewUtils.LongClickToShareTextListener(getActivity(), R.string.share_text_title_document_order, text));
            } else if (document.is_invoice_type()) {
                // For invoices the number column shows the related order id, or "-" when none is
                // attached.
                order_id_view.setText(document.order != null ? "" + document.order.id : "-");
                itemView.setTag(ITEM_TYPE_INVOICE, document.id);
                itemView.setOnLongClickListener(new ViewUtils.LongClickToShareTextListener(getActivity(), R.string.share_text_title_document_invoice, "" + document.id_1c));
            }
            // The same listener is used for all rows; it decides what to open from the tags set
            // above.
            itemView.setOnClickListener(item_click_listener);

            if (document.order != null) {
                order_created_view.setText(document.order.created != null ? DATE_FORMAT.format(document.order.created) : "-");
                order_created_view.setVisibility(View.VISIBLE);
            } else {
                order_created_view.setText("");
                order_created_view.setVisibility(View.GONE);
            }

            // Blank or whitespace-only id_1c values are shown as "-".
            id_1c_view.setText(document.id_1c != null && !document.id_1c.trim().isEmpty() ? document.id_1c : "-");

            // The actual arrival date is preferred and the planned date is the fallback; if both
            // are null the field shows "-".
            Date arrival_date_actual = document.arrival_info.arrival_date_actual != null ? document.arrival_info.arrival_date_actual : document.arrival_info.arrival_date_planned;
            arrival_date_view.setText(arrival_date_actual != null ? DATE_FORMAT.format(arrival_date_actual) : "-");

            // The currency sign is passed only when currency info is present; points are formatted
            // with no sign.
            total_price_view.setText(StringUtils.formatDecimal(document.total_price, document.currency_info != null ? document.currency_info.sign : null));
            total_pv_view.setText(StringUtils.formatDecimal(document.total_pv, null));

            if (document.period != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(document.period);
                // Shows the month text from DateUtils followed by the four-digit year of the
                // period date.
                period_view.setText(String.format(Locale.getDefault(), "%s %d", DateUtils.getMonthStr(getContext(), calendar), calendar.get(Calendar.YEAR)));
            } else {
                period_view.setText("-");
            }

            status_view.setText(document.status_string);

            // The QR button is hidden and stripped first, then enabled only when a code was
            // matched for this row.
            qr_button.setVisibility(View.GONE);
            qr_button.setOnClickListener(null);
            qr_button.setTag(null);
            if (raw_code != null) {
                qr_button.setVisibility(View.VISIBLE);
                qr_button.setTag(raw_code);
                qr_button.setOnClickListener(qr_button_listener);
            }
        }
    }

    /**
     * Reads the code string stored on the button by setDocument and shows it in the shared dialog;
     * a button with no string tag does nothing.
     */
    private final View.OnClickListener qr_button_listener = view -> {
        Object tag = view.getTag();
        if (tag instanceof String) {
            historyQRDialog.show((String) tag);
        }
    };

    /**
     * The order tag is checked first and wins if present; otherwise the invoice tag is used. A row
     * with neither tag does nothing on click.
     */
    private final View.OnClickListener item_click_listener = (view) -> {
        Object tag = view.getTag(ITEM_TYPE_ORDER);
        Log.d(LOG_TAG, "item_click_listener: order " + tag);
        if (tag instanceof Long) {
            orderHistoryVM.fetch_order_details((Long) tag);
            return;
        }
        tag = view.getTag(ITEM_TYPE_INVOICE);
        Log.d(LOG_TAG, "item_click_listener: invoice " + tag);
        if (tag instanceof Long) {
            orderHistoryVM.fetch_invoice_details((Long) tag);
            return;
        }
    };

    /**
     * Fills both spinners with a leading placeholder entry so position 0 means no filter. Years
     * run from the current year down to 2003 inclusive, newest first, so position 1 is always the
     * current year.
     */
    private void init_periods(){
        ArrayList<String> months = new ArrayList<>();
        months.add(getString(R.string.order_history_filter_empty_spinner));
        months.add(getString(R.string.month_01));
        months.add(getString(R.string.month_02));
        months.add(getString(R.string.month_03));
        months.add(getString(R.string.month_04));
        months.add(getString(R.string.month_05));
        months.add(getString(R.string.month_06));
        months.add(getString(R.string.month_07));
        months.add(getString(R.string.month_08));
        months.add(getString(R.string.month_09));
        months.add(getString(R.string.month_10));
        months.add(getString(R.string.month_11));
        months.add(getString(R.string.month_12));

        ArrayList<String> years = new ArrayList<>();
        years.add(getString(R.string.order_history_filter_empty_spinner));

        Calendar calendar = Calendar.getInstance();
        int last_year = 2003;
        int current_year = calendar.get(Calendar.YEAR);
        for (int year = current_year; year >= last_year; year--) {
            years.add(year + "");
        }

        month_spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, months));
        year_spinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.item_spinner, years));
    }
}
