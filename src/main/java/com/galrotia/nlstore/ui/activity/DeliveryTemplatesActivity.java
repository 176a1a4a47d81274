/*
 * Lists the user's saved delivery templates from the shared TemplatesVM2 and returns the chosen
 * one to the calling activity. onCreate subscribes to the view model's (event, payload) pairs
 * before starting the first fetch, and pull-to-refresh fetches again. Tapping a row sets RESULT_OK
 * with the template and finishes. A delete button calls delete_template, and its RESULT_DEL event
 * starts a new fetch so the list is rebuilt. The subscription is disposed in onDestroy.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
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
import com.galrotia.nlstore.module.delivery2.DeliveryType;
import com.galrotia.nlstore.module.delivery2.templates.Template;
import com.galrotia.nlstore.module.delivery2.templates.TemplatesVM2;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * Callers read the chosen template from the result intent under TEMPLATE_EXTRA_NAME.
 */
public class DeliveryTemplatesActivity extends AppCompatActivity {

    // CONST
    public static final String TEMPLATE_EXTRA_NAME = "TemplateExtra";


    // VAR
    private TemplatesVM2 templatesVM;
    /**
     * Subscription to templatesVM.observable, kept so it can be disposed with the activity.
     */
    private Disposable vm_observer;

    private View back_button;
    private SwipeRefreshLayout swipe_refresh_layout;
    private RecyclerView list_view;
    private View empty_hint_view;

    /**
     * Rows carry their Template as the view tag. A tap returns it to the caller and closes the
     * screen; views tagged otherwise are ignored.
     */
    private View.OnClickListener chose_listener = v -> {
        final Object tag = v.getTag();
        if (tag instanceof Template) {
            setResult(RESULT_OK, new Intent().putExtra(TEMPLATE_EXTRA_NAME, (Template) tag));
            finish();
        }
    };

    /**
     * Delete buttons carry the template id as an Integer tag; any other tag is only logged and
     * nothing is deleted.
     */
    private View.OnClickListener delete_listener = v -> {
        final Object tag = v.getTag();
        if (tag instanceof Integer) {
            templatesVM.delete_template((Integer) tag);
        } else {
            Log.e("DELIVERY_TEM_A", "DELETE TAG BROKEN: " + tag);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_templates);

        // INIT VAR
        templatesVM = ((NLApp) getApplication()).getTemplatesVM();

        // FIND VIEWS
        back_button = findViewById(R.id.back_button);
        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        list_view = findViewById(R.id.list_view);
        empty_hint_view = findViewById(R.id.empty_hint_view);

        // SET LISTENERS
        back_button.setOnClickListener(v -> finish());
        list_view.setLayoutManager(new LinearLayoutManager(this));
        // Pull-to-refresh runs the same fetch as the initial load, and the result arrives through
        // the observer.
        swipe_refresh_layout.setOnRefreshListener(() -> {
            templatesVM.fetch_list_template();
        });


        // OBSERVER
        if (vm_observer != null)
            vm_observer.dispose();
        // pair.first is the event; for RESULT_LIST, pair.second holds the template list.
        vm_observer = templatesVM.observable.subscribe(pair -> {
            switch ((TemplatesVM2.Event) pair.first) {
                // List loads and deletions share the same refresh spinner.
                case PROGRESS_LIST:
                case PROGRESS_DEL:
                    swipe_refresh_layout.setRefreshing(true);
                    break;

                case ERROR_LIST:
                case ERROR_DEL:
                    swipe_refresh_layout.setRefreshing(false);
                    Toast.makeText(this, R.string.api_error_unknown, Toast.LENGTH_LONG).show();
                    break;

                // A completed deletion triggers a fresh fetch, so the list rebuilds without the
                // removed template.
                case RESULT_DEL:
                    swipe_refresh_layout.setRefreshing(false);
                    templatesVM.fetch_list_template();
                    break;

                case RESULT_LIST:
                    swipe_refresh_layout.setRefreshing(false);
                    // Unchecked cast of the payload; the adapter below keeps this list and reads
                    // it for every bind and count.
                    List<Template> templates = (List<Template>) pair.second;

                    // With an empty result the hint is shown and the rows of an earlier load are
                    // dropped, so a template just deleted is no longer offered.
                    if (templates == null || templates.isEmpty()) {
                        list_view.setAdapter(null);
                        empty_hint_view.setVisibility(View.VISIBLE);
                    } else {
                        // A new adapter is made for each result, so each load replaces all rows at
                        // once.
                        list_view.setAdapter(new RecyclerView.Adapter<ItemHolder>() {
                            @NonNull
                            @Override
                            public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                                View item_view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template, parent, false);
                                return new ItemHolder(item_view);
                            }

                            @Override
                            public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
                                final Template item = templates.get(position);

                                // text
                                TextView text_view = new TextView(DeliveryTemplatesActivity.this);
                                text_view.setTextColor(Color.BLACK);
                                // Builds an HTML snippet with bold labels, one line per present
                                // field. get_full_name is called with isEmpty, so it must return
                                // non-null, while address is only checked for null.
                                StringBuilder sb = new StringBuilder();

                                if (item.data.delivery_type != null) {
                                    sb.append("<b>Способ доставки: </b>");
                                    sb.append(DeliveryType.delivery_name(item.data.delivery_type));
                                    sb.append("<br>");
                                }

                                String full_name = item.get_full_name();
                                if (!full_name.isEmpty()) {
                                    sb.append("<b>Получатель: </b>");
                                    sb.append(full_name);
                                    sb.append("<br>");
                                }

                                if (item.data.recipient_phone != null && !item.data.recipient_phone.isEmpty()) {
                                    sb.append("<b>Телефон: </b>");
                                    sb.append(item.data.recipient_phone);
                                    sb.append("<br>");
                                }

                                if (item.address != null) {
                                    sb.append("<b>Адрес доставки: </b>");
                                    sb.append(item.address);
                                    sb.append("<br>");
                                }

                                text_view.setText(Html.fromHtml(sb.toString()));
                                // A recycled holder still holds the TextView of its earlier item,
                                // so it is cleared before the new one is added.
                                holder.layout.removeAllViews();
                                holder.layout.addView(text_view);
                                holder.layout.setTag(item);
                                holder.layout.setOnClickListener(chose_listener);

                                // delete
                                holder.delete_button.setTag(Integer.valueOf(item.id));
                                // The id tag set just above is what delete_listener reads.
                                holder.delete_button.setOnClickListener(delete_listener);
                            }

                            @Override
                            public int getItemCount() {
                                return templates.size();
                            }
                        });
                        empty_hint_view.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        });


        // START FETCH
        templatesVM.fetch_list_template();
    }


    @Override
    protected void onDestroy() {
        if (vm_observer != null)
            vm_observer.dispose();
        super.onDestroy();
    }


    /**
     * Static holder exposing the container that receives the generated text and the delete button.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {

        ViewGroup layout;
        View delete_button;


        ItemHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            delete_button = itemView.findViewById(R.id.delete_button);
        }
    }
}
