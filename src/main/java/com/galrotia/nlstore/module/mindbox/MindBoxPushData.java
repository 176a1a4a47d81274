/*
 * Wraps the string map of one received push and answers questions about it. It gives the message
 * text split into a title line and a description line, the click URL, numeric ids read from that
 * URL's query, and which in-app section a URL with the nlstore scheme points at. The click URL is
 * parsed again from data on every call, so no state is cached between the query methods. getJson
 * and the String constructor turn the map and its timestamp to and from JSON through the shared
 * Gson instance.
 */
package com.galrotia.nlstore.module.mindbox;

import android.net.Uri;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.push_notifications.PushData;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class MindBoxPushData implements Serializable, PushData {
    /**
     * Thrown by the JSON constructor when its input is null or empty. The constructor is private,
     * so only code inside MindBoxPushData can raise it.
     */
    public static class PushDataException extends Exception {
        private PushDataException(String message) { super(message); }
    }

    public final Map<String, String> data;
    @Expose
    public final long time;

    public MindBoxPushData(Map<String, String> data) { this(data, new Date().getTime()); }
    public MindBoxPushData(Map<String, String> data, long time) { this.data = data; this.time = time; }

    /**
     * Unlike getTitle and getDescription, returns the whole message with its line breaks. A
     * missing key gives an empty string.
     */
    public String getMessage() { String ret = data.get("message"); return ret==null ? "" : ret; }

    @Override
    public String getTitle() {
        // Splits on runs of CR and LF, so blank lines between parts collapse: "Sale\r\n\r\nToday
        // only" gives the title "Sale". A missing message throws NullPointerException inside the
        // try and yields an empty string. A message that starts with a line break yields an empty
        // title.
        try { return data.get("message").split("[\r\n]+")[0]; } catch (Exception ex) { return ""; }
    }

    @Override
    public String getDescription() {
        // Takes only the second line: for "Sale\nToday only\nHurry" the result is "Today only",
        // and the third line is dropped. A single-line or missing message raises an exception that
        // is caught, giving an empty string.
        try { return data.get("message").split("[\r\n]+")[1]; } catch (Exception ex) { return ""; }
    }

    @Override
    public Uri getClickUri() {
        String str = data.get("clickUrl");
        return str!=null ? Uri.parse(str) : null;
    }

    @Override
    public String getUniqueKey() {
        try { return data.get("uniqueKey"); } catch (Exception ex) { return null; }
    }

    private String param(String name) {
        Uri uri = getClickUri();
        if (uri==null) return null;
        return uri.getQueryParameter(name);
    }

    /**
     * Reads the order query parameter as a long. Absent, empty, non-numeric or out-of-range values
     * all give null. For example, a click URL with the nlstore scheme and the query order=1057
     * yields 1057.
     */
    public Long order() {
        String str = param("order");
        if (str==null || str.isEmpty()) return null;
        try {
            return Long.parseLong(str);
        } catch (Exception ex) { return null; }
    }

    public Long invoice() {
        String str = param("invoice");
        if (str==null || str.isEmpty()) return null;
        try {
            return Long.parseLong(str);
        } catch (Exception ex) { return null; }
    }

    /**
     * Same parsing as order(), but into an int, so a value above 2147483647 makes parseInt throw
     * and the method returns null.
     */
    public Integer product_id() {
        String str = param("product_id");
        if (str==null || str.isEmpty()) return null;
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) { return null; }
    }

    public Integer id() {
        String str = param("id");
        if (str==null || str.isEmpty()) return null;
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) { return null; }
    }

    /**
     * Checks only the scheme, ignoring case, so any host counts.
     */
    public boolean is_nlstore_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;
        String scheme = uri.getScheme();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore");
    }

    /**
     * Each is_* check from here on requires the nlstore scheme and one exact host, both compared
     * ignoring case. A click URL with the scheme NLStore and the host Review matches here; one
     * with the host reviews does not.
     */
    public boolean is_review() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("review");
    }

    public boolean is_product_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("product");
    }

    public boolean is_category_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("category");
    }

    public boolean is_shares_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("shares");
    }

    public boolean is_new_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("new");
    }

    public boolean is_catalog_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("catalog");
    }

    public boolean is_cart_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("cart");
    }

    public boolean is_starteroffers_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("starteroffers");
    }

    public boolean is_program_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("program");
    }

    /**
     * The host must equal program_quiz in full, so this check and is_program_link never both match
     * the same URL.
     */
    public boolean is_program_quiz_link() {
        Uri uri = getClickUri();
        if (uri==null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        return scheme!=null && scheme.equalsIgnoreCase("nlstore") &&
                host!=null && host.equalsIgnoreCase("program_quiz");
    }

    @Override
    public String getJson() { return NLApp.gson.toJson(this); }

    /**
     * Rebuilds a push from JSON by letting Gson create a temporary instance and copying its two
     * final fields. Null or empty input throws PushDataException; malformed JSON throws
     * JsonSyntaxException from Gson.
     */
    public MindBoxPushData(String json) throws PushDataException, JsonSyntaxException {
        if (json==null || json.isEmpty()) throw new PushDataException("null or empty JSON!");
        MindBoxPushData tmp = NLApp.gson.fromJson(json, MindBoxPushData.class);
        this.data = tmp.data;
        this.time = tmp.time;
    }
}
