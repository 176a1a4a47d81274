package com.galrotia.nlstore.network.serializers;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Date from the shapes the servers send:
 * <ul>
 * <li>ISO dates and date-times: "2021-03-05", "2021-03-05T14:30", "2021-03-05T14:30:15",
 * "2021-03-05 14:30:15", with optional fractional seconds (any number of digits, cut to
 * milliseconds) and an optional zone "Z", "+03:00", "+0300" or "+03";</li>
 * <li>a month alone, "2021-03" (the first day of that month at 00:00);</li>
 * <li>the dotted form "05.03.2021", optionally followed by " 14:30" or " 14:30:15";</li>
 * <li>epoch time as a JSON number or a string of digits, in seconds when below 10^11 and in
 * milliseconds otherwise;</li>
 * <li>Gson's own default output ("Mar 5, 2021, 2:30:15 PM", US locale), so a Date written by
 * NLApp.gson reads back.</li>
 * </ul>
 * Times without a zone are taken in the device's time zone, as Converters.getDate does. An empty
 * string, an impossible date (e.g. "2021-02-30") or any other text gives null and a log line
 * instead of an exception, so one bad date does not fail the whole response.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    private static final String LOG_TAG = "DATE_DESER";

    private static final Pattern ISO = Pattern.compile(
            "^(\\d{4})-(\\d{1,2})(?:-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?)?"
                    + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOTTED = Pattern.compile(
            "^(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?$");

    private static final Pattern DIGITS = Pattern.compile("^-?\\d+$");

    /**
     * Epoch values below this are seconds (10^11 s is the year 5138; 10^11 ms is 1973).
     */
    private static final long SECONDS_LIMIT = 100_000_000_000L;

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) return null;

        try {
            if (!json.isJsonPrimitive()) throw new IllegalArgumentException("not a primitive: " + json);

            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) return fromEpoch(primitive.getAsLong());

            String str = primitive.getAsString().trim();
            if (str.isEmpty()) return null;

            if (DIGITS.matcher(str).matches()) return fromEpoch(Long.parseLong(str));

            Matcher m = ISO.matcher(str);
            if (m.matches()) {
                return build(m.group(8), m.group(1), m.group(2), m.group(3),
                        m.group(4), m.group(5), m.group(6), m.group(7));
            }

            m = DOTTED.matcher(str);
            if (m.matches()) {
                return build(null, m.group(3), m.group(2), m.group(1),
                        m.group(4), m.group(5), m.group(6), null);
            }

            // Gson's default Date format; a fresh instance, since DateFormat is not thread-safe
            return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(str);
        } catch (Exception e) {
            Log.e(LOG_TAG, "unreadable date " + json + ": " + e.getMessage());
            return null;
        }
    }

    private static Date fromEpoch(long value) {
        return new Date(Math.abs(value) < SECONDS_LIMIT ? value * 1000L : value);
    }

    /**
     * Builds the date from its parts; missing day is 1, missing time parts are 0. The calendar is
     * strict, so out-of-range parts throw.
     */
    private static Date build(String zone, String year, String month, String day,
                              String hour, String minute, String second, String fraction) {
        Calendar cal = Calendar.getInstance(zone == null ? TimeZone.getDefault() : parseZone(zone));
        cal.setLenient(false);
        cal.clear();
        cal.set(Calendar.YEAR, Integer.parseInt(year));
        cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        cal.set(Calendar.DAY_OF_MONTH, day == null ? 1 : Integer.parseInt(day));
        cal.set(Calendar.HOUR_OF_DAY, hour == null ? 0 : Integer.parseInt(hour));
        cal.set(Calendar.MINUTE, minute == null ? 0 : Integer.parseInt(minute));
        cal.set(Calendar.SECOND, second == null ? 0 : Integer.parseInt(second));
        int millis = 0;
        if (fraction != null) {
            // "5" is 500 ms, "123456" is 123 ms
            String ms = (fraction + "00").substring(0, 3);
            millis = Integer.parseInt(ms);
        }
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTime();
    }

    /**
     * "Z", "+03", "+0300" or "+03:00" to a fixed-offset zone.
     */
    private static TimeZone parseZone(String zone) {
        if (zone.equalsIgnoreCase("Z")) return TimeZone.getTimeZone("UTC");
        String digits = zone.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
        return TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%c%02d:%02d", zone.charAt(0), hours, minutes));
    }
}
