package com.galrotia.nlstore.module.user;

import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.module.cities.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A client's bonus state: the current and next discount percent, the money still to spend for
 * the next percent (in accumulated_currency), club membership and the balances.
 */
public class ClientInfoResponse {
    /**
     * Missing numbers read as 0 and a missing is_clientclub as false.
     */
    @SerializedName("current_percent")
    public final int current_percent;
    @SerializedName("next_percent")
    public final int next_percent;
    @SerializedName("estimated_money")
    public final double estimated_money;
    @SerializedName("accumulated_currency")
    public final String accumulated_currency;
    @SerializedName("is_clientclub")
    public final boolean is_clientclub;
    /**
     * Each item is an array [value, currency, type], read by MoneyBalanceDeserializer.
     */
    @SerializedName("money_balances")
    public final List<MoneyBalance> money_balances;

    public ClientInfoResponse(int current_percent, int next_percent, double estimated_money,
                              String accumulated_currency, boolean is_clientclub,
                              List<MoneyBalance> money_balances) {
        this.current_percent = current_percent;
        this.next_percent = next_percent;
        this.estimated_money = estimated_money;
        this.accumulated_currency = accumulated_currency;
        this.is_clientclub = is_clientclub;
        this.money_balances = money_balances;
    }

    /**
     * Same rules as ManagerInfoResponse.getAllMoneyBalances: a new list with the given country
     * first (see MoneyBalance.getComparator), empty for a null source. Unreadable items (null)
     * are dropped.
     */
    public ArrayList<MoneyBalance> getAllMoneyBalances(Country country) {
        // Always a new list, so callers may sort or change it freely.
        ArrayList<MoneyBalance> ret = new ArrayList<>();
        if (money_balances != null) {
            // Nulls are dropped before sorting so the comparator never sees one.
            for (MoneyBalance balance : money_balances)
                if (balance != null) ret.add(balance);
            // Sorting the copy keeps money_balances itself in server order.
            Collections.sort(ret, MoneyBalance.getComparator(country));
        }
        return ret;
    }
}
