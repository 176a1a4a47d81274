/*
 * Holds promo settings received from the API, including per-currency denominator and rate lists,
 * and offers lookups that match a Country's currency code against those lists. Each lookup walks
 * its list in order, compares currency codes ignoring case and stops at the first match. A null
 * list counts as no match. The class and its nested entry types are Serializable, so the whole
 * object can be serialized in one piece.
 */
package com.galrotia.nlstore.module.promo;

import android.util.Log;

import com.galrotia.nlstore.module.cities.Country;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PromoResponse implements Serializable {

    public final int id;

    public final boolean show;

    public final boolean show_lk;

    public final boolean active;

    /**
     * May be null; each lookup below checks for null before iterating.
     */
    public final List<Denominator> denominators;

    public final int max_value;

    @Deprecated
    public final Integer ticket_count;

    public final Integer try_count;

    public final String promo_title;

    public final String promo_page_url;

    public final String promo_image;

    public final String promo_image_client;

    /**
     * Per-currency values read by hasCourceForCountry and getCourceForCountry; may be null.
     */
    public final List<Cource> cources;

    public final ArrayList<Integer> ranges;

    public final Integer love_points;

    public PromoResponse(int id, boolean show, boolean show_lk, boolean active, List<Denominator> denominators, int max_value, Integer ticket_count, Integer try_count, String promo_title, String promo_page_url, String promo_image, String promo_image_client, List<Cource> cources, ArrayList<Integer> ranges, Integer love_points) {
        this.id = id;
        this.show = show;
        this.show_lk = show_lk;
        this.active = active;
        this.denominators = denominators;
        this.max_value = max_value;
        this.ticket_count = ticket_count;
        this.try_count = try_count;
        this.promo_title = promo_title;
        this.promo_page_url = promo_page_url;
        this.promo_image = promo_image;
        this.promo_image_client = promo_image_client;
        this.cources = cources;
        this.ranges = ranges;
        this.love_points = love_points;
    }

    /**
     * A currency-tagged value with the same shape as Cource, kept in the denominators list.
     */
    public static class Denominator implements Serializable {

        public final String currency;

        public final float value;

        public Denominator(String currency, float value) {
            this.currency = currency;
            this.value = value;
        }

    }

    public static class Cource implements Serializable {

        public final String currency;

        public final float value;

        public Cource(String currency, float value) {
            this.currency = currency;
            this.value = value;
        }

    }

    public boolean hasDenominatorForCountry(Country country) {
        if (denominators != null) {
            for (Denominator d : denominators) {
                // Matching ignores case, so "usd" equals "USD". Entries must carry a non-null
                // currency, because equalsIgnoreCase is called on it.
                if (d.currency.equalsIgnoreCase(country.currency_code)) return true;
            }
        }
        return false;
    }

    public boolean hasCourceForCountry(Country country) {
        if (cources != null) {
            for (Cource c : cources) {
                if (c.currency.equalsIgnoreCase(country.currency_code)) {
                    Log.d("PROMO_RESPONSE", "hasCourceForCountry TRUE!!!");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first matching rate, or 0 when nothing matches or the list is null. Since 0
     * gives no sign of absence, callers can use hasCourceForCountry to tell the two cases apart.
     */
    public float getCourceForCountry(Country country) {
        float cource = 0;
        if (cources != null) {
            for (Cource c : cources) {
                if (c.currency.equalsIgnoreCase(country.currency_code)) {
                    Log.d("PROMO_RESPONSE", "hasCourceForCountry TRUE!!!");

                    return c.value;
                }
            }
        }
        return cource;
    }

    /**
     * Unlike getCourceForCountry, this returns null rather than 0 when no denominator matches, so
     * callers can tell absence from a zero value; the float is boxed on return.
     */
    public Float denominatorValue(Country country) {
        if (denominators != null) {
            for (Denominator d : denominators) {
                if (d.currency.equalsIgnoreCase(country.currency_code)) return d.value;
            }
        }
        return null;
    }

}
