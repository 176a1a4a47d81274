/*
 * Runs the office-side client registration form. It loads the country list and the city search,
 * collects name, gender, birthday, phone and email, and sends them in two steps through the shared
 * RegisterVM. Continue sends step one. A successful step-one event opens a confirmation dialog,
 * where a code is entered and sent as step two. A successful step-two event locks the form and
 * turns the continue button into a way back to the office screen. The country spinner and city
 * field keep each other consistent, and the two gender checkboxes behave as a pair.
 */
package com.galrotia.nlstore.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.CityVM;
import com.galrotia.nlstore.module.cities.RegistrationGeoChoices;
import com.galrotia.nlstore.module.user.registration.AddNewClientResponse;
import com.galrotia.nlstore.module.user.registration.RegisterClientRequest;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.module.user.registration.StatusClient;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.view.PrivatePolicyView;
import com.galrotia.nlstore.ui.view.SearchFieldCityView;
import com.galrotia.nlstore.utils.DateUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;

public class OfficeRegClientFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Argument key for the card number. When it is present, the number is shown in the title and
     * sent in the request. When it is absent, the request carries a null card.
     */
    public static final String CARD_TAG = "CARD_ID_TAG";

    private static final String LOG_TAG = "OFFICE_REG_CLIENT";

    private CityVM cityVM;
    private RegisterVM registerVM;

    private TextView title;
    private EditText last_name_field;
    private EditText first_name_field;
    private EditText patronymic_field;
    private CompoundButton male_check;
    private CompoundButton female_check;
    private SearchFieldCityView search_field_city_view;
    private Spinner country_spinner;
    private TextView birthday_field;
    private EditText phone_field;
    private EditText email_field;
    private PrivatePolicyView agreement_personal_switch;
    private TextView continue_button;
    /**
     * Stays null when the fragment has no arguments or the arguments lack CARD_TAG; it is passed
     * as-is into every RegisterClientRequest.
     */
    private String card_id;
    private Disposable reg_observer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_office_reg_client, container, false);
    }

    @Override
    public void onViewCreated(View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the application object is NLApp; any other Application type makes this cast
        // throw.
        NLApp nlapp =  (NLApp)getActivity().getApplication();
        registerVM = nlapp.getRegisterVM();
        cityVM = nlapp.getCityVM();

        title = view.findViewById(R.id.title);
        last_name_field = view.findViewById(R.id.last_name_field);
        first_name_field = view.findViewById(R.id.first_name_field);
        patronymic_field = view.findViewById(R.id.patronymic_field);
        male_check = view.findViewById(R.id.male_check);
        female_check = view.findViewById(R.id.female_check);
        search_field_city_view = view.findViewById(R.id.search_field_city_view);
        country_spinner = view.findViewById(R.id.country_spinner);
        birthday_field = view.findViewById(R.id.birthday_field);
        phone_field = view.findViewById(R.id.phone_field);
        email_field = view.findViewById(R.id.email_field);
        agreement_personal_switch = view.findViewById(R.id.agreement_personal_check);
        continue_button = view.findViewById(R.id.continue_button);

        Bundle args  = getArguments();
        // With no arguments at all, neither the title change nor the no-card analytics event
        // happens.
        if(args != null) {
            card_id = args.getString(CARD_TAG);
            if(card_id != null) {
                title.setText("Регистрация клиента с номером карты "+card_id);
            } else {
                nlapp.getAnalyticsVM().screen_view(getActivity(), R.string.ga_add_client_without_card_screen);
            }
        }


        male_check.setOnCheckedChangeListener(this);
        female_check.setOnCheckedChangeListener(this);

        // An empty adapter is set so the spinner has one before the country list arrives; it is
        // replaced in the observer below.
        country_spinner.setAdapter(new ArrayAdapter(getContext(), R.layout.item_spinner));

        country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only a city that is already chosen can conflict with the newly selected country.
                City city = search_field_city_view.getCity();
                if(city != null) {
                    RegistrationGeoChoices.Country country = (RegistrationGeoChoices.Country) parent.getItemAtPosition(position);
                    // Clears the city when the user picks a country it does not belong to. When
                    // the city callback below selects the city's own country, the ids match and
                    // the city is kept.
                    if(country != null && country.id != city.country_id) {
                        search_field_city_view.clear();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Each new choices value rebuilds the adapter from scratch. A null value empties the
        // spinner, and getSelectedItem then returns null, so the request goes out with a null
        // country.
        cityVM.reg_geo_choices.observe(this, choices -> {
            if(choices != null) {

                ArrayList<RegistrationGeoChoices.Country> countries = choices.countries();
                ArrayAdapter<RegistrationGeoChoices.Country> adapter = new ArrayAdapter<RegistrationGeoChoices.Country>(
                    getContext(),
                    R.layout.item_spinner,
                    countries
                );
                country_spinner.setAdapter(adapter);

                // Preselects the country whose title matches the current country's name, ignoring
                // case. There is no break, so if several titles match, the last one stays
                // selected.
                for(RegistrationGeoChoices.Country country : countries) {
                    if(country.title.equalsIgnoreCase(getString(cityVM.current_country().country_name))) {
                        country_spinner.setSelection(adapter.getPosition(country));
                    }
                }
            } else {
                country_spinner.setAdapter(null);
            }
        });
        // Observation is set up before the fetch, so the loaded choices reach the observer above.
        cityVM.fetch_reg_geo_choices();


        // When a city is picked, the spinner jumps to the first country with the same id. If the
        // country list has not loaded yet, getCount is zero and nothing is selected.
        search_field_city_view.init(nlapp, this, (city)-> {
            if(city != null) {
                for(int i=0; i<country_spinner.getCount(); i++) {
                    RegistrationGeoChoices.Country country = (RegistrationGeoChoices.Country)country_spinner.getItemAtPosition(i);
                    if(country.id == city.country_id) {
                        country_spinner.setSelection(i);
                        break;
                    }
                }
            }
        }, null, cityVM.current_city());

        // The default birthday is today with the year moved 28 back. It is the picker's initial
        // date and the date the range limiter snaps to.
        final Calendar default_calendar = Calendar.getInstance();
        default_calendar.roll(Calendar.YEAR, -28);
        DatePickerDialog date_dialog = DatePickerDialog.newInstance((dialog, year, month, dayOfMonth)->{

            // Only year, month and day are set, so c keeps the current time of day from
            // getInstance.
            Calendar c = Calendar.getInstance();
            c.set(year, month, dayOfMonth);
            // The tag holds the chosen date as a Calendar and is what the request reads; the text
            // is only for display. It stays null until a date is picked, and the request then gets
            // a null birthday.
            birthday_field.setTag(c);
            birthday_field.setText(DateUtils.DATE_FORMAT.format(c.getTime()));

        }, default_calendar.get(Calendar.YEAR), default_calendar.get(Calendar.MONTH), default_calendar.get(Calendar.DAY_OF_MONTH));
        date_dialog.setDateRangeLimiter(new BirthdayRangeLimiter(default_calendar));

        birthday_field.setOnClickListener((v)->date_dialog.show(getActivity().getSupportFragmentManager(), "DATE_PICKER"));

        continue_button.setOnClickListener((v)->{

            // Without the personal-data agreement nothing is sent; only a toast is shown.
            if(!agreement_personal_switch.isChecked()) {
                Toast.makeText(getContext(), R.string.registration_error_checkbox_personal, Toast.LENGTH_LONG).show();
                return;
            }

            RegistrationGeoChoices.Country country = (RegistrationGeoChoices.Country)country_spinner.getSelectedItem();
            // Gender is sent as male_check alone, so female means false. The city is sent as the
            // search field's text, not a City object.
            RegisterClientRequest request = new RegisterClientRequest(
                card_id,
                country != null ? country.id : null,
                search_field_city_view.get_text(),
                last_name_field.getText().toString(),
                first_name_field.getText().toString(),
                patronymic_field.getText().toString(),
                (Calendar)birthday_field.getTag(),
                male_check.isChecked(),
                phone_field.getText().toString(),
                email_field.getText().toString(),
                false
            );
            // This returns at once; the result arrives later as a CLIENT_REG_STEP1 event.
            registerVM.reg_client1(request.registrationData());
        });


        // The dialog is built once per view and captured by the button lambdas and the event
        // subscriber below.
        Dialog confirm_dialog = new Dialog(getContext());
        confirm_dialog.setContentView(R.layout.dialog_reg_client_confirm);

        EditText code_field = confirm_dialog.findViewById(R.id.code_field);
        View activate_button = confirm_dialog.findViewById(R.id.activate_button);
        View repeat_button = confirm_dialog.findViewById(R.id.repeat_button);
        View cancel_button = confirm_dialog.findViewById(R.id.cancel_button);

        activate_button.setOnClickListener((v)->{
            // The code goes as step two; the outcome arrives as CLIENT_REG_STEP2.
            registerVM.reg_client2(code_field.getText().toString());
        });

        // Repeats step one with the form's current contents, presumably to get a new code. The
        // dialog closes and reopens only when the step-one event reports success again.
        repeat_button.setOnClickListener((v)->{
            if(!agreement_personal_switch.isChecked()) {
                Toast.makeText(getContext(), R.string.registration_error_checkbox_personal, Toast.LENGTH_LONG).show();
                return;
            }

            RegistrationGeoChoices.Country country = (RegistrationGeoChoices.Country)country_spinner.getSelectedItem();
            RegisterClientRequest request = new RegisterClientRequest(
                card_id,
                country != null ? country.id : null,
                search_field_city_view.get_text(),
                last_name_field.getText().toString(),
                first_name_field.getText().toString(),
                patronymic_field.getText().toString(),
                (Calendar)birthday_field.getTag(),
                male_check.isChecked(),
                phone_field.getText().toString(),
                email_field.getText().toString(),
                false
            );
            registerVM.reg_client1(request.registrationData());
            confirm_dialog.dismiss();
        });
        cancel_button.setOnClickListener((v)->confirm_dialog.dismiss());

        // The subscription is made here and disposed in onDestroyView; both steps report through the
        // same stream, told apart by event type.
        reg_observer = registerVM.observable.subscribe((event)->{
            switch (event) {
                case CLIENT_REG_STEP1:
                    // The status is read back from RegisterVM, not from the event itself. A null
                    // status ends the handler without any feedback.
                    StatusClient response = registerVM.get_client_status();
                    if(response == null) {
                        return;
                    }
                    if (response.isOk()) {
                        nlapp.getAnalyticsVM().screen_view(getActivity(), R.string.ga_add_client_without_card_confirmation_dialog);
                        // The dialog appears only after the server accepts step one.
                        confirm_dialog.show();
                    } else {
                        String error = response.getErrors();
                        // Falls back to a generic error text when the response carries no message.
                        Toast.makeText(getContext(), error != null ? error : "Ошибка", Toast.LENGTH_LONG).show();
                        Log.e(LOG_TAG, "CLIENT_REG_STEP1 ERROR: " + error);
                    }
                    break;
                case CLIENT_REG_STEP2:

                    AddNewClientResponse new_client_response = registerVM.get_add_new_client_response();
                    if(new_client_response == null) {
                        return;
                    }
                    if(new_client_response.isOk()) {

                        // On success every input is disabled, so the registered data cannot be
                        // changed and resent from this screen.
                        confirm_dialog.dismiss();

                        last_name_field.setEnabled(false);
                        first_name_field.setEnabled(false);
                        patronymic_field.setEnabled(false);
                        male_check.setEnabled(false);
                        female_check.setEnabled(false);
                        country_spinner.setEnabled(false);
                        search_field_city_view.setEnabled(false);
                        birthday_field.setEnabled(false);
                        phone_field.setEnabled(false);
                        email_field.setEnabled(false);
                        agreement_personal_switch.setEnabled(false);

                        continue_button.setText("Вернуться в Личный Офис");
                        // The continue button is rewired so it no longer sends step one, and it
                        // leaves only when the host is MainActivity.
                        continue_button.setOnClickListener((v2)->{
                            FragmentActivity activity = getActivity();
                            if(activity instanceof MainActivity) {
                                ((MainActivity)activity).goOfficeFragment();
                            }
                        });

                        Toast.makeText(getContext(), "Поздравляем! Вы успешно зарегистрировали клиента.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), new_client_response.error, Toast.LENGTH_LONG).show();
                        Log.e(LOG_TAG, "CLIENT_REG_STEP2 ERROR: "+new_client_response.error);
                    }
                    break;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Guards against onDestroyView running before onViewCreated ever subscribed.
        if(reg_observer != null) {
            reg_observer.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Disposed with the view as well, so the subscription never outlives the view it uses.
        if(reg_observer != null) {
            reg_observer.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps exactly one gender box checked once either is toggled. Checking one unchecks the
        // other, and unchecking the checked one checks the other. The setChecked call re-enters
        // this method, but the second pass finds the pair consistent and stops. For example, male
        // goes on while female is on, so female is set off. The female callback then sees male
        // checked and does nothing.
        if(buttonView == male_check) {
            if (isChecked && female_check.isChecked()) {
                female_check.setChecked(false);
            } else if(!isChecked && !female_check.isChecked()) {
                female_check.setChecked(true);
            }
        }
        if(buttonView == female_check) {
            if (isChecked && male_check.isChecked()) {
                male_check.setChecked(false);
            } else if(!isChecked && !male_check.isChecked()) {
                male_check.setChecked(true);
            }
        }
    }

    /**
     * Limits the birthday picker to the range from 1 January 1900 through today. The picker keeps
     * it in its saved state, so the default date is written and read back through CREATOR.
     */
    static class BirthdayRangeLimiter implements DateRangeLimiter {
        /**
         * Filled by the instance initializer, which runs before the constructor body, both on
         * creation and when rebuilt from a parcel.
         */
        Calendar min_c;
        Calendar max_c;

        final Calendar default_calendar;

        /**
         * The same Calendar is also used for the picker's initial date, so both refer to one
         * default.
         */
        BirthdayRangeLimiter(Calendar default_calendar) {
            this.default_calendar = default_calendar;
        }

        /**
         * Rebuilds the limiter from the single long written by writeToParcel; the bounds are
         * recomputed, not restored.
         */
        public static final Creator<BirthdayRangeLimiter> CREATOR = new Creator<BirthdayRangeLimiter>() {
            public BirthdayRangeLimiter createFromParcel(Parcel in) {
                Calendar default_calendar = Calendar.getInstance();
                default_calendar.setTimeInMillis(in.readLong());
                return new BirthdayRangeLimiter(default_calendar);
            }
            public BirthdayRangeLimiter[] newArray(int size) { return new BirthdayRangeLimiter[size]; }
        };

        {
            min_c = Calendar.getInstance();
            // Month 0 is January in Calendar. Only the year of min_c is used by isOutOfRange; the
            // day and month matter only through getStartDate.
            min_c.set(1900, 0, 1);

            // The upper bound is the moment this limiter is built. After a restore from a parcel,
            // it is the restore time.
            max_c = Calendar.getInstance();
        }
        public int describeContents() { return 0; }
        /**
         * Only the default date is saved, as epoch milliseconds; min_c and max_c are derived again
         * on restore.
         */
        public void writeToParcel(Parcel dest, int flags) { dest.writeLong(default_calendar.getTimeInMillis()); }
        public Calendar getStartDate() { return min_c; }
        public Calendar getEndDate() { return max_c; }
        /**
         * Any out-of-range day the picker asks about is replaced by the default date, not by the
         * nearest bound.
         */
        public Calendar setToNearestDate(Calendar day) { return default_calendar; }
        public int getMinYear() { return min_c.get(Calendar.YEAR); };
        public int getMaxYear() { return max_c.get(Calendar.YEAR); }
        // Allowed range: from 1 Jan 1900 up to today
        public boolean isOutOfRange(int year, int month, int day) {
            // Months are zero-based, like Calendar. Any year before 1900 is out. A year before the
            // current one is in. In the current year, an earlier month is in, a later month is
            // out, and in the current month only days up to today are in. For example, with today
            // the 15th, the 16th of this month is out and the 15th is in.
            return min_c.get(Calendar.YEAR) > year || (max_c.get(Calendar.YEAR) <= year && !(max_c.get(Calendar.YEAR) == year && max_c.get(Calendar.MONTH) > month) && (max_c.get(Calendar.YEAR) != year || max_c.get(Calendar.MONTH) != month || max_c.get(Calendar.DAY_OF_MONTH) < day));
        }
    }
}
