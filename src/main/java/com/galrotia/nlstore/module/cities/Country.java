/*
 * Lists the supported countries and pseudo-regions, each with a code, a name resource, a currency
 * code and a currency sign resource. It maps names, codes and currency codes back to constants.
 * Name and code lookups fall back to RU on null or no match, while currency lookup returns null.
 */
package com.galrotia.nlstore.module.cities;

import android.content.Context;

import com.galrotia.nlstore.R;

import java.io.Serializable;

public enum Country implements Serializable {
    RU("RU",    R.string.ru_name,   "RUB",  R.string.ru_sign),
    KZ("KZ",    R.string.kz_name,   "KZT",  R.string.kz_sign),
    BY("BY",    R.string.by_name,   "BYN",  R.string.by_sign),
    UA("UA",    R.string.ua_name,   "UAH",  R.string.ua_sign),
    KG("KG",    R.string.kg_name,   "KGS",  R.string.kg_sign),
    UZ("UZ",    R.string.uz_name,   "UZS",  R.string.uz_sign),
    GE("GE",    R.string.ge_name,   "GEL",  R.string.ge_sign),
    AB("AB",    R.string.ab_name,   "RUB",  R.string.ru_sign),
    MD("MD",    R.string.md_name,   "MDL",  R.string.md_sign),
    /**
     * Pseudo-regions use codes longer than two letters, so a two-letter geocoder code never
     * matches them in isValidCode.
     */
    WW("WORLDWIDE",        R.string.ww_name,   "RUB",  R.string.ru_sign),
    WW_KZ("WORLDWIDEKZ",   R.string.ww_kz_name,   "KZT",  R.string.kz_sign),
    RU_FROM_KZ("RU-FROM-KZ", R.string.ru_from_kz_name,   "KZT",  R.string.kz_sign);    //регион KZ, маскирующийся под RU, но с валютой тенге
    public final String country_code;
    public final int country_name;
            public final String currency_code;
            public final int currency_sign_res; //строковый ресурс знака валюты
            public static final Country DEFAULT_COUNTRY = RU;

    Country(String country_code, int country_name, String currency_code, int currency_sign_res) {
        this.country_code = country_code;
        this.country_name = country_name;
        this.currency_code = currency_code;
        this.currency_sign_res = currency_sign_res;
    }
    /**
     * Compares the trimmed input with each constant's localized name, ignoring case, so the result
     * depends on the device language; null or no match gives RU.
     */
    @Deprecated
    public static Country getByName(Context context, String name) { // ищем страну по XML-имени
        if (name == null) { return DEFAULT_COUNTRY; }
                for (Country country : values()) {
                    if (context.getString(country.country_name).equalsIgnoreCase(name.trim())) { return country; }
                }
                return DEFAULT_COUNTRY;
            }

    /**
     * Unlike getByName, the code is not trimmed, so "ru" finds RU but " KZ" falls back to RU.
     */
    public static Country getByCode(String country_code) {
            if (country_code == null) { return DEFAULT_COUNTRY; }
                for (Country country : values()) {
                    if (country.country_code.equalsIgnoreCase(country_code)) { return country; }
                }
        return DEFAULT_COUNTRY;
    }

    /**
     * Trimming only rejects blanks; matching uses the raw string, so " RU" is invalid while "ru"
     * is valid.
     */
    public static boolean isValidCode(String country_code) {
        if (country_code == null || country_code.trim().isEmpty()) { return false; }
        for (Country country : values())  {
            if (country.country_code.equalsIgnoreCase(country_code)) { return true; }
        }
        return false;
    }

    /**
     * The first match in declaration order wins, so "RUB" gives RU rather than AB or WW, and "KZT"
     * gives KZ; unknown or null returns null, not the default.
     */
    public static Country getByCurrencyCode(String currency_code) {
        if (currency_code == null) { return null; }
        for (Country country : values()) {
            if (country.currency_code.equalsIgnoreCase(currency_code.trim())) { return country; }
        }
        return null;
        }
        /**
         * MD and the three pseudo-regions reach default and get null, so callers must handle a
         * missing prefix.
         */
        public String default_phone_prefix() {
            switch (this) {
                case RU:
                case KZ:
                case AB: return "+7";
                case BY: return "+375";
                case UA: return "+38";
                case KG: return "+996";
                case UZ: return "+998";
                case GE: return "+995";
                default: return null;
            }
        }
    }
