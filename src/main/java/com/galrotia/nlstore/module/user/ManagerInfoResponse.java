/*
 * Holds a summary for one year and month: point totals as strings, star_pv, qualification texts
 * and a list of money balances, and turns them into display values. The getAggregated...Balance
 * methods sum the balances of one country and one type tag through getAggregatedBalance.
 * getAllMoneyBalances returns a sorted copy of the non-null balances. getLO, getKO and getGO
 * format private_pv, client_pv and group_pv as point strings using one shared rule.
 */
package com.galrotia.nlstore.module.user;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.module.cities.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ManagerInfoResponse {
    private static final String LOG_TAG = "MANAGER_INFO_RES";

    @SerializedName("max_auto")
    public final String max_auto;
    @SerializedName("qual")
    public final String qual;
    @SerializedName("group_pv")
    public final String group_pv;
    @SerializedName("star_pv")
    public final Float star_pv;
    @SerializedName("status")
    public final String status;
    @SerializedName("private_pv")
    public final String private_pv;
    @SerializedName("money_balances")
    public final List<MoneyBalance> money_balances;
    @SerializedName("qual_description")
    public final String qual_description;
    @SerializedName("client_pv")
    public final String client_pv;
    @SerializedName("year")
    public final int year;
    @SerializedName("month")
    public final int month;

    public ManagerInfoResponse(String max_auto, String qual, String group_pv, Float star_pv, String status,
                               String private_pv, List<MoneyBalance> money_balances, String qual_description,
                               String client_pv, int year, int month) {
        this.max_auto = max_auto;
        this.qual = qual;
        this.group_pv = group_pv;
        this.star_pv = star_pv;
        this.status = status;
        this.private_pv = private_pv;
        this.money_balances = money_balances;
        this.qual_description = qual_description;
        this.client_pv = client_pv;
        this.year = year;
        this.month = month;
    }

    /**
     * Adds up value over the items whose country is the same enum constant and whose type equals
     * tag, ignoring case. For example, 100 and 50.5 for that country and tag give 150.5, and no
     * match or a null list gives 0. country must be non-null, because its currency_code labels the
     * result.
     */
    private MoneyBalance getAggregatedBalance(Country country, String tag) {
        double value = 0;
        if (money_balances != null)
            for (MoneyBalance mB : money_balances) {
                if (mB != null && mB.country == country && mB.type.equalsIgnoreCase(tag))
                    value += mB.value;
            }
        return new MoneyBalance(value, country.currency_code, tag);
    }

    /**
     * The three public aggregate methods differ only in the type tag they pass down. A balance
     * whose type differs from the tag in more than letter case is not counted.
     */
    public MoneyBalance getAggregatedRewardBalance(Country country) {
        final String tag = "Вознаграждение";
        return getAggregatedBalance(country, tag);
    }

    public MoneyBalance getAggregatedPriceBalance(Country country) {
        final String tag = "Юнит-счет";
        return getAggregatedBalance(country, tag);
    }

    public MoneyBalance getAggregatedPaymentBalance(Country country) {
        final String tag = "Платежный";
        return getAggregatedBalance(country, tag);
    }

    /**
     * Returns a new list, so sorting it never reorders money_balances. The list is empty when the
     * source list is null. Unreadable items (null, see MoneyBalanceDeserializer) are dropped.
     */
    public ArrayList<MoneyBalance> getAllMoneyBalances(Country country) {
        ArrayList<MoneyBalance> ret = new ArrayList<>();
        if (money_balances != null) {
            for (MoneyBalance balance : money_balances)
                if (balance != null) ret.add(balance);
            Collections.sort(ret, MoneyBalance.getComparator(country));
        }
        return ret;
    }

    /**
     * A null private_pv shows as "0 PV". Otherwise the string is parsed and formatted with the
     * default locale's grouping, and a value that does not parse is shown as the raw string with "
     * PV" appended.
     */
    public String getLO() {
        if (private_pv == null)
            return "0 PV";

        String result;
        try {
            double value = Double.valueOf(private_pv);
            // Whole values drop their decimals: 1234.0 gives 123400 % 100 = 0 and prints "1,234
            // PV" in an English locale, while 12.5 gives 1250 % 100 = 50 and prints "12.50 PV".
            // The cast truncates, so 12.004 (1200.4 becomes 1200) also counts as whole and prints
            // "12 PV".
            String format = ((int) (value * 100.0) % 100 == 0) ? "%,.0f %s" : "%,.2f %s";
            result = String.format(Locale.getDefault(), format, value, "PV");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getLO# " + e.getMessage());
            result = private_pv + " PV";
        }

        return result;
    }

    /**
     * Same rule as getLO, applied to client_pv.
     */
    public String getKO() {
        if (client_pv == null)
            return "0 PV";

        String result;
        try {
            double value = Double.valueOf(client_pv);
            String format = ((int) (value * 100.0) % 100 == 0) ? "%,.0f %s" : "%,.2f %s";
            result = String.format(Locale.getDefault(), format, value, "PV");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getKO# " + e.getMessage());
            result = client_pv + " PV";
        }

        return result;
    }

    /**
     * Same rule as getLO, applied to group_pv.
     */
    public String getGO() {
        if (group_pv == null)
            return "0 PV";

        String result;
        try {
            double value = Double.valueOf(group_pv);
            String format = ((int) (value * 100.0) % 100 == 0) ? "%,.0f %s" : "%,.2f %s";
            result = String.format(Locale.getDefault(), format, value, "PV");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getGO# " + e.getMessage());
            result = group_pv + " PV";
        }

        return result;
    }
}
