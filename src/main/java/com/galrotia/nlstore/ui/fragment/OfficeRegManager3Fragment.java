/*
 * Third step of the manager registration flow: a form for the new manager's name, birthday, sex,
 * city, phone and email, prefilled from the RegisterMetadata that RegisterVM holds. It also shows
 * the UserVM profile's id and full name, today's agreement date and the registration month.
 * onViewCreated binds the views, builds the phone-prefix spinner, wires a DatePickerDialog bounded
 * by BirthdayRangeLimiter, and points the continue button at go_next. go_next checks consent and
 * city and opens CityEditorDialog when no listed city was chosen; that dialog's callback calls
 * go_next again with the manually entered location. The built RegisterManagerRequest goes as a
 * Serializable argument to OfficeRegManager4Fragment.
 */
package com.galrotia.nlstore.ui.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.registration.RegisterManagerRequest;
import com.galrotia.nlstore.module.user.registration.RegisterMetadata;
import com.galrotia.nlstore.module.user.registration.RegisterVM;
import com.galrotia.nlstore.ui.activity.MainActivity;
import com.galrotia.nlstore.ui.dialog.CityEditorDialog;
import com.galrotia.nlstore.ui.view.PrivatePolicyView;
import com.galrotia.nlstore.ui.view.SearchFieldCityView;
import com.galrotia.nlstore.utils.DateUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class OfficeRegManager3Fragment
    extends Fragment
    implements CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = "OFF_REG_MAN3_F";
    /**
     * Captured when the fragment instance is created, so the agreement date and registration month
     * reflect that moment, not the moment the view is shown.
     */
    Calendar current_calendar = Calendar.getInstance();
    private TextView registration_date_view;
    private TextView agreement_date_view;
    private TextView mentor_view;

    private EditText first_name_field;
    private EditText last_name_field;
    private TextView birthday_field;
    private CompoundButton male_switch;
    private CompoundButton female_switch;
    private EditText email_field;
    private EditText phone_field;
    private Spinner phone_prefix_spinner;
    /**
     * Holds the allowed prefixes, each normalized to start with "+", and backs the spinner
     * adapter, so an index in this list is also a spinner position.
     */
    private final List<String> mobile_prefixes = new ArrayList<>();
    private PrivatePolicyView agreement_personal_switch;
    private SearchFieldCityView search_field_city_view;
    private CityEditorDialog city_editor_dialog;
    private View continue_button;

    private UserVM userVM;
    private RegisterVM registerVM;
    private NLApp app;

    @Override
    public View onCreateView(
         LayoutInflater inflater,
         ViewGroup container,
         Bundle savedInstanceState) {

        return inflater.inflate(
           R.layout.fragment_office_reg_manager_3,
           container,
           false);
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        app = (NLApp)getActivity().getApplication();
        app.getAnalyticsVM().screen_view(
           getActivity(),
           R.string.ga_register_manager_screen);

        userVM = app.getUserVM();
        final Profile profile = userVM.profile();
        registerVM = app.getRegisterVM();

        final RegisterMetadata register_metadata =
           registerVM.get_reg_metadata_response();
        // Without metadata the method stops here, so no view is bound and the continue button gets
        // no listener.
        if (register_metadata == null) {
            Toast.makeText(getContext(), "Ошибка!", Toast.LENGTH_LONG).show();
            return;
        }

        cityVM = app.getCityVM();
        // The dialog's confirm callback re-enters the three-argument go_next, so the consent and
        // city checks run again with the manually entered country, region and city.
        city_editor_dialog = new CityEditorDialog(
           this,
           cityVM,
           (country_id, region_id, other_city) -> go_next(
              country_id,
              region_id,
              other_city));

        mentor_view = view.findViewById(R.id.mentor_view);
        agreement_date_view = view.findViewById(R.id.agreement_date_view);
        registration_date_view =
           view.findViewById(R.id.registration_date_view);

        last_name_field = view.findViewById(R.id.last_name_field);
        first_name_field = view.findViewById(R.id.first_name_field);
        birthday_field = view.findViewById(R.id.birthday_field);
        male_switch = view.findViewById(R.id.male_check);
        female_switch = view.findViewById(R.id.female_check);
        search_field_city_view =
           view.findViewById(R.id.search_field_city_view);
        phone_prefix_spinner = view.findViewById(R.id.phone_prefix_spinner);
        phone_field = view.findViewById(R.id.phone_field);
        email_field = view.findViewById(R.id.email_field);
        agreement_personal_switch = view.findViewById(
           R.id.agreement_personal_check);
        continue_button = view.findViewById(R.id.continue_button);

        // Default date for the birthday picker: 28 years before now. Rolling YEAR has no larger
        // field to leave alone, so it acts like subtracting years.
        final Calendar then = Calendar.getInstance();
        then.roll(Calendar.YEAR, -28);

        // Entries without a leading "+" get one, so "7" becomes "+7". This lets them be compared
        // with the phone number, which is normalized the same way below.
        if (register_metadata.allowed_mobile_prefixes != null) {
            for (String s : register_metadata.allowed_mobile_prefixes) {
                if (!s.startsWith("+")) {
                    mobile_prefixes.add("+" + s);
                } else {
                    mobile_prefixes.add(s);
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
           getContext(),
           R.layout.item_spinner,
           mobile_prefixes);
        phone_prefix_spinner.setAdapter(adapter);

        // Preselects the country's default prefix only if it exactly equals a normalized entry, so
        // a default without "+" never matches. indexOf returns the first position of that string.
        String default_phone_prefix = cityVM.current_country()
           .default_phone_prefix();
        if (default_phone_prefix != null) {
            for (String s : mobile_prefixes) {
                if (default_phone_prefix.equals(s)) {
                    int index = mobile_prefixes.indexOf(s);
                    phone_prefix_spinner.setSelection(index);
                    break;
                }
            }
        }

        if (register_metadata.personal_information != null) {
            if (register_metadata.personal_information.surname != null) {
                last_name_field.setText(
                   register_metadata.personal_information.surname);
            }
            if (register_metadata.personal_information.name != null) {
                first_name_field.setText(
                   register_metadata.personal_information.name);
            }

            // The parsed birthday is kept as a Calendar in the view tag. go_next sends the tag,
            // and the text is only for display. If parsing yields null, the tag stays unset until
            // the user picks a date.
            Date birthday = DateUtils.parseNlDateFormat(
               register_metadata.personal_information.birthdate);
            if (birthday != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(birthday);
                birthday_field.setTag(c);
                birthday_field.setText(DateUtils.DATE_FORMAT.format(c.getTime()));
            }

            if (register_metadata.personal_information.email != null) {
                email_field.setText(register_metadata.personal_information.email);
            }

            // The stored phone is split into a spinner prefix and a local part. The loop has no
            // break, so the last matching prefix in list order wins. For example, with prefixes
            // "+7" and "+77" and phone "+77012", the spinner ends on "+77" and the field shows
            // "012".
            if (register_metadata.personal_information.phone != null &&
                  !register_metadata.personal_information.phone.isEmpty()) {
                String phone = register_metadata.personal_information.phone;
                if (!phone.startsWith("+")) {
                    phone = "+" + phone;
                }

                boolean prefix_found = false;
                for (String s : mobile_prefixes) {
                    if (phone.startsWith(s)) {
                        int index = mobile_prefixes.indexOf(s);
                        phone_prefix_spinner.setSelection(index);
                        // Pattern.quote is needed because "+" is a regex metacharacter. Since the
                        // phone starts with s, replaceFirst removes exactly that leading prefix.
                        phone_field.setText(phone.replaceFirst(Pattern.quote(s), ""));
                        prefix_found = true;
                    }
                }
                // When no allowed prefix fits, the spinner is cleared and the whole number, with
                // its "+", goes into the field.
                if (!prefix_found) {
                    phone_prefix_spinner.setSelection(Spinner.INVALID_POSITION);
                    phone_field.setText(phone);
                }
            }
        }

        final int year = current_calendar.get(Calendar.YEAR);
        final String month = DateUtils.getMonthStr(getContext(), current_calendar);
        if (profile != null) {
            mentor_view.setText(String.format(
               Locale.getDefault(),
               getString(R.string.registration_mentor_field),
               profile.id,
               profile.full_name));
        } else {
            mentor_view.setText(null);
            userVM.fetchProfile();
        }
        agreement_date_view.setText(String.format(
           Locale.getDefault(),
           getString(R.string.registration_agreement_date_field),
           DateUtils.DATE_FORMAT.format(current_calendar.getTime())));
        registration_date_view.setText(String.format(
           Locale.getDefault(),
           getString(R.string.registration_date_field),
           month,
           year));

        // The picker opens on the default date. The callback builds a Calendar through set(y, m,
        // d), which keeps the current time of day, and replaces both the tag and the shown text.
        final DatePickerDialog dpd = DatePickerDialog.newInstance(
           (datePickerDialog, y, m, d) -> {
               Calendar c = Calendar.getInstance();
               c.set(y, m, d);
               birthday_field.setTag(c);
               birthday_field.setText(DateUtils.DATE_FORMAT.format(c.getTime()));
           },
           then.get(Calendar.YEAR),
           then.get(Calendar.MONTH),
           then.get(Calendar.DAY_OF_MONTH));
        dpd.setDateRangeLimiter(new BirthdayRangeLimiter(then));
        birthday_field.setOnClickListener(v -> dpd.show(
           getActivity().getSupportFragmentManager(),
           "DATE_PICKER"));

        // Both switches share onCheckedChanged, which keeps them mutually exclusive.
        male_switch.setOnCheckedChangeListener(this);
        female_switch.setOnCheckedChangeListener(this);

        final City city = cityVM.current_city();
        search_field_city_view.init(
           app,
           this,
           c -> this.city = c,
           null,
           city);
        // The button path passes three nulls, so unless a city was chosen from the search list,
        // go_next opens the city editor dialog.
        continue_button.setOnClickListener(v -> go_next());
    }

    /**
     * Set by the search view's callback. It stays null while no listed city has been chosen, and
     * that null sends go_next into the city editor dialog.
     */
    private City city;
    private CityVM cityVM;

    /**
     * Checks run in this order: consent switch, non-blank city text, then either a chosen city or
     * a complete manual location (country, region and non-blank city name). Only after all three
     * pass is the request built and step 4 pushed.
     */
    private void go_next(
       Integer country_id,
       Integer region_id,
       String other_city) {
        if (!agreement_personal_switch.isChecked()) {
            Toast.makeText(
               getContext(),
               "Необходимо дать согласие на обработку персональных данных",
               Toast.LENGTH_LONG).show();
            return;
        }
        if (search_field_city_view.get_text().trim().isEmpty()) {
            Toast.makeText(
               getContext(),
               "Необходимо указать населённый пункт",
               Toast.LENGTH_LONG).show();
            return;
        }
        if (city == null &&
           (country_id == null ||
              region_id == null ||
              other_city == null ||
              other_city.trim().isEmpty())) {
            // The dialog is pre-filled with the trimmed search text. If it returns incomplete
            // values, this branch is reached again and the dialog reopens.
            city_editor_dialog.show(search_field_city_view.get_text().trim());
            return;
        }
        // The selected prefix is prepended to the typed local number. With no selection the prefix
        // is "", so mobile is just the typed text.
        final String country = (String)phone_prefix_spinner.getSelectedItem();

        final Bundle bundle = new Bundle();;
        // The city id and name come only from a chosen city, while country, region and other city
        // come only from the dialog path. The birthdate is the tag and may be null. Sex is
        // male_switch.isChecked(), so when neither switch is checked the request reads as female.
        final RegisterManagerRequest request =
           new RegisterManagerRequest(
              last_name_field.getText().toString(),
              first_name_field.getText().toString(),
              (Calendar)birthday_field.getTag(),
              (country == null ? "" : country) +
                 phone_field.getText().toString(),
              city == null ? null : city.id,
              city == null ? null : city.city,
              country_id,
              region_id,
              other_city,
              email_field.getText().toString(),
              male_switch.isChecked());
        bundle.putSerializable(OfficeRegManager4Fragment.ARGUMENTS_TAG, request);
        Fragment frg = new OfficeRegManager4Fragment();
        frg.setArguments(bundle);

        // Navigation happens only when the host is MainActivity; any other host leaves the user on
        // this screen.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).addFragment(frg);
        }
    }

    private void go_next() {
        go_next(null, null, null);
    }

    /**
     * Keeps one switch checked once either is toggled. Checking male while female is checked
     * unchecks female. The nested callback for female then sees male checked and does nothing, so
     * the recursion stops after one step. Unchecking the only checked switch re-checks the other.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == male_switch) {
            if (isChecked && female_switch.isChecked()) {
                female_switch.setChecked(false);
            } else if (!isChecked && !female_switch.isChecked()) {
                female_switch.setChecked(true);
            }
        }
        if (buttonView == female_switch) {
            if (isChecked && male_switch.isChecked()) {
                male_switch.setChecked(false);
            } else if (!isChecked && !male_switch.isChecked()) {
                male_switch.setChecked(true);
            }
        }
    }

    /**
     * Limits the birthday picker to the range from 1 January 1900 through today. The picker keeps
     * it in its saved state, so the default date is written and read back through CREATOR.
     */
    static class BirthdayRangeLimiter implements DateRangeLimiter {
        /**
         * Both bounds are built by the instance initializer, which runs on every construction,
         * including restore through CREATOR. max_c is therefore the moment of construction.
         */
        Calendar min_c;
        Calendar max_c;

        /**
         * The only value written to the parcel. It is also what setToNearestDate returns.
         */
        final Calendar then;

        BirthdayRangeLimiter(Calendar then) {
            this.then = then;
        }

        /**
         * Rebuilds the limiter from the stored millis. The bounds are re-created by the
         * initializer, so after a restore the upper bound is the restore time.
         */
        public static final Creator<BirthdayRangeLimiter> CREATOR = new Creator<BirthdayRangeLimiter>() {
            @Override
            public BirthdayRangeLimiter createFromParcel(Parcel in) {
                Calendar then = Calendar.getInstance();
                then.setTimeInMillis(in.readLong());
                return new BirthdayRangeLimiter(then);
            }

            @Override
            public BirthdayRangeLimiter[] newArray(int size) {
                return new BirthdayRangeLimiter[size];
            }
        };

        {
            // Calendar months are zero-based, so 0 is January. Only the date fields change; the
            // time of day stays the current one.
            min_c = Calendar.getInstance();
            min_c.set(1900, 0, 1);
            max_c = Calendar.getInstance();
        }

        @Override
        public int getMinYear() {
            return min_c.get(Calendar.YEAR);
        }

        @Override
        public int getMaxYear() {
            return max_c.get(Calendar.YEAR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(then.getTimeInMillis());
        }

        @Override
        public Calendar getEndDate() {
            return max_c;
        }

        @Override
        public Calendar getStartDate() {
            return min_c;
        }

        @Override
        public Calendar setToNearestDate(Calendar day) {
            return then;
        }

        // out of range: before the year 1900 or after today
        @Override
        public boolean isOutOfRange(int year, int month, int day) {
            // The lower bound is checked by year only. The upper bound compares year, then month
            // (against Calendar.MONTH values), then day with max_c. For example, with max_c in
            // month 5 on day 10 of year Y: (Y, 5, 11) is out, (Y, 5, 10) is in, (Y, 4, 31) is in,
            // and any day in Y+1 is out.
            return min_c.get(Calendar.YEAR) > year ||
               max_c.get(Calendar.YEAR) <= year &&
               (max_c.get(Calendar.YEAR) != year ||
                  max_c.get(Calendar.MONTH) <= month) &&
               (max_c.get(Calendar.YEAR) != year ||
                  max_c.get(Calendar.MONTH) != month ||
                  max_c.get(Calendar.DAY_OF_MONTH) < day);
        }
    }
}
