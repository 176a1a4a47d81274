/*
 * Lets the user pick a delivery city from a list. The list starts with a header row, then any
 * detected cities, then every Country constant. Detected cities come from the cityVM.city_ld
 * LiveData and from Single lookups by GPS and by IP. All of them go through add_city_to_list,
 * which inserts each new city by id just below the header. Tapping a city saves it through
 * set_city and closes the screen. Tapping RU_FROM_KZ first fetches a city over the network, and
 * tapping any other country opens CitySearchActivity, whose result arrives in onActivityResult. Rx
 * subscriptions are gathered in disposables and released in onDestroy.
 */
package com.galrotia.nlstore.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.delivery2.DeliveryVM2;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CityChoiceActivity extends AppCompatActivity {

    private static final String LOG_TAG = "CITY_CHOICE_ACT";

    private CityVM cityVM;
    private DeliveryVM2 deliveryVM2;
    /**
     * Collects every Rx subscription made here so that onDestroy can dispose of them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityVM = ((NLApp) getApplication()).getCityVM();
        deliveryVM2 = ((NLApp) getApplication()).getDeliveryVM2();

        setContentView(R.layout.activity_city_choice);

        // These views are declared lower in the class. items is a field initializer, so it is
        // already filled before onCreate runs and the adapter can read it at once.
        back_button = findViewById(R.id.back_button);
        progress_frame = findViewById(R.id.progress_frame);
        list_view = findViewById(R.id.list_view);

        back_button.setOnClickListener(v -> finish());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list_view.setLayoutManager(linearLayoutManager);
        list_view.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));
        // Adapter over items. Position 0 uses HeadHolder, and every other position uses an
        // ItemHolder whose look depends on the type of the item.
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            // onCreateViewHolder only checks whether a view type equals HEAD, so the exact values
            // of these constants do not matter beyond differing.
            final int HEAD = 10001;
            final int ITEM = 20002;

            // A single listener shared by all item rows. It recovers the tapped item from the tag
            // set in onBindViewHolder.
            final View.OnClickListener onClickListener = v -> {
                Object object = v.getTag();

                if (object instanceof City) {
                    cityVM.set_city((City) object, true);
                    finish();
                } else if (object instanceof Country) {
                    // This country is turned into a concrete City through cityVM. The progress
                    // frame is shown during the call and hidden only on error, because success
                    // closes the screen.
                    if (object == Country.RU_FROM_KZ) {
                        progress_frame.setVisibility(View.VISIBLE);
                        cityVM.call_RU_from_KZ_city().subscribe(new SingleObserver<City>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onSuccess(City city) {
                                cityVM.set_city(city, true);
                                finish();
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(LOG_TAG, "Ошибка получения города RU_FROM_KZ: " + e.getMessage());
                                Toast.makeText(CityChoiceActivity.this, "Ошибка", Toast.LENGTH_LONG).show();
                                progress_frame.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Other countries open a search screen started for a result, and the
                        // chosen city comes back in onActivityResult.
                        CitySearchActivity.start(CityChoiceActivity.this, (Country) object);
                    }
                }
            };

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Every view type except HEAD gets the item layout, and getItemViewType returns
                // HEAD only for position 0.
                if (viewType != HEAD) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_choice_activity, parent, false);
                    return new ItemHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_choice_activity_header, parent, false);
                    return new HeadHolder(view);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Object object = items.get(position);
                // The Boolean is the header placeholder and needs no binding. WW, WW_KZ and
                // RU_FROM_KZ are matched by identity before the general Country branch, so each
                // one gets its own title and description instead of country_name.
                if (object instanceof Boolean) {
                } else if (object instanceof City) {
                    // A detected city shows country and city through a format string in orange,
                    // with its label as the info line.
                    City city = (City) object;
                    ((ItemHolder) holder).text.setText(String.format(Locale.getDefault(), getString(R.string.city_choice_screen_item_country_n_city), city.country, city.city));
                    ((ItemHolder) holder).text.setTextColor(getResources().getColor(R.color.orange_dark));
                    ((ItemHolder) holder).info.setText(city.label);
                    ((ItemHolder) holder).info.setVisibility(View.VISIBLE);
                } else if (object == Country.WW) {
                    ((ItemHolder) holder).text.setText(R.string.ww_choice_title);
                    ((ItemHolder) holder).text.setTextColor(getResources().getColor(R.color.black));
                    ((ItemHolder) holder).info.setText(R.string.ww_choice_description);
                    ((ItemHolder) holder).info.setTextSize(14.f);
                    ((ItemHolder) holder).info.setTextColor(getResources().getColor(R.color.black));
                    ((ItemHolder) holder).info.setVisibility(View.VISIBLE);
                } else if (object == Country.WW_KZ) {
                    ((ItemHolder) holder).text.setText(R.string.ww_kz_choice_title);
                    ((ItemHolder) holder).text.setTextColor(getResources().getColor(R.color.black));
                    ((ItemHolder) holder).info.setText(R.string.ww_kz_choice_description);
                    ((ItemHolder) holder).info.setTextSize(14.f);
                    ((ItemHolder) holder).info.setTextColor(getResources().getColor(R.color.black));
                    ((ItemHolder) holder).info.setVisibility(View.VISIBLE);
                } else if (object == Country.RU_FROM_KZ) {
                    ((ItemHolder) holder).text.setText(R.string.ru_from_kz_choice_title);
                    ((ItemHolder) holder).text.setTextColor(getResources().getColor(R.color.black));
                    ((ItemHolder) holder).info.setText(R.string.ru_from_kz_choice_description);
                    ((ItemHolder) holder).info.setTextSize(14.f);
                    ((ItemHolder) holder).info.setTextColor(getResources().getColor(R.color.black));
                    ((ItemHolder) holder).info.setVisibility(View.VISIBLE);
                }
                else if (object instanceof Country) {
                    ((ItemHolder) holder).text.setText(((Country) object).country_name);
                    ((ItemHolder) holder).info.setVisibility(View.GONE);
                } else {
                    // Fallback for any other item type: the row is blanked and info is hidden.
                    try {
                        ((ItemHolder) holder).text.setText("");
                        ((ItemHolder) holder).info.setText("");
                        ((ItemHolder) holder).info.setVisibility(View.GONE);
                    } catch (Exception ignored) {
                    }
                }
                // Every row, including the header, gets its item as its tag, and the click
                // listener reads this tag back.
                holder.itemView.setTag(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(int position) {
                // The header stays first because add_city_to_list always inserts at index 1.
                return position == 0 ? HEAD : ITEM;
            }

            class HeadHolder extends RecyclerView.ViewHolder {
                HeadHolder(@NonNull View itemView) {
                    super(itemView);
                }
            }

            class ItemHolder extends RecyclerView.ViewHolder {

                public TextView text;
                public TextView info;

                ItemHolder(@NonNull View itemView) {
                    super(itemView);
                    text = itemView.findViewById(R.id.text);
                    info = itemView.findViewById(R.id.info);
                    // info starts hidden, and binding shows it for cities and for the three
                    // special countries.
                    info.setVisibility(View.GONE);

                    // Only item rows get the listener, so the header cannot be clicked.
                    itemView.setOnClickListener(onClickListener);
                }
            }
        };
        list_view.setAdapter(adapter);

        // Cities published by the view model also go into the list. The observation follows this
        // activity's lifecycle.
        cityVM.city_ld.observe(this, this::add_city_to_list);

        // One observer is shared by the GPS and IP lookups. Each success adds its city, and errors
        // are only logged.
        SingleObserver<City> observer = new SingleObserver<City>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(City city) {
                add_city_to_list(city);
            }

            @Override
            public void onError(Throwable e) {
                Log.d(LOG_TAG, "observe_city error: " + e.getMessage());
            }
        };

        // The GPS lookup runs only when both fine and coarse location are already granted. No
        // permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            cityVM.get_city_by_gps().subscribe(observer);
        }

        // The IP lookup always runs. If GPS and IP return the same city id, the second result is
        // dropped by add_city_to_list.
        cityVM.get_city_by_ip().subscribe(observer);
    }

    /**
     * Inserts a detected city right after the header unless a City with the same id is already
     * listed. For example, items [header, RU, KZ…] plus city 5 becomes [header, city 5, RU…].
     * Adding city 7 then gives [header, city 7, city 5, RU…], so the newest detection is shown
     * first. Country entries are not City objects, so the id check skips them.
     */
    private void add_city_to_list(City city) {
        if (city == null) {
            Log.e(LOG_TAG, "add_city_to_list(null)");
            return;
        }

        Log.d(LOG_TAG, "add_city_to_list(" + city.label + ")");

        for (Object object : items) {
            if (object instanceof City && ((City) object).id == city.id) {
                return;
            }
        }
        items.add(1, city);
        // The change is reported at index 1, the same index used in the insert, so the adapter
        // updates only the new row.
        adapter.notifyItemInserted(1);
    }

    /**
     * Starts with a Boolean placeholder at index 0 for the header, followed by all Country
     * constants in declaration order.
     */
    final ArrayList<Object> items = new ArrayList<Object>() {{
        add(0, true);
        addAll(Arrays.asList(Country.values()));
    }};

    private View back_button;
    private View progress_frame;
    private RecyclerView list_view;

    private RecyclerView.Adapter adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, "requestCode =  " + requestCode + " | resultCode = " + resultCode + " | data = " + data);
        // Only a result from CitySearchActivity with RESULT_OK and data is accepted. A cancelled
        // search leaves this screen open.
        if (requestCode == CitySearchActivity.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // CitySearchActivity puts the chosen City under CITY_TAG as a Serializable extra.
            City city = (City) data.getSerializableExtra(CitySearchActivity.CITY_TAG);

            cityVM.set_city(city, true);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops any pending GPS, IP or RU_FROM_KZ result from reaching its observer
        // after the activity is destroyed.
        disposables.dispose();
        super.onDestroy();
    }
}
