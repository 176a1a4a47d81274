package com.galrotia.nlstore.network.serializers;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads an ArrayList&lt;Integer&gt; (catalog id lists, preset sums...) from whatever shape the
 * server used for it:
 * <ul>
 * <li>a JSON array of numbers: [1, 2, 3]; whole-valued decimals (2.0) are taken, a fraction is cut
 * (2.7 gives 2);</li>
 * <li>array elements that are numeric strings: ["1", " 2 ", "3.0"];</li>
 * <li>array elements that are arrays, such as [value, label] choice pairs: [[300, "300 R"], ...]
 * gives the first element of each; or objects with an "id": [{"id": 5, ...}];</li>
 * <li>a single number: 7 gives [7];</li>
 * <li>a string list: "1,2,3", "1; 2 3", "[1,2,3]"; "" gives [];</li>
 * <li>an object used as an array (PHP style): {"0": 1, "1": 2} gives its values in order;</li>
 * <li>a boolean (false for "no items") gives [].</li>
 * </ul>
 * Elements that cannot be read as a number (null, "", "abc", numbers beyond int) are left out, so
 * the result never holds null. A JSON null gives null, as for any other Gson field.
 */
public class BadIntArrayDeserializer implements JsonDeserializer<ArrayList<Integer>> {

    private static final String LOG_TAG = "BAD_INT_ARR_DESER";

    @Override
    public ArrayList<Integer> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) return null;

        final ArrayList<Integer> ret = new ArrayList<>();

        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) add(ret, element);
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) add(ret, entry.getValue());
        } else {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                add(ret, primitive);
            } else if (primitive.isString()) {
                String str = primitive.getAsString().trim();
                if (str.startsWith("[")) str = str.substring(1);
                if (str.endsWith("]")) str = str.substring(0, str.length() - 1);
                for (String part : str.split("[,;\\s]+")) {
                    Integer value = parse(part);
                    if (value != null) ret.add(value);
                }
            }
            // a boolean carries no items
        }

        return ret;
    }

    /**
     * Adds one element's value, if it has one.
     */
    private static void add(ArrayList<Integer> list, JsonElement element) {
        Integer value = value(element);
        if (value != null) list.add(value);
        else if (element != null && !element.isJsonNull()) Log.w(LOG_TAG, "skipped element " + element);
    }

    private static Integer value(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonArray()) {
            JsonArray arr = element.getAsJsonArray();
            return arr.size() > 0 ? value(arr.get(0)) : null;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            return obj.has("id") ? value(obj.get("id")) : null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return null;
        return parse(primitive.getAsString());
    }

    /**
     * "12", "12.0" and "1e3" are read; anything else, or a value outside int, is null.
     */
    private static Integer parse(String str) {
        if (str == null) return null;
        str = str.trim();
        if (str.isEmpty()) return null;
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(str);
                if (Double.isNaN(d) || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) return null;
                return (int) d;
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }
}
