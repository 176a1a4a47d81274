package com.galrotia.nlstore.network.serializers;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.galrotia.nlstore.data.Converters;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads a Date in the formats Converters.getDate knows ("yyyy-MM-dd'T'HH:mm:ss",
 * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"); an unreadable value is logged and yields null instead
 * of failing the whole response.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    private static final String LOG_TAG = "DATE_DESER";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // An object or array makes getAsString throw, which fails the parse instead of giving
        // null.
        final Date ret = Converters.getDate(json.getAsString());
        if (ret == null) Log.e(LOG_TAG, "Pars exc: " + json);
        return ret;
    }
}
