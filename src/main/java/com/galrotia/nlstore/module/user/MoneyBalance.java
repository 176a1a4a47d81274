/*
 * Represents one money amount with its currency code, the Country found for that code, and a type
 * label, and formats it for display. The constructors differ only in how value is obtained: as a
 * number, parsed from one string, or summed from a list of strings. Each keeps the raw code in
 * cur_code_src so that output can fall back to it when no Country matches.
 */
package com.galrotia.nlstore.module.user;

import android.content.Context;

import com.galrotia.nlstore.module.cities.Country;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MoneyBalance implements Serializable {
    public final double value;
    public final String currency_code;
    public final Country country;
    public final String type;

    public final String cur_code_src;

    public MoneyBalance(double value, String currency_code, String type) {
        this.value = value;
        this.currency_code = currency_code;
        this.country = Country.getByCurrencyCode(currency_code);
        this.type = type;
        this.cur_code_src = currency_code;
    }

    public MoneyBalance(List<String> value, String currency_code, String type) {
        // Every string is parsed and the results are added, so ["10", "x", "2.5"] gives 12.5
        // because the unreadable entry counts as 0. An empty list gives 0, but the list itself
        // must be non-null.
        this.value = tryParseDouble(value.toArray(new String[value.size()]));
        this.currency_code = currency_code;
        this.country = Country.getByCurrencyCode(currency_code);
        this.type = type;
        this.cur_code_src = currency_code;
    }

    public MoneyBalance(String value, String currency_code, String type) {
        this.value = tryParseDouble(value);
        this.currency_code = currency_code;
        this.country = Country.getByCurrencyCode(currency_code);
        this.type = type;
        this.cur_code_src = currency_code;
    }

    /**
     * Any parse failure, including one on a null entry, is swallowed and adds nothing.
     */
    private static double tryParseDouble(String... values) {
        double result = 0;
        for (String v : values)
            try {
                result += Double.parseDouble(v);
            } catch (Exception ignored) {
            }
        return result;
    }

    public String getDescription() {
        return type + ", " + (country == null ? cur_code_src : country.currency_code);
    }

    public String getFormattedValue(Context context) {
        // This uses the same whole-number test as ManagerInfoResponse: 250.0 prints with no
        // decimals and 250.75 with two. The unit is the country's currency sign resource, or the
        // raw code when no Country matched.
        String format = ((int) (value * 100.0) % 100 == 0) ? "%,.0f %s" : "%,.2f %s";
        return String.format(Locale.getDefault(), format, value,
                country == null ? cur_code_src : context.getString(country.currency_sign_res));
    }

    public String getFormattedValueWithoutCurrency(Context context) {
        String format = ((int) (value * 100.0) % 100 == 0) ? "%,.0f" : "%,.2f";
        return String.format(Locale.getDefault(), format, value);
    }

    /**
     * The currencyPriority country sorts first (order -1), then other known countries by enum
     * ordinal, then balances with no Country last (order 100000). Collections.sort is stable, so
     * equal orders keep their input order.
     */
    public static Comparator<MoneyBalance> getComparator(final Country currencyPriority) {
        return (lhs, rhs) -> {
            int choke = 100000;
            int leftOrder = lhs.country == null ? choke : (currencyPriority != null && lhs.country == currencyPriority ? -1 : lhs.country.ordinal());
            int rightOrder = rhs.country == null ? choke : (currencyPriority != null && rhs.country == currencyPriority ? -1 : rhs.country.ordinal());
            return Integer.compare(leftOrder, rightOrder);
        };
    }
}
