package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Pick-up points offered for a delivery, with their types (keyed by type id) for titles and map
 * icons. Passed to the map screen in an Intent, so every part is Serializable.
 */
public class DeliveryOffices implements Serializable {
    /**
     * The Integer keys match Office.type, which getType boxes from int. The key type must stay
     * Integer.
     */
    public final HashMap<Integer, Type> types;
    public final List<Office> offices;

    public DeliveryOffices(HashMap<Integer, Type> types, List<Office> offices) {
        this.types = types;
        this.offices = offices;
    }

    /**
     * The type with the given id, or null when it is unknown or there are no types.
     */
    public Type getType(int type) {
        // The int is boxed to Integer for the lookup. Keys of another numeric type would never
        // match.
        return types != null ? types.get(type) : null;
    }

    /**
     * type is a key into types, and id is a key into DeliveryOfficeDetailsResponse.details.
     */
    public static class Office implements Serializable {
        public final long id;
        public final double lat;
        public final double lon;
        public final int type;

        public Office(long id, double lat, double lon, int type) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.type = type;
        }
    }

    public static class Type implements Serializable {
        public final String title;
        /**
         * URL of the map marker icon.
         */
        public final String icon;

        public Type(String title, String icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    /**
     * An office together with its type and, once loaded, its details.
     */
    public static class OfficeEx implements Serializable {
        public final Office office;
        public final Type type;
        /**
         * Not final, unlike office and type, so the details can be set later on the same object.
         */
        public DeliveryOfficeDetailsResponse.Details details;

        public OfficeEx(Office office, Type type, DeliveryOfficeDetailsResponse.Details details) {
            this.office = office;
            this.type = type;
            this.details = details;
        }
    }
}
