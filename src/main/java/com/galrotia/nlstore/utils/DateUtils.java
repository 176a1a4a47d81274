/*
 * Converts between dates and the strings the app shows or exchanges: localized month names from
 * string resources, a year-first yyyy-MM-dd form, a day-first dd.MM.yyyy form, the server's clock
 * read from an HTTP response's Date header, and whole-day differences between two calendars. Every
 * method is static; the only shared state is the three formatter instances, which take the
 * device's default locale when the class loads.
 */
package com.galrotia.nlstore.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galrotia.nlstore.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Response;

public class DateUtils {
    private static final String LOG_TAG = "DATE_UTILS";

    /**
     * Exposed to callers; it uses the same day-first pattern as HUMAN_DATE_FORMAT but is a
     * separate instance.
     */
    public static final SimpleDateFormat
            DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * NL_DATE_FORMAT is the year-first form that parseNlDateFormat reads and formatNlDateFormat
     * writes, so the 2nd of March formats as YYYY-03-02; HUMAN_DATE_FORMAT gives 02.03.YYYY for
     * the same day.
     */
    private static final SimpleDateFormat
            NL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()),
            HUMAN_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    /**
     * Maps Calendar's zero-based MONTH field (JANUARY is 0) to the matching resource string; the
     * fallback literal is returned only for a field value that no case matches.
     */
    public static String getMonthStr(Context context, @NonNull Calendar calendar) {
        switch (calendar.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                return context.getString(R.string.month_01);
            case Calendar.FEBRUARY:
                return context.getString(R.string.month_02);
            case Calendar.MARCH:
                return context.getString(R.string.month_03);
            case Calendar.APRIL:
                return context.getString(R.string.month_04);
            case Calendar.MAY:
                return context.getString(R.string.month_05);
            case Calendar.JUNE:
                return context.getString(R.string.month_06);
            case Calendar.JULY:
                return context.getString(R.string.month_07);
            case Calendar.AUGUST:
                return context.getString(R.string.month_08);
            case Calendar.SEPTEMBER:
                return context.getString(R.string.month_09);
            case Calendar.OCTOBER:
                return context.getString(R.string.month_10);
            case Calendar.NOVEMBER:
                return context.getString(R.string.month_11);
            case Calendar.DECEMBER:
                return context.getString(R.string.month_12);
        }
        return "unknown_month";
    }

    // month is [1..12]
    public static String getMonthStr(Context context, int month) {
        // Same lookup keyed by a one-based month, so 3 gives month_03, while the Calendar overload
        // needs field value 2 for that string; 0 or 13 return the fallback literal.
        switch (month) {
            case 1:
                return context.getString(R.string.month_01);
            case 2:
                return context.getString(R.string.month_02);
            case 3:
                return context.getString(R.string.month_03);
            case 4:
                return context.getString(R.string.month_04);
            case 5:
                return context.getString(R.string.month_05);
            case 6:
                return context.getString(R.string.month_06);
            case 7:
                return context.getString(R.string.month_07);
            case 8:
                return context.getString(R.string.month_08);
            case 9:
                return context.getString(R.string.month_09);
            case 10:
                return context.getString(R.string.month_10);
            case 11:
                return context.getString(R.string.month_11);
            case 12:
                return context.getString(R.string.month_12);
        }
        return "unknown_month";
    }

    /**
     * Twelve names in calendar order, so index i holds the name that getMonthStr(context, i + 1)
     * returns.
     */
    public static ArrayList<String> getMonthList(@NonNull Context context) {
        ArrayList<String> list = new ArrayList<>();
        list.add(context.getString(R.string.month_01));
        list.add(context.getString(R.string.month_02));
        list.add(context.getString(R.string.month_03));
        list.add(context.getString(R.string.month_04));
        list.add(context.getString(R.string.month_05));
        list.add(context.getString(R.string.month_06));
        list.add(context.getString(R.string.month_07));
        list.add(context.getString(R.string.month_08));
        list.add(context.getString(R.string.month_09));
        list.add(context.getString(R.string.month_10));
        list.add(context.getString(R.string.month_11));
        list.add(context.getString(R.string.month_12));
        return list;
    }

    public static String formatNlDateFormat(Date date) {
        return NL_DATE_FORMAT.format(date);
    }

    /**
     * Returns null, after printing the stack trace, when the text does not match yyyy-MM-dd, so
     * callers must check for null.
     */
    public static Date parseNlDateFormat(String s) {
        try {
            return NL_DATE_FORMAT.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatHumanDateFormat(Date date) {
        return HUMAN_DATE_FORMAT.format(date);
    }

    /**
     * Builds a Calendar from the Date header of a Retrofit response and reads it in the
     * Europe/Moscow zone.
     */
    public static Calendar getServerTime(@SuppressWarnings("rawtypes") Response response) {
        // get calendar with server time
        Calendar calendar = Calendar.getInstance();
        // A null response, or a missing header (getDate yields null and setTime then throws),
        // leaves the device's current time in the calendar; the exception is logged, not rethrown.
        try {
            if (response != null)
                calendar.setTime(response.headers().getDate("Date"));
        } catch (Exception e) {
            Log.e(LOG_TAG, "header Date: " + e.getMessage());
            e.printStackTrace();
        }
        // Setting the zone after setTime keeps the same instant but makes field reads such as
        // HOUR_OF_DAY report Moscow local time.
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        // MONTH is zero-based, hence the +1 in the logged stamp.
        Log.d(LOG_TAG,
                "SERVER TIME: " + String.format("%04d.%02d.%02d %02d:%02d:%02d",
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND)));
        return calendar;
    }


    //calendar2 - calendar1
    public static int dayDelta(@NonNull Calendar calendar1, @NonNull Calendar calendar2) {
        // Counts whole 24-hour spans and truncates toward zero: 36 hours forward gives 1, 36 hours
        // back gives -1, and 23 hours gives 0.
        long diff = calendar1.getTimeInMillis();
        diff = calendar2.getTimeInMillis() - diff;
        return (int) (diff / 1000 / 60 / 60 / 24);
    }
}
