package com.galrotia.nlstore.network.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.module.delivery2.ValidateOrderRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes a ValidateOrderRequest (and CreateOrderRequest, which extends it) as the flat form the
 * order endpoints take. Every field of the class and its superclasses is written as Gson would
 * (its @SerializedName or Java name, null fields left out, nested values through the same Gson),
 * except the payment map: its entries become top-level properties named by payment type, e.g.
 * {"payment_card": 1500.0, "payment_reward": 200.0}, and an empty map adds nothing. A field
 * declared again in a subclass is written once, with the subclass value.
 */
public class ValidateOrderRequestSerializer implements JsonSerializer<ValidateOrderRequest> {

    /**
     * The field that holds the payments by type; it is not sent as an object of its own.
     */
    private static final String PAYMENT_MAP_FIELD = "_payment_map_wrapper";

    @Override
    public JsonElement serialize(ValidateOrderRequest src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject out = new JsonObject();
        final Set<String> done = new HashSet<>();

        for (Class<?> cls = src.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) continue;
                if (field.getName().equals(PAYMENT_MAP_FIELD)) continue;

                SerializedName serialized_name = field.getAnnotation(SerializedName.class);
                String name = serialized_name != null ? serialized_name.value() : field.getName();
                if (!done.add(name)) continue;

                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(src);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + cls.getName() + "." + field.getName(), e);
                }
                if (value == null) continue;

                out.add(name, context.serialize(value));
            }
        }

        // The payments by type, as separate properties; a type with no sum is not in the map.
        for (Map.Entry<String, Float> entry : src._payment_map_wrapper().entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            out.addProperty(entry.getKey(), entry.getValue());
        }

        return out;
    }
}
