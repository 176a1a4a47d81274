package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.List;

/**
 * Answer to the city post: the delivery types open in the city with their stores, postamats and
 * delivery days, and (in extra) the cart availability per delivery type.
 */
public class CityPostResponse extends CartResponse implements Serializable {
    public final Data data;

    /**
     * extra goes to CartResponse and carries the cart availability per delivery type.
     */
    public CityPostResponse(Extra extra, Data data) {
        super(extra);
        this.data = data;
    }

    public static class Data implements Serializable {
        public final DeliveryType[] delivery_type_ext;
        public final Store[] stores;
        public final Postamat[] postamats;
        /**
         * The day lists are private. Read them through datetimes(), express_datetimes() and
         * yandex_datetimes(), whose names differ from the fields' names.
         */
        private final List<DateTime> delivery_datetimes;
        private final List<DateTime> express_delivery_datetimes;
        private final List<DateTime> yandex_delivery_datetimes;

        /**
         * Arrays and lists are kept as given, not copied.
         */
        public Data(DeliveryType[] delivery_type_ext, Store[] stores, Postamat[] postamats, List<DateTime> delivery_datetimes, List<DateTime> express_delivery_datetimes, List<DateTime> yandex_delivery_datetimes) {
            this.delivery_type_ext = delivery_type_ext;
            this.stores = stores;
            this.postamats = postamats;
            this.delivery_datetimes = delivery_datetimes;
            this.express_delivery_datetimes = express_delivery_datetimes;
            this.yandex_delivery_datetimes = yandex_delivery_datetimes;
        }

        /**
         * Days for delivery to the door (TO_DOOR); null when the city has none.
         */
        public List<DateTime> datetimes() {
            return delivery_datetimes;
        }

        /**
         * Days for the urgent delivery (FAST).
         */
        public List<DateTime> express_datetimes() {
            return express_delivery_datetimes;
        }

        /**
         * Days for the Yandex delivery (YANDEX_1).
         */
        public List<DateTime> yandex_datetimes() {
            return yandex_delivery_datetimes;
        }
    }

    /**
     * A store to pick the order up from (TO_OFFICE); id is the store id sent back in the type
     * request.
     */
    public static class Store implements Serializable {
        /**
         * A string id, sent back unchanged in the type request.
         */
        public final String id;
        public final String address;
        public final boolean is_valid_certificate;

        public Store(String id, String address, boolean is_valid_certificate) {
            this.id = id;
            this.address = address;
            this.is_valid_certificate = is_valid_certificate;
        }
    }

    /**
     * A postamat of the city; the coordinates may be missing, and such postamats are left off the
     * map.
     */
    public static class Postamat implements Serializable {
        public final Integer id;
        public final String address;
        /**
         * Boxed, so either may be null; a postamat lacking one is left off the map.
         */
        public final Double latitude;
        public final Double longitude;

        public Postamat(Integer id, String address, Double latitude, Double longitude) {
            this.id = id;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
