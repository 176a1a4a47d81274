/*
 * Static helpers for text shown in the UI: phone-character tests, trailing-whitespace trimming,
 * number and percent formatting with an optional currency suffix, digit extraction, capitalizing,
 * and HTML rendering into a TextView. The decimal formatters drop the fraction when the value has
 * no hundredths.
 */
package com.galrotia.nlstore.utils;

import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Locale;

public class StringUtils {
    public static boolean mayBePhoneChar(char ch) {
        return Character.isDigit(ch) ||
                ch == '+' ||
                ch == '-' ||
                ch == '(' ||
                ch == ')' ||
                ch == '#' ||
                ch == '*' ||
                ch == ' ';
    }

    public static String clearEndSpacesNewlines(@NonNull String str) {
        String result = str;
        // Scans back from the last character and cuts after the first character that is not a
        // space or newline, so "ab \n" becomes "ab".
        for (int i = result.length() - 1; i > 0; --i) {
            char ch = result.charAt(i);
            if (ch != ' ' && ch != '\n') {
                result = result.substring(0, i + 1);
                break;
            }
        }
        return result;
    }

    public static String formatDecimal(String str, String currency) {
        double value;
        try {
            value = Double.valueOf(str);
            // Hundredths decide the pattern: 12.5 gives 1250 % 100 = 50 and so "12.50", while 12.0
            // gives "12"; the comma flag adds locale grouping, as in 1,234.
            String format = (long) (value * 100) % 100 == 0 ? "%,.0f" : "%,.2f";
            if (currency != null && !currency.isEmpty())
                format += " %s";

            // If no %s was appended, the currency argument is ignored by String.format.
            return String.format(Locale.getDefault(), format, value, currency);
        } catch (Exception e) {
            // Unparsable or null text comes back unchanged, with the currency appended in the same
            // way.
            return str + ((currency == null || currency.isEmpty()) ? "" : (" " + currency));
        }
    }

    public static String formatDecimal(Float f, String currency) {
        if (f == null)
            return "";
        String format = (long) (f * 100.0) % 100 == 0 ? "%,.0f" : "%,.2f";
        if (currency != null && !currency.isEmpty())
            format += " %s";

        return String.format(Locale.getDefault(), format, f, currency);
    }

    /**
     * Locale.ROOT and the absence of the grouping flag give a dot separator and no thousands
     * separators, so 1234.5 gives "1234.50".
     */
    public static String formatDecimalWithoutSpaces(Float f) {
        if (f == null)
            return "";
        String format = (long) (f * 100.0) % 100 == 0 ? "%.0f" : "%.2f";

        return String.format(Locale.ROOT, format, f);
    }

    public static String formatPercent(Float percent) {
        // Takes a fraction: 0.25 gives "25%", the cast truncates 0.259 to 25, and null gives "0%".
        int intValue = percent == null ? 0 : (int) (percent * 100);
        return String.format(Locale.getDefault(), "%d%%", intValue);
    }

    public static String extractDigits(String str) {
        if (str == null) {
            return null;
        } else {
            StringBuilder stringBuilder = new StringBuilder();

            for (char c : str.toCharArray()) {
                if (Character.isDigit(c)) {
                    stringBuilder.append(c);
                }
            }

            return stringBuilder.toString();
        }
    }

    public static String capitalizeFirstLetter(String str) {
        if (str != null && !str.isEmpty()) {
            // Uppercases using the default locale.
            str = str.substring(0, 1).toUpperCase() + str.substring(1);
        }

        return str;
    }

    public static void setHTML(TextView textView, String str) {
        // API 24 added the overload that takes flags; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            textView.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT));
        } else {
            textView.setText(Html.fromHtml(str));
        }
    }

}
