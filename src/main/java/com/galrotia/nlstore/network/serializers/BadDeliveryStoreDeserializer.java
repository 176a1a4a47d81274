package com.galrotia.nlstore.network.serializers;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.galrotia.nlstore.module.delivery2.CityPostResponse;

import java.lang.reflect.Type;

/**
 * Reads a pickup store of the city response, which comes either as an object
 * {"id", "address", "is_valid_certificate"} or as a choice pair [id, address]; anything else is
 * logged and yields null.
 */
public class BadDeliveryStoreDeserializer implements JsonDeserializer<CityPostResponse.Store> {

    private static final String LOG_TAG = "BAD_STORE_DESER";

    @Override
    public CityPostResponse.Store deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            if (json.isJsonArray()) {
                final JsonArray arr = json.getAsJsonArray();
                // The array form has no certificate flag, so it is false; elements after the
                // second are ignored.
                return new CityPostResponse.Store(arr.get(0).getAsString(), arr.get(1).getAsString(), false);
            }
            final JsonObject obj = json.getAsJsonObject();
            // A missing id or address throws and ends in null; a missing flag counts as false.
            return new CityPostResponse.Store(obj.get("id").getAsString(), obj.get("address").getAsString(),
                    obj.has("is_valid_certificate") && obj.get("is_valid_certificate").getAsBoolean());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Pars exc: " + e.getMessage());
            // Returning null keeps one bad store from failing the whole city response.
            return null;
        }
    }
}
