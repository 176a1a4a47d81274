/*
 * Lets the user enter a city name and pick its country and region from two linked spinners, then
 * reports the chosen ids and name to an OnResultListener. The dialog observes the view model's
 * reg_geo_choices LiveData and asks it to fetch. Each non-null value rebuilds the country spinner.
 * Picking a country rebuilds the region spinner, and picking a region shows OK. The country and
 * region fields hold the current pick, shared by these listeners and the OK handler. Observation
 * is added on start and removed on stop.
 */
package com.galrotia.nlstore.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.RegistrationGeoChoices;

import java.util.ArrayList;
import java.util.List;

public class CityEditorDialog extends Dialog {

    private final static String LOG_TAG = "CITY_EDIT_DIALOG";

    /**
     * Lifecycle owner for the LiveData observation: the fragment or activity passed in, so updates
     * are only delivered while that host is active.
     */
    private LifecycleOwner owner;
    private CityVM cityVM;
    private OnResultListener listener;
    /**
     * Kept in a field so that onStart and onStop register and remove the very same instance.
     */
    private Observer<RegistrationGeoChoices> geo_choices_observer;

    private EditText city_name_field;
    private Spinner country_spinner;
    private Spinner region_spinner;
    private TextView error_message_view;
    private View ok_button;
    private View cancel_button;

    /**
     * Current selection. It stays null until the user picks a real entry, and is reset whenever
     * the country changes or the blank entry is chosen.
     */
    private RegistrationGeoChoices.Country country;
    private RegistrationGeoChoices.Region region;

    public CityEditorDialog(Fragment fragment, CityVM cityVM, OnResultListener listener) {
        super(fragment.getContext());
        this.owner = fragment;
        this.cityVM = cityVM;
        this.listener = listener;
    }

    public CityEditorDialog(AppCompatActivity activity, CityVM cityVM, OnResultListener listener) {
        super(activity);
        this.owner = activity;
        this.cityVM = cityVM;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_city_editor);

        city_name_field = findViewById(R.id.city_name_field);
        country_spinner = findViewById(R.id.country_spinner);
        region_spinner = findViewById(R.id.region_spinner);
        error_message_view = findViewById(R.id.error_message_view);
        ok_button = findViewById(R.id.ok_button);
        cancel_button = findViewById(R.id.cancel_button);

        // Observed with the fragment or activity as owner, and removed again when the dialog
        // stops.
        geo_choices_observer = choices -> {
            // A null value means no choices are loaded. Every picker is hidden, the error text is
            // shown and the view model is asked to fetch again. A later non-null value brings the
            // pickers back through the else branch.
            if(choices == null) {
                Log.d(LOG_TAG, "empty choices");

                error_message_view.setVisibility(View.VISIBLE);
                cityVM.fetch_reg_geo_choices();
                country_spinner.setVisibility(View.GONE);
                region_spinner.setVisibility(View.GONE);
                ok_button.setVisibility(View.GONE);
            } else {
                Log.d(LOG_TAG, "successful choices");

                error_message_view.setVisibility(View.GONE);
                country_spinner.setVisibility(View.VISIBLE);

                // Position 0 in both lists is a blank String placeholder, so spinner positions run
                // one ahead of the choices. With countries A and B the list is blank, A, B, and
                // position 2 selects B.
                List<Object> countries = new ArrayList<Object>() {{
                    add("");
                    addAll(choices.countries());
                }};
                // Shared by the region adapter and the region listener. It is refilled in place
                // each time the country changes, so positions read in the listener match what the
                // spinner shows.
                List<Object> regions = new ArrayList<Object>() {{
                    add("");
                }};

                country_spinner.setAdapter(new ArrayAdapter(getContext(), R.layout.item_spinner_country, countries));
                country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Object selected = countries.get(position);
                        // The placeholder is a String, so choosing it falls through to
                        // onNothingSelected and clears both selections.
                        if(selected instanceof RegistrationGeoChoices.Country) {
                            country = (RegistrationGeoChoices.Country)selected;
                            region = null;

                            // Refilling the list and setting a fresh adapter puts the region
                            // spinner back on its blank first entry. That is why OK is hidden
                            // until a region is picked again.
                            regions.clear();
                            regions.add("");
                            regions.addAll(choices.regions((RegistrationGeoChoices.Country)selected));

                            region_spinner.setAdapter(new ArrayAdapter(getContext(), R.layout.item_spinner_region, regions));
                            region_spinner.setVisibility(View.VISIBLE);
                            ok_button.setVisibility(View.GONE);
                        } else {
                            onNothingSelected(parent);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        country = null;
                        region = null;

                        regions.clear();
                        regions.add("");

                        region_spinner.setAdapter(new ArrayAdapter(getContext(), R.layout.item_spinner, regions));
                        region_spinner.setVisibility(View.GONE);
                        ok_button.setVisibility(View.GONE);
                    }
                });
                region_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Object selected = regions.get(position);
                        // Only a real region completes the choice. A country is already set at
                        // this point, because the region spinner is visible only after one is
                        // picked.
                        if(selected instanceof RegistrationGeoChoices.Region) {
                            region = (RegistrationGeoChoices.Region)selected;
                            ok_button.setVisibility(View.VISIBLE);
                        } else {
                            onNothingSelected(parent);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        region = null;
                        ok_button.setVisibility(View.GONE);
                    }
                });
            }
        };
        // Registers the observer and triggers a fetch. The result arrives through reg_geo_choices
        // and drives all of the spinner setup above.
        cityVM.reg_geo_choices.observe(owner, geo_choices_observer);
        cityVM.fetch_reg_geo_choices();

        ok_button.setOnClickListener(view -> {
            // Rechecks the selection even though OK is shown only when both are set. The city name
            // is trimmed and may be empty.
            if(country == null || region == null) return;
            listener.on_result(country.id, region.id, city_name_field.getText().toString().trim());
            dismiss();
        });
        cancel_button.setOnClickListener(view -> {
            dismiss();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart follows onCreate on the first show, so this repeats the onCreate registration;
        // LiveData ignores the same observer added again with the same owner. On later shows this
        // restores what onStop removed.
        if(geo_choices_observer != null) cityVM.reg_geo_choices.observe(owner, geo_choices_observer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the observer on stop keeps a hidden dialog from reacting to choice updates
        // while its host is still active.
        if(geo_choices_observer != null) cityVM.reg_geo_choices.removeObserver(geo_choices_observer);
    }

    /**
     * super.show() must come first, because the first call runs onCreate, which is where
     * city_name_field is looked up.
     */
    public void show(String city_name) {
        super.show();
        city_name_field.setText(city_name);
    }

    /**
     * Receives the ids of the chosen country and region and the trimmed city name when OK is
     * pressed.
     */
    public interface OnResultListener {
        void on_result(int country_id, int region_id, String city_name);
    }
}
