package com.galrotia.nlstore.network.serializers;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;

import java.lang.reflect.Type;

/**
 * Reads a pickup store of the city response from any of the shapes it comes in:
 * <ul>
 * <li>an object {"id": "12", "address": "...", "is_valid_certificate": true}; the id may be a
 * number (12 becomes "12") and the flag may be a boolean, a number (0 or not) or a string
 * ("true"/"1"/"yes" in any case); a missing flag is false;</li>
 * <li>an array [id, address] or [id, address, is_valid_certificate], as in a choice list;</li>
 * <li>a bare string or number, which is used as both the id and the address.</li>
 * </ul>
 * Anything else (an empty array, a boolean) gives null with a log line instead of an exception,
 * like MoneyBalanceDeserializer; a JSON null gives null.
 */
public class BadDeliveryStoreDeserializer implements JsonDeserializer<CityPostResponse.Store> {

    private static final String LOG_TAG = "BAD_STORE_DESER";

    @Override
    public CityPostResponse.Store deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) return null;

        try {
            if (json.isJsonObject()) {
                JsonObject obj = json.getAsJsonObject();
                return new CityPostResponse.Store(string(obj.get("id")), string(obj.get("address")), flag(obj.get("is_valid_certificate")));
            }
            if (json.isJsonArray()) {
                JsonArray arr = json.getAsJsonArray();
                if (arr.size() == 0) throw new IllegalArgumentException("empty array");
                return new CityPostResponse.Store(string(arr.get(0)),
                        arr.size() > 1 ? string(arr.get(1)) : null,
                        arr.size() > 2 && flag(arr.get(2)));
            }
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) throw new IllegalArgumentException("boolean");
            String value = primitive.getAsString();
            return new CityPostResponse.Store(value, value, false);
        } catch (Exception e) {
            Log.e(LOG_TAG, "unreadable store " + json + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A string or number as text; null for JSON null, objects and arrays.
     */
    private static String string(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) return null;
        return element.getAsString();
    }

    private static boolean flag(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) return false;
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) return primitive.getAsDouble() != 0;
        String str = primitive.getAsString().trim();
        return str.equalsIgnoreCase("true") || str.equals("1") || str.equalsIgnoreCase("yes");
    }
}
