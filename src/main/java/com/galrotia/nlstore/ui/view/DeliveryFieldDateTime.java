/*
 * Lets the user pick a delivery date and a time window from a supplied list. setDateTimes shows
 * the first date. setDate then builds one radio button per period of that date and checks the
 * first, whose listener copies the period's hours and minutes into the fields and calls on_change.
 * Tapping the date opens a DatePickerDialog limited to the listed days, and a pick calls setDate
 * again. get_value and get_value_str read the stored year, month, day and chosen period.
 */
package com.galrotia.nlstore.ui.view;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.delivery2.DateTime;
import com.galrotia.nlstore.module.delivery2.DateTimeInterval;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DeliveryFieldDateTime extends DeliveryFieldRequestable<DateTimeInterval>
        implements CompoundButton.OnCheckedChangeListener {
    private static final String LOG_TAG = "DELIVERY_F_DATETIME";

    /**
     * Static, so every instance and every radio button share one LayoutParams object. Each
     * constructor call sets its top margin again on that shared object.
     */
    private static final FrameLayout.LayoutParams radio_button_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    private TextView delivery_date_view;
    private RadioGroup delivery_date_time_group;

    private List<DateTime> datetimes;

    private int year, month, day_of_month;
    private int start_h, start_m;
    /**
     * Only end_m starts at -1; end_h and the other fields start at 0 until a period is checked.
     */
    private int end_h, end_m = -1;

    public DeliveryFieldDateTime(AppCompatActivity activity, Destiny destiny, ChangeListener change_listener) {
        super(activity, R.layout.view_delivery2_datetime, destiny, change_listener);
        delivery_date_view = findViewById(R.id.delivery_date_view);
        delivery_date_time_group = findViewById(R.id.delivery_date_time_group);
        radio_button_lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.delivery2_field_padding_into), 0, 0);

        delivery_date_view.setOnClickListener(v -> {
            if(datetimes == null || datetimes.isEmpty()) return;
            // The tag holds the DateTime last shown by setDate and supplies the picker's initial
            // date.
            DateTime last_used = (DateTime) v.getTag();
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
                for(DateTime dt : datetimes){
                    // DateTime months are 1-based while the picker and Calendar use 0-based
                    // months, hence the minus one here and below. Example: a DateTime with month 3
                    // matches monthOfYear 2.
                    if(dt.day_of_month == dayOfMonth && dt.month - 1 == monthOfYear && dt.year == year) {
                        setDate(dt);
                        break;
                    }
                }
            }, last_used.year, last_used.month-1, last_used.day_of_month);

            // Each listed day becomes a Calendar, and setSelectableDays restricts the picker to
            // exactly these days.
            Calendar calendars[] = new Calendar[datetimes.size()];

            for(int i=0; i < datetimes.size(); i++){
                DateTime dt = datetimes.get(i);
                Calendar cl = Calendar.getInstance();
                cl.set(Calendar.YEAR, dt.year);
                cl.set(Calendar.MONTH, dt.month - 1);
                cl.set(Calendar.DAY_OF_MONTH, dt.day_of_month);
                calendars[i] = cl;
            }
            datePickerDialog.setSelectableDays(calendars);
            datePickerDialog.show(activity.getSupportFragmentManager(), "DATE_PICKER");
        });
    }

    public DeliveryFieldDateTime setDateTimes(List<DateTime> dt) {
        datetimes = dt;
        // A null or empty list shows a not-available label and disables the date view so the
        // picker cannot open. The previously stored date and period fields are left as they were.
        if (datetimes != null && datetimes.size() > 0) {
            setDate(datetimes.get(0));
            delivery_date_view.setEnabled(true);
        }  else {
            delivery_date_view.setText("Не доступно");
            delivery_date_view.setEnabled(false);
        }
        return this;
    }

    private void setDate(DateTime d){
        year = d.year;
        month = d.month;
        day_of_month = d.day_of_month;
        delivery_date_view.setText(String.format(Locale.getDefault(), "%02d.%02d.%d", day_of_month, month, year));
        delivery_date_view.setTag(d);

        // Old period buttons are removed before the new date's periods are added, so windows from
        // two dates never mix.
        delivery_date_time_group.removeAllViews();
        for (DateTime.Period p : d.periods) {
            RadioButton rb = new RadioButton(getContext());
            rb.setLayoutParams(radio_button_lp);
            rb.setTag(p);
            // Example: a 9:00–18:00 period shows its start hour padded with a space to two
            // characters and both minutes as two digits.
            rb.setText(String.format(Locale.getDefault(), "c %2d:%02d до %2d:%02d", p.start_h, p.start_m, p.end_h, p.end_m));
            rb.setOnCheckedChangeListener(this);
            delivery_date_time_group.addView(rb);
        }

        // Checking the first button fires onCheckedChanged, so choosing a date at once selects its
        // first window and notifies the change listener. A date with no periods keeps the earlier
        // time fields.
        if(delivery_date_time_group.getChildCount() > 0 && delivery_date_time_group.getChildAt(0) instanceof RadioButton) {
            ((RadioButton)delivery_date_time_group.getChildAt(0)).setChecked(true);
        }

    }

    @Override
    public void set_value(DateTimeInterval value) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The group also calls this for the button being unchecked. Only the newly checked one
        // updates the fields.
        if(!isChecked) return;
        Object tag = buttonView.getTag();

        if(tag instanceof DateTime.Period) {
            DateTime.Period p = (DateTime.Period) tag;
            start_h = p.start_h;
            start_m = p.start_m;
            end_h = p.end_h;
            end_m = p.end_m;
            on_change();
        }  else {
            Log.e(LOG_TAG, "PERIOD IS BROKEN ??");
        }
    }

    public String get_value_str() {
        // Returns null until a date with a positive year has been set.
        if( year <= 0 || month < 0 || day_of_month < 0 )
            return null;
        // Joins a zero-padded four-digit year with two-digit month, day, start hour, start minute,
        // end hour and end minute. The result is sixteen characters with no separators.
        return String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d%02d",
                year, month, day_of_month, start_h, start_m, end_h, end_m);
    }

    @Override
    public DateTimeInterval get_value() {
        return new DateTimeInterval(year, month, day_of_month, start_h, start_m, end_h, end_m);
    }

    public boolean isMskSpecialPeriod(){
        // The stored 1-based month is turned back into Calendar's 0-based one. The method returns
        // true for a Saturday or for any window whose hours are not exactly 9 to 18; minutes are
        // not compared. Example: a weekday 9:00–18:00 window gives false, and a weekday
        // 10:00–18:00 window gives true.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day_of_month);
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);

        return (day_of_week == Calendar.SATURDAY || start_h != 9 || end_h != 18);
    }

}
