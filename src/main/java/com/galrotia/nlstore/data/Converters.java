/*
 * Converts between stored text or int forms and app types. Gson turns ArrayList values of Integer,
 * String and Product.Icon2 into JSON text and back. Three shared SimpleDateFormat patterns parse
 * and format dates, and Product.Label maps to and from an int code. Every method is static, and
 * the class keeps only Gson setup plus the shared date formats, which are why both date methods
 * lock on the class.
 */
package com.galrotia.nlstore.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrotia.nlstore.module.products.Product;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Converters {
    private static final String LOG_TAG = "CONVERTERS";

    private static final Gson gson = new Gson();

    /**
     * Anonymous TypeToken subclasses capture the full generic type, because erasure would
     * otherwise leave Gson with a bare ArrayList and no element type.
     */
    private static final Type array_int_type = new TypeToken<ArrayList<Integer>>() {}.getType();

    private static final Type array_icon2_type = new TypeToken<ArrayList<Product.Icon2>>() {}.getType();

    private static final Type array_string_type = new TypeToken<ArrayList<String>>() {}.getType();


    public static ArrayList<Integer> getIntArray(String s) {
        return gson.fromJson(s, array_int_type);
    }

    public static String putIntArray(ArrayList<Integer> array) {
        return gson.toJson(array);
    }


    /**
     * Locale.ROOT keeps digits and separators fixed whatever the device locale. Each pattern is
     * created without a time zone, so it uses the default zone.
     */
    public final static SimpleDateFormat DATE_FORMAT_LONG = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    public final static SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    public final static SimpleDateFormat DATE_FORMAT_T = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

    // Tries the ISO "T" format first, then the long and the short formats. Synchronized: the
    // formats are shared and SimpleDateFormat is not thread-safe, while NLApp.gson reads dates on
    // every OkHttp thread at once.
    public static synchronized Date getDate(String value) {
        // Order matters here. A value with a space where the 'T' belongs fails the first pattern
        // at that character and falls to DATE_FORMAT_LONG. A date-only value fails both time
        // patterns and reaches DATE_FORMAT_SHORT. Text that none of them accepts gives null.
        try {
            return DATE_FORMAT_T.parse(value);
        } catch (ParseException  e1) {
            try {
                return DATE_FORMAT_LONG.parse(value);
            } catch (ParseException  e2) {
                try {
                    return DATE_FORMAT_SHORT.parse(value);
                } catch (ParseException  e3) {
                    return null;
                }
            }
        }
    }

    /**
     * Writes only the long pattern, so a value read through the T or short pattern comes back in
     * long form; null passes through as null.
     */
    public static synchronized String putDate(Date value) {return value == null ? null : DATE_FORMAT_LONG.format(value);}


    public static ArrayList<Product.Icon2> getProductIcon2Array(String s) {
        return gson.fromJson(s, array_icon2_type);
    }

    public static String putProductIcon2Array(ArrayList<Product.Icon2> array) {
        return gson.toJson(array);
    }

    @Deprecated
    public static Product.Label getProductLabel(int i) {
        Product.Label label;

        // Codes 1 to 4 map to a label; 0, negatives and anything above 4 all give NONE.
        switch (i) {
            case 1: label = Product.Label.NEW; break;
            case 2: label = Product.Label.SALES; break;
            case 3: label = Product.Label.ACTION; break;
            case 4: label = Product.Label.LIMITED; break;
            default: label = Product.Label.NONE; break;
        };

        return label;
    }

    public static int putProductLabel(Product.Label label) {
        // A null label is stored as 0, which getProductLabel reads back as NONE.
        return label == null ? 0 : label.value;
    }


    public static ArrayList<String> getStringArray(String s) {
        return gson.fromJson(s, array_string_type);
    }

    public static String putStringArray(ArrayList<String> array) {
        return gson.toJson(array);
    }

}
