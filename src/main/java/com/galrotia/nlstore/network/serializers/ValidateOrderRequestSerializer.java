package com.galrotia.nlstore.network.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.galrotia.nlstore.module.delivery2.ValidateOrderRequest;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Writes a ValidateOrderRequest (and CreateOrderRequest, which extends it) as the flat form the
 * order endpoints take: the fields as Gson writes them, except the payment map, whose entries
 * become top-level properties named by payment type, e.g. {"payment_card": 1500.0}.
 */
public class ValidateOrderRequestSerializer implements JsonSerializer<ValidateOrderRequest> {

    /**
     * A plain Gson without this serializer, so toJsonTree cannot call back into it.
     */
    private static final Gson gson = new Gson();

    @Override
    public JsonElement serialize(ValidateOrderRequest src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject out = gson.toJsonTree(src).getAsJsonObject();
        // Removed first so the map is not also sent as an object; an entry whose key equals a
        // field name replaces that field.
        out.remove("_payment_map_wrapper");
        for (Map.Entry<String, Float> entry : src._payment_map_wrapper().entrySet())
            out.addProperty(entry.getKey(), entry.getValue());
        return out;
    }
}
