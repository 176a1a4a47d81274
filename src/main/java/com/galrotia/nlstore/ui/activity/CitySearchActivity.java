/*
 * Searches for cities within a country chosen by the caller and returns the picked city as the
 * activity result. start launches the screen for a result with the Country as a Serializable
 * extra. onCreate connects SearchFieldView to a listener: request calls the city search API
 * through execute with the country code, and on_result replaces the shared cities list and
 * refreshes the adapter. Tapping a row hides the keyboard, sets RESULT_OK with the City under
 * CITY_TAG, and finishes. For WW and WW_KZ the typed text is also checked for English letters, and
 * an error view is shown or hidden.
 */
package com.galrotia.nlstore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityListResponse;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.ui.view.SearchFieldView;
import com.galrotia.nlstore.utils.EnglishCheckTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CitySearchActivity extends AppCompatActivity {

    /**
     * CityChoiceActivity compares against this code in onActivityResult.
     */
    public static final int REQUEST_CODE = 1247;
    public static final String COUNTRY_TAG = "country_tag";
    public static final String CITY_TAG = "city_tag";

    private static final String LOG_TAG = "CITY_SEARCH_A";

    /**
     * Takes an Activity because the result has to return through startActivityForResult.
     */
    public static void start(Activity from, Country country) {
        Intent intent = new Intent(from, CitySearchActivity.class);
        intent.putExtra(COUNTRY_TAG, country);
        from.startActivityForResult(intent, REQUEST_CODE);
    }

    private SearchFieldView<City[]> search_field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null if the extra is missing, and request then sends a null country code.
        Country country = (Country) getIntent().getSerializableExtra(COUNTRY_TAG);

        NLApp app = (NLApp) getApplication();
        app.getCityVM();

        // The adapter's backing list. It starts empty and is filled only in on_result.
        List<City> cities = new ArrayList<>();

        setContentView(R.layout.activity_city_search);

        View back_button = findViewById(R.id.back_button);
        View progress_frame = findViewById(R.id.progress_frame);
        View english_error = findViewById(R.id.english_error);
        View empty_error = findViewById(R.id.empty_error);
        RecyclerView list_view = findViewById(R.id.list_view);
        search_field = findViewById(R.id.search_field);

        // Only the two worldwide modes change the hint and watch the input. onFail shows
        // english_error and onSuccess hides it.
        if (country == Country.WW || country == Country.WW_KZ) {
            search_field.setHint(R.string.city_choice_screen_title_ww);
            search_field.setEnglishCheckTextWatcher(new EnglishCheckTextWatcher() {
                @Override
                protected void onFail(char letter) {
                    english_error.setVisibility(View.VISIBLE);
                    Log.e(LOG_TAG, "НЕ ОНГЛИСКЕЙ!!!");
                }

                @Override
                protected void onSuccess() {
                    english_error.setVisibility(View.GONE);
                    Log.d(LOG_TAG, "ОНГЛИСКЕЙ!!! :)");
                }
            });
        }

        back_button.setOnClickListener(v -> finish());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list_view.setLayoutManager(linearLayoutManager);
        list_view.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));
        RecyclerView.Adapter adapter = new RecyclerView.Adapter<ItemHolder>() {

            // The row tag holds the City. The keyboard is hidden before finishing so that it
            // closes along with the screen.
            final View.OnClickListener onClickListener = v -> {
                Object object = v.getTag();

                if (object instanceof City) {

                    if (search_field != null) {
                        search_field.hideKeyboard();
                    }

                    Intent intent = new Intent();
                    intent.putExtra(CITY_TAG, (City) object);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            };

            @NonNull
            @Override
            public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_choice_activity, parent, false);
                return new ItemHolder(view, onClickListener);
            }

            @Override
            public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
                City city = cities.get(position);
                holder.text.setText(city.city);
                holder.info.setText(city.label);
                holder.itemView.setTag(cities.get(position));
            }

            @Override
            public int getItemCount() {
                return cities.size();
            }
        };

        search_field.init(this, new SearchFieldView.SearchListener<City[]>() {

            // A single toast is created when the listener is built and shown again on every error.
            private final Toast error_toast = Toast.makeText(CitySearchActivity.this, R.string.api_error_unknown, Toast.LENGTH_LONG);

            @Override
            public void on_start(String search) {
                progress_frame.setVisibility(View.VISIBLE);
            }

            @Override
            public City[] request(String search) throws Exception {
                // Returns the response's data array, or null when the body or its data is missing.
                // on_result treats null as no matches.
                CityListResponse response = app.getNlApi().searchCity(search, country != null ? country.country_code : null).execute().body();

                if (response != null && response.data != null) {
                    return response.data;
                }

                return null;
            }

            @Override
            public void on_result(City[] result) {
                // Each result set fully replaces the previous one. empty_error is shown when
                // nothing matched, which includes a null result.
                cities.clear();
                if (result != null) {
                    cities.addAll(Arrays.asList(result));
                }

                adapter.notifyDataSetChanged();

                empty_error.setVisibility(cities.isEmpty() ? View.VISIBLE : View.GONE);
                progress_frame.setVisibility(View.GONE);
            }

            @Override
            public void on_error(Throwable error) {
                // An error leaves the earlier results on screen and only hides the progress frame.
                error_toast.show();
                progress_frame.setVisibility(View.GONE);
            }
        });
        list_view.setAdapter(adapter);
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public TextView info;

        ItemHolder(@NonNull View itemView, View.OnClickListener onClickListener) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            info = itemView.findViewById(R.id.info);
            // Unlike the rows in CityChoiceActivity, info is always visible here because every
            // city row shows its label.
            info.setVisibility(View.VISIBLE);

            itemView.setOnClickListener(onClickListener);
        }
    }
}
