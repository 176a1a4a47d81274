/*
 * Shows the notifications held by the app-wide NotificationCenterVM and pages through them.
 * onCreate resets the view model, then binds an adapter and a scroll check to the list taken from
 * notifications() once. Later pages show up only if the view model keeps adding to that same list
 * object. Loads are started by the view model's refresh() and fetch_notifications(). Their
 * progress comes back through event_ld(), whose observer redraws the rows, drives the refresh
 * spinner and empty hint, and shows an error toast.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.notification_center.Notification;
import com.galrotia.nlstore.module.notification_center.NotificationCenterVM;
import com.galrotia.nlstore.utils.DateUtils;

import java.util.List;

/**
 * The user's notifications, newest page first. The list grows page by page as it is scrolled to
 * the end; pull to refresh starts again from page 1. A notification about an order or an invoice
 * opens its details in MainActivity.
 */
public class NotificationCenterActivity extends AppCompatActivity {

    /**
     * Taken from NLApp, so its list and paging state outlive this activity and are shared with
     * anything else using it.
     */
    private NotificationCenterVM notificationCenterVM;

    private SwipeRefreshLayout swipe_refresh_layout;
    private RecyclerView list_view;
    private View empty_hint_view;

    /**
     * Attached only to rows whose notification has an order or invoice id; the tag is the
     * Notification bound to that row in onBindViewHolder.
     */
    private final View.OnClickListener item_listener = v -> {
        final Object tag = v.getTag();
        if (!(tag instanceof Notification)) return;
        Notification notification = (Notification) tag;

        // MainActivity below this screen takes the extra in onNewIntent.
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The order id is checked first, so a notification carrying both ids opens the order, not
        // the invoice.
        if (notification.order_id() != null) {
            startActivity(intent.putExtra(MainActivity.TAG_HISTORY_ORDER, (long) notification.order_id()));
        } else if (notification.invoice_id() != null) {
            startActivity(intent.putExtra(MainActivity.TAG_HISTORY_INVOICE, (long) notification.invoice_id()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_center);

        notificationCenterVM = ((NLApp) getApplication()).getNotificationCenterVM();
        // Starts again from page 1; done before the adapter exists, since it clears the list.
        notificationCenterVM.refresh();

        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        list_view = findViewById(R.id.list_view);
        empty_hint_view = findViewById(R.id.empty_hint_view);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        // Captured once: the adapter, the scroll check and the empty hint all read this same
        // reference, never a fresh call to notifications().
        final List<Notification> notifications = notificationCenterVM.notifications();
        final LinearLayoutManager layout_manager = new LinearLayoutManager(this);
        list_view.setLayoutManager(layout_manager);
        list_view.setAdapter(new RecyclerView.Adapter<ItemHolder>() {
            @NonNull
            @Override
            public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
                Notification item = notifications.get(position);
                holder.type_view.setText(item.type_display);
                // A notification without a creation date leaves the date row empty rather than
                // failing in the formatter.
                holder.date_view.setText(item.created != null ? DateUtils.DATE_FORMAT.format(item.created) : null);
                holder.title_view.setText(item.title);
                // Unread notifications have a bold title.
                holder.title_view.setTypeface(null, item.read ? Typeface.NORMAL : Typeface.BOLD);
                holder.text_view.setText(item.body);
                // Tag and listener are set on every bind because holders are recycled. A row with
                // neither id gets a null listener, so it does not keep the one from a notification
                // it showed before.
                holder.itemView.setTag(item);
                holder.itemView.setOnClickListener(item.order_id() != null || item.invoice_id() != null ? item_listener : null);
            }

            @Override
            public int getItemCount() {
                return notifications.size();
            }
        });

        // The next page is asked for when the last row comes into view.
        list_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count, and not while a page is loading, so a fling does
                // not ask for the same page twice. For example, with 20 rows, reaching position 19
                // (>= 20 - 1) asks for the next page.
                if (dy > 0
                        && layout_manager.findLastVisibleItemPosition() >= notifications.size() - 1
                        && !notificationCenterVM.progress_notifications()) {
                    notificationCenterVM.fetch_notifications();
                }
            }
        });

        // refresh() empties the list, so the adapter is told at once. Otherwise it would keep
        // counting rows that are gone until the next event.
        swipe_refresh_layout.setOnRefreshListener(() -> {
            notificationCenterVM.refresh();
            list_view.getAdapter().notifyDataSetChanged();
        });

        // null: a page is loading; true: a page was added; false: the load failed.
        notificationCenterVM.event_ld().observe(this, event -> {
            // Redrawn for every event, including the loading one, since a refresh may just have
            // cleared the list.
            list_view.getAdapter().notifyDataSetChanged();
            if (event == null) {
                swipe_refresh_layout.setRefreshing(true);
                empty_hint_view.setVisibility(View.GONE);
                return;
            }
            swipe_refresh_layout.setRefreshing(false);
            if (!event)
                Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
            // The empty hint is shown only after a load finishes, failed or not, and only when
            // nothing has been loaded.
            empty_hint_view.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Looks up the four text views once per row view, so binding only sets their contents.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView type_view;
        final TextView date_view;
        final TextView title_view;
        final TextView text_view;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            type_view = itemView.findViewById(R.id.type_view);
            date_view = itemView.findViewById(R.id.date_view);
            title_view = itemView.findViewById(R.id.title_view);
            text_view = itemView.findViewById(R.id.text_view);
        }
    }
}
