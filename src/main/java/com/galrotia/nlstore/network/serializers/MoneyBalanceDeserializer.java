/*
 * Turns a three-element JSON array into a MoneyBalance, passing elements 0, 1 and 2 as strings in
 * that order.
 */
package com.galrotia.nlstore.network.serializers;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.galrotia.nlstore.module.user.MoneyBalance;

import java.lang.reflect.Type;

public class MoneyBalanceDeserializer implements JsonDeserializer<MoneyBalance> {

    private static final String LOG_TAG = "MON_BAL_DESERr";

    @Override
    public MoneyBalance deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        MoneyBalance ret = null;

        // Any failure, such as a non-array, fewer than three elements or a non-string element, is
        // logged and yields null instead of a JsonParseException, so callers must handle a null
        // balance.
        try {
            final JsonArray arr = json.getAsJsonArray();
            ret = new MoneyBalance(arr.get(0).getAsString(), arr.get(1).getAsString(), arr.get(2).getAsString());
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Pars exc: " + e.getMessage());
        }


        return ret;
    }
}
