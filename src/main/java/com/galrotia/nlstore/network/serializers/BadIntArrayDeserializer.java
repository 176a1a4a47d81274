package com.galrotia.nlstore.network.serializers;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads an ArrayList of ints whose elements may come as numbers or as numeric strings
 * ([1, "2"]); an element that is no number is logged and left out.
 */
public class BadIntArrayDeserializer implements JsonDeserializer<ArrayList<Integer>> {

    private static final String LOG_TAG = "BAD_INT_ARR_DESER";

    @Override
    public ArrayList<Integer> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final ArrayList<Integer> ret = new ArrayList<>();
        // A value that is not an array throws here, outside the try, and fails the whole parse.
        for (JsonElement element : json.getAsJsonArray()) {
            try {
                // A string such as "2" is parsed; a JSON null, object or non-numeric string throws
                // and is skipped.
                ret.add(element.getAsInt());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Pars exc: " + element);
            }
        }
        return ret;
    }
}
