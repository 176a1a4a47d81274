/*
 * Runs the self-registration form: it gathers the user's input into a map of string fields keyed
 * by the server's field names and passes it to the app-wide UserVM. It then listens on the UserVM
 * observable for REGISTRATION events. On each event it shows or hides the progress overlay, and
 * then either opens the result screen on success or maps per-field server errors back to form
 * sections. The country spinner is filled from CityVM's geo-choices LiveData and stays in sync
 * both ways with the city search field through the city's country id. The event subscription is
 * kept in a field so onDestroy can dispose it.
 */
package com.galrotia.nlstore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.app.AnalyticsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.RegistrationGeoChoices;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.registration.AuthSelfRegisterResponse;
import com.galrotia.nlstore.ui.view.PrivatePolicyView;
import com.galrotia.nlstore.ui.view.SearchFieldCityView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements the checked-change callback only to make the male and female buttons act as one
 * exclusive pair; the other checkboxes use their own lambdas.
 */
public class RegistrationActivity extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = "REG_ACTIVITY";

    /**
     * Each key is used twice: as a request parameter name when submitting, and as the key matched
     * against the server's per-field error map to find a label and a form section.
     */
    private static final String FIELD_TYPE              = "type";
    private static final String FIELD_MANAGER_ID        = "manager_id";
    private static final String FIELD_CLIENT_CARD_ID    = "clientcard_id";
    private static final String FIELD_CLIENT_CARD_CODE  = "clientcard_code";
    private static final String FIELD_SURNAME           = "surname";
    private static final String FIELD_NAME              = "name";
    private static final String FIELD_NAME2             = "name2";
    private static final String FIELD_SEX               = "sex";
    private static final String FIELD_BIRTH_DATE        = "birthdate";
    private static final String FIELD_COUNTRY           = "country";
    private static final String FIELD_CITY              = "city";
    private static final String FIELD_PHONE             = "phone";
    private static final String FIELD_EMAIL             = "email";
    private static final String FIELD_SUBSCRIBE         = "subscribe";

    private View back_button;

    private ScrollView scroll_view;

    private View personal_data_title;

    private EditText    last_name,
                        first_name,
                        patronymic;

    private CompoundButton    male_check,
                    female_check;

    private View city_title;

    private Spinner country_spinner;

    private SearchFieldCityView search_field_city_view;

    private View date_title;
    private TextView date_view;

    private View contact_title;

    private EditText    phone_field,
                        email_field;

    private View type_container;

    private CompoundButton i_have_manager_check,
                           i_have_card_check,
                           i_need_manager_check,
                           i_am_not_need_manager_check;

    private EditText manager_id;

    private View card_layout;
    private EditText    card_number,
                        card_code;

    private CompoundButton subscription_check;

    private PrivatePolicyView agreement_personal_check;

    private View    button,
                    progress_frame;

    private UserVM  userVM;
    private CityVM cityVM;

    /**
     * Created at the end of onCreate and disposed in onDestroy, so registration events stop
     * reaching this activity once it is destroyed.
     */
    private Disposable reg_observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view models come from the application object, so the registration response stored in
        // UserVM is still available to RegistrationResultActivity after this screen finishes.
        NLApp app = (NLApp) getApplication();
        userVM    =  app.getUserVM();
        cityVM    =  app.getCityVM();

        setContentView(R.layout.activity_registration);

        back_button = findViewById(R.id.back_button);

        scroll_view = (ScrollView) findViewById(R.id.scroll_view);

        personal_data_title = findViewById(R.id.personal_data_title);

        last_name   = (EditText) findViewById(R.id.last_name);
        first_name  = (EditText) findViewById(R.id.first_name);
        patronymic  = (EditText) findViewById(R.id.patronymic);

        male_check   = (CompoundButton) findViewById(R.id.male_check);
        female_check = (CompoundButton) findViewById(R.id.female_check);

        city_title = findViewById(R.id.city_title);

        country_spinner = (Spinner) findViewById(R.id.country_spinner);

        search_field_city_view = (SearchFieldCityView) findViewById(R.id.search_field_city_view);

        date_title = findViewById(R.id.date_title);
        date_view  = (TextView) findViewById(R.id.date_view);

        contact_title = findViewById(R.id.contact_title);

        phone_field  = (EditText) findViewById(R.id.phone_field);
        email_field  = (EditText) findViewById(R.id.email_field);

        type_container = findViewById(R.id.type_container);

        i_have_manager_check        = (CompoundButton) findViewById(R.id.i_have_manager_check);
        manager_id                  = (EditText)         findViewById(R.id.manager_id);
        i_have_card_check           = (CompoundButton) findViewById(R.id.i_have_card_check);
        card_layout                 = findViewById(R.id.card_layout);
        card_number                 = (EditText)         findViewById(R.id.card_number);
        card_code                   = (EditText)         findViewById(R.id.card_code);
        i_need_manager_check        = (CompoundButton) findViewById(R.id.i_need_manager_check);
        i_am_not_need_manager_check = (CompoundButton) findViewById(R.id.i_am_not_need_manager_check);

        subscription_check = (CompoundButton) findViewById(R.id.subscription_check);

        agreement_personal_check = (PrivatePolicyView) findViewById(R.id.agreement_personal_check);

        button          = findViewById(R.id.button);
        progress_frame  = findViewById(R.id.progress_frame);

        male_check  .setOnCheckedChangeListener(this);
        female_check.setOnCheckedChangeListener(this);

        date_view.setOnClickListener(new View.OnClickListener() {

            // The dialog is built once, in the instance initializer of this anonymous listener, so
            // its selected date carries over between openings.
            private final DatePickerDialog datePickerDialog;

            {
                Calendar max_date = Calendar.getInstance();

                // The picker's month is zero-based, hence the +1. The visible text is
                // day.month.year and the tag is year-month-day; the tag is what gets submitted.
                // For example, picking 5 March 1990 arrives as month 2 and gives the text
                // "05.03.1990" and the tag "1990-03-05".
                DatePickerDialog.OnDateSetListener listener =
                (dialog, year, month, day) -> {
                    date_view.setText(String.format(Locale.getDefault(), "%02d.%02d.%d",
                            day, (month + 1), year));
                    date_view.setTag(String.format(Locale.getDefault(), "%d-%02d-%02d",
                            year, (month + 1), day));
                };

                // The preset date is today's day and month in 1990, written to both text and tag,
                // so the birth date is never empty even if the picker is never opened. For
                // example, on 14 July the field shows "14.07.1990" and the tag is "1990-07-14".
                int default_year = 1990;

                datePickerDialog = DatePickerDialog.newInstance(listener,
                        default_year,
                        max_date.get(Calendar.MONTH),
                        max_date.get(Calendar.DATE));

                date_view.setText(String.format(Locale.getDefault(), "%02d.%02d.%d",
                        max_date.get(Calendar.DATE),
                        max_date.get(Calendar.MONTH) + 1,
                        default_year));
                date_view.setTag(String.format(Locale.getDefault(), "%d-%02d-%02d",
                        default_year,
                        max_date.get(Calendar.MONTH) + 1,
                        max_date.get(Calendar.DATE)));

                // Dates after today are blocked, and the year list runs from 1900 to the current
                // year.
                datePickerDialog.setMaxDate(max_date);

                int min_birth = 1900;
                int max_birth = max_date.get(Calendar.YEAR);
                datePickerDialog.setYearRange(min_birth, max_birth);
            }

            @Override
            public void onClick(View view) {
                datePickerDialog.show(getSupportFragmentManager(), "date_picker_dialog");
            }
        });

        // Starts with an empty adapter until the geo choices arrive from the observer below.
        country_spinner.setAdapter(new ArrayAdapter(this, R.layout.item_spinner));
        country_spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // When the country changes and the currently chosen city belongs to
                        // another country, the city is cleared. Nothing happens while no city is
                        // chosen.
                        City city = search_field_city_view.getCity();
                        if (city != null) {
                            RegistrationGeoChoices.Country country =
                                    (RegistrationGeoChoices.Country) parent.getItemAtPosition(position);
                            if (country != null && country.id != city.country_id) {
                                search_field_city_view.clear();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });

        // Each emission replaces the adapter. The selected country is the one whose title matches,
        // ignoring case, the localized name of CityVM's current country; if several titles match,
        // the last one set wins. A null value empties the spinner.
        cityVM.reg_geo_choices.observe(this, choices -> {
            if (choices != null) {
                ArrayList<RegistrationGeoChoices.Country> countries = choices.countries();
                ArrayAdapter<RegistrationGeoChoices.Country> adapter = new ArrayAdapter<>(
                        this, R.layout.item_spinner, countries);
                country_spinner.setAdapter(adapter);

                for (RegistrationGeoChoices.Country country : countries) {
                    if (country.title.equalsIgnoreCase(
                            getString(cityVM.current_country().country_name))) {
                        country_spinner.setSelection(adapter.getPosition(country));
                    }
                }
            }
            else {
                country_spinner.setAdapter(null);
            }
        });
        // The observer is registered before the fetch so that the resulting emission is received.
        cityVM.fetch_reg_geo_choices();

        // When a city is picked, the first spinner entry with the same country id is selected;
        // with no match the spinner is left as is. Because the ids match, the spinner's own
        // listener then does not clear the city. The field starts with CityVM's current city.
        search_field_city_view.init(app, this,
        city -> {
            if (city != null) {
                for (int i = 0; i < country_spinner.getCount(); i++) {
                    RegistrationGeoChoices.Country country =
                            (RegistrationGeoChoices.Country) country_spinner.getItemAtPosition(i);
                    if (country.id == city.country_id) {
                        country_spinner.setSelection(i);
                        return;
                    }
                }
            }
        }, null, cityVM.current_city());

        // Each of the four type checkboxes sends an analytics event only when it becomes checked.
        // The manager and card options also show or hide their extra inputs, and that visibility
        // later decides whether those inputs are submitted.
        i_have_manager_check.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                app.getAnalyticsVM().reg_variantProgram_click(
                        AnalyticsVM.RegistrationVariant.manager);
            }
            manager_id.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        i_have_card_check.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                app.getAnalyticsVM().reg_variantProgram_click(
                        AnalyticsVM.RegistrationVariant.card);
            }
            card_layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        i_need_manager_check.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                app.getAnalyticsVM().reg_variantProgram_click(
                        AnalyticsVM.RegistrationVariant.personal_manager);
            }
        });

        i_am_not_need_manager_check.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                app.getAnalyticsVM().reg_variantProgram_click(
                        AnalyticsVM.RegistrationVariant.independent);
            }
        });

        // Phone and email analytics fire each time the field loses focus holding more than 4
        // characters, so repeated visits report again.
        phone_field.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && phone_field.getText().length() > 4) {
                app.getAnalyticsVM().reg_formPhone_input();
            }
        });

        email_field.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus && email_field.getText().length() > 4) {
                app.getAnalyticsVM().reg_formEmail_input();
            }
        });

        back_button.setOnClickListener(view -> {
            onBackPressed();
        });

        button.setOnClickListener(view -> {

            // The click is reported before the consent check, so it is counted even when
            // submission is then refused.
            app.getAnalyticsVM().reg_registrate_click();

            if (!agreement_personal_check.isChecked()) {
                Toast.makeText(RegistrationActivity.this, R.string.registration_error_checkbox_personal, Toast.LENGTH_LONG).show();
                return;
            }

            HashMap<String, String> params = new HashMap<>();

            params.put(FIELD_SURNAME,         last_name.getText().toString());
            params.put(FIELD_NAME,            first_name.getText().toString());
            params.put(FIELD_NAME2,           patronymic.getText().toString());
            // "F" is sent whenever male is unchecked, including when neither button is checked.
            params.put(FIELD_SEX,             male_check.isChecked() ? "M":"F");
            params.put(FIELD_BIRTH_DATE,      (String) date_view.getTag());
            RegistrationGeoChoices.Country country =
                    (RegistrationGeoChoices.Country) country_spinner.getSelectedItem();
            // The country is left out of the request when nothing is selected, for example before
            // the geo choices have loaded.
            if (country != null) {
                params.put(FIELD_COUNTRY, "" + country.id);
            }
            params.put(FIELD_CITY,            search_field_city_view.get_text());
            params.put(FIELD_PHONE,           phone_field.getText().toString());
            params.put(FIELD_EMAIL,           email_field.getText().toString());
            // The type is chosen by priority: manager id, then card, then needs a manager,
            // otherwise "other". The not-needing-a-manager option therefore also results in
            // "other".
            String type = "other";
            if (i_have_manager_check.isChecked()) {
                type = "manager_id";
            }
            else if (i_have_card_check.isChecked()) {
                type = "clientcard";
            }
            else if (i_need_manager_check.isChecked()) {
                type = "i_need_manager";
            }
            params.put(FIELD_TYPE, type);

            // Visibility mirrors the current checkbox state, so values typed earlier and then
            // hidden again by unchecking are not sent.
            if (manager_id.getVisibility() == View.VISIBLE) {
                params.put(FIELD_MANAGER_ID,   manager_id.getText().toString());
            }
            if (card_layout.getVisibility() == View.VISIBLE) {
                params.put(FIELD_CLIENT_CARD_ID,   card_number.getText().toString());
                params.put(FIELD_CLIENT_CARD_CODE, card_code.getText().toString());
            }
            params.put(FIELD_SUBSCRIBE,       subscription_check.isChecked() ? "True":"False");

            // The result is not returned here; it arrives asynchronously through the UserVM
            // observable handled below.
            userVM.reg_self(params);
        });

        reg_observer = userVM.getObservable().subscribe(type -> {
            // Only REGISTRATION events are handled; every other event type falls through without
            // effect.
            switch (type) {
                case REGISTRATION: {

                    // The overlay follows UserVM's progress flag on every registration event,
                    // including those that carry no response yet.
                    boolean in_progress = userVM.reg_progress();
                    progress_frame.setVisibility(in_progress ? View.VISIBLE : View.GONE);

                    AuthSelfRegisterResponse response = userVM.reg_response();
                    Log.d(LOG_TAG, "response = " + response);
                    // On success the result screen opens and this one finishes, so going back does
                    // not return to the filled-in form.
                    if (response != null && response.isOk()) {
                        Intent intent = new Intent(this, RegistrationResultActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else if (response != null) {
                        // Each recognized error key becomes one line of the form "label: server
                        // text", with lines joined by newlines. Keys outside the switch leave the
                        // resource id at -1 and are skipped.
                        Map<String, String> sep_errors = response.getSeparatedErrors();

                        StringBuilder error_msg = new StringBuilder();
                        int min_error_pos = -1;
                        if (sep_errors != null && !sep_errors.isEmpty()) {
                            Set<Map.Entry<String, String>> set = sep_errors.entrySet();
                            for (Map.Entry<String, String> entry : set) {
                                View view = null;
                                int msg_res_id = -1;
                                switch (entry.getKey()) {
                                    case FIELD_SURNAME:         view = personal_data_title; msg_res_id = R.string.registration_screen_last_name_field; break;
                                    case FIELD_NAME:            view = personal_data_title; msg_res_id = R.string.registration_screen_first_name_field; break;
                                    case FIELD_NAME2:           view = personal_data_title; msg_res_id = R.string.registration_screen_patronymic_field; break;
                                    case FIELD_SEX:             view = personal_data_title; msg_res_id = R.string.registration_screen_option_sex; break;
                                    case FIELD_CITY:            view = city_title;          msg_res_id = R.string.registration_screen_city_field; break;
                                    case FIELD_COUNTRY:         view = city_title;          msg_res_id = R.string.registration_screen_country_field; break;
                                    case FIELD_BIRTH_DATE:      view = date_title;          msg_res_id = R.string.registration_screen_birth_date; break;
                                    case FIELD_PHONE:           view = contact_title;       msg_res_id = R.string.registration_screen_phone_field; break;
                                    case FIELD_EMAIL:           view = contact_title;       msg_res_id = R.string.registration_screen_email_field; break;
                                    case FIELD_TYPE:            view = type_container;      msg_res_id = R.string.registration_screen_type; break;
                                    case FIELD_MANAGER_ID:      view = type_container;      msg_res_id = R.string.registration_screen_manager_id_field; break;
                                    case FIELD_CLIENT_CARD_ID:  view = type_container;      msg_res_id = R.string.registration_screen_card_number_field; break;
                                    case FIELD_CLIENT_CARD_CODE:view = type_container;      msg_res_id = R.string.registration_screen_card_code_field; break;
                                    case FIELD_SUBSCRIBE:       view = type_container;      msg_res_id = R.string.registration_screen_subscription; break;
                                }

                                if (msg_res_id != -1) {
                                    if (error_msg.length() > 0) {
                                        error_msg.append('\n');
                                    }
                                    error_msg.append(getString(msg_res_id));
                                    error_msg.append(": ");
                                    error_msg.append(entry.getValue());

                                    // remember the topmost section with an error to scroll to it
                                    int pos = view.getTop();
                                    if (min_error_pos < 0 || min_error_pos > pos) {
                                        min_error_pos = pos;
                                    }
                                }
                            }
                        }
                        // Scrolls only for a positive offset. When no error was mapped the offset
                        // is still -1, and a section at offset 0 also leaves the scroll position
                        // as is.
                        if (min_error_pos > 0) {
                            scroll_view.smoothScrollTo(0, min_error_pos);
                        }

                        // When no field error was recognized, the toast shows a generic error and
                        // analytics receives null instead of the text.
                        String server_msg = error_msg.toString();
                        if (!server_msg.isEmpty()) {
                            app.getAnalyticsVM().reg_error_view(server_msg);
                            Toast.makeText(this, server_msg, Toast.LENGTH_LONG).show();
                        }
                        else {
                            app.getAnalyticsVM().reg_error_view(null);
                            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            }
        });

    }

    /**
     * Keeps the pair mutually exclusive once either button is checked: checking one unchecks the
     * other, and unchecking one while the other is also off checks the other again. For example,
     * with male on, tapping female sets female on and male off; male's callback then sees female
     * checked and does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean is_checked) {
        if (button == male_check) {
            if (is_checked && female_check.isChecked()) female_check.setChecked(false);
            else if (!is_checked && !female_check.isChecked()) female_check.setChecked(true);
        }
        if (button == female_check) {
            if (is_checked && male_check.isChecked()) male_check.setChecked(false);
            else if (!is_checked && !male_check.isChecked()) male_check.setChecked(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (reg_observer != null) {
            reg_observer.dispose();
        }
        super.onDestroy();
    }


}
