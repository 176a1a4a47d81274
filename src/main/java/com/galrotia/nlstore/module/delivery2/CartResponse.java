/*
 * Data model for the server's cart response, using Gson annotations. extra carries presents,
 * discount, offers, totals, the server's cart lines and per-delivery-type availability lists.
 * getOffer finds an offer by number. Extra's has_unavailable, has_on_transfer and get_availability
 * look up the availability map by a delivery type's numeric id; their store-id variants always use
 * the TO_OFFICE key and then match on the store. Present's static helpers treat a list of presents
 * as one flat sequence of products for positional access.
 */
package com.galrotia.nlstore.module.delivery2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CartResponse implements Serializable {
    /**
     * May be null; getOffer and CartLocal.set_by_remote check for null before use.
     */
    public final Extra extra;

    public CartResponse(Extra extra) {
        this.extra = extra;
    }

    /**
     * Linear search that returns the first offer with an equal offer_n. It returns null for a null
     * argument, a missing extra or offers, or no match.
     */
    public Offer getOffer(Integer offer_n) {
        if (offer_n != null && extra != null && extra.offers != null) {
            for (Offer offer : extra.offers) {
                // Integer.equals compares by value, so boxed numbers outside the small-value cache
                // still match.
                if (offer.offer_n.equals(offer_n)) {
                    return offer;
                }
            }
        }
        return null;
    }

    public static class MessagesExt implements Serializable {
        /**
         * Each map is keyed by a product id in decimal string form and maps to a list of items;
         * getMessage reads only the first item of a list.
         */
        public final HashMap<String, List<Item>> on_transfer;
        public final HashMap<String, List<Item>> not_allowed;
        public final HashMap<String, List<Item>> low_stock_balance;

        public MessagesExt(HashMap<String, List<Item>> on_transfer, HashMap<String, List<Item>> not_allowed, HashMap<String, List<Item>> low_stock_balance) {
            this.on_transfer = on_transfer;
            this.not_allowed = not_allowed;
            this.low_stock_balance = low_stock_balance;
        }


        public static class Item implements Serializable {
            public final String message;
            public final String code;
            public final Params params;
            public final String label;

            public Item(String message, String code, Params params, String label) {
                this.message = message;
                this.code = code;
                this.params = params;
                this.label = label;
            }
        }

        public static class Params implements Serializable {
            public final String delivery_date;
            public final Integer stock_balance;

            public Params(String delivery_date, Integer stock_balance) {
                this.delivery_date = delivery_date;
                this.stock_balance = stock_balance;
            }
        }
    }

    public static class Availability implements Serializable {
        /**
         * Product ids arrive as Long values; the lookups below box their long argument to compare
         * by value.
         */
        @SerializedName("unavailable_products")
        public final List<Long> unavailable_products;

        @SerializedName("on_transfer_products")
        public final List<Long> on_transfer_products;

        @SerializedName("store")
        public final String store;

        @SerializedName("messages_ext")
        public final MessagesExt messages_ext;

        public Availability(List<Long> unavailable_products, List<Long> on_transfer_products, String store, MessagesExt messages_ext) {
            this.unavailable_products = unavailable_products;
            this.on_transfer_products = on_transfer_products;
            this.store = store;
            this.messages_ext = messages_ext;
        }

        @SuppressWarnings("unused")
        private static final Pattern DATE_PATTERN = Pattern.compile("[0-3]?[0-9]\\.[0-3]?[0-9]\\.(?:[0-9]{2})?[0-9]{2}");

        public boolean isUnavailable(long product_id) {
            // contains() boxes the long argument to Long, so isUnavailable(42) matches an element
            // 42L.
            return unavailable_products != null && unavailable_products.contains(product_id);
        }

        public boolean hasUnavailable() {
            return unavailable_products != null && !unavailable_products.isEmpty();
        }

        public boolean isOnTransfer(long product_id) {
            return on_transfer_products != null && on_transfer_products.contains(product_id);
        }

        public boolean hasOnTransfer() {
            return on_transfer_products != null && !on_transfer_products.isEmpty();
        }

        /**
         * Expects messages_ext and all three of its maps to be non-null. The maps are checked in
         * the order not_allowed, on_transfer, low_stock_balance. The first map that contains the
         * key decides the result, so an empty list there returns null without trying the next map.
         */
        public String getMessage(long product_id) {
            // The product id is turned into its decimal string, for example 42 becomes "42", to
            // match the map keys.
            final String product_id_key = String.valueOf(product_id);
            if (messages_ext.not_allowed.containsKey(product_id_key)) {
                final List<MessagesExt.Item> items = messages_ext.not_allowed.get(product_id_key);
                if (items != null && !items.isEmpty()) {
                    return items.get(0).message;
                }
            } else if (messages_ext.on_transfer.containsKey(product_id_key)) {
                final List<MessagesExt.Item> items = messages_ext.on_transfer.get(product_id_key);
                if (items != null && !items.isEmpty() && items.get(0).params != null) {
                    // For products on transfer, the delivery date from params is returned instead
                    // of the message text.
                    return items.get(0).params.delivery_date;
                }
            } else if (messages_ext.low_stock_balance.containsKey(product_id_key)) {
                final List<MessagesExt.Item> items = messages_ext.low_stock_balance.get(product_id_key);
                if (items != null && !items.isEmpty()) {
                    return items.get(0).message;
                }
            }
            return null;
        }
    }

    public static class Extra implements Serializable {
        public final Present[] presents;
        public final Discount discount;
        public final Offer[] offers;
        public final Total total;
        public final CartItem[] cart;
        /**
         * Keyed by the numeric ids of DeliveryType.ID; the string-store helpers read only the
         * TO_OFFICE (1) list and pick entries by their store field.
         */
        public final HashMap<Integer, List<Availability>> availability;

        public Extra(Present[] presents, Discount discount, Offer[] offers, Total total, CartItem[] cart, HashMap<Integer, List<Availability>> availability) {
            this.presents = presents;
            this.discount = discount;
            this.offers = offers;
            this.total = total;
            this.cart = cart;
            this.availability = availability;
        }

        public boolean has_unavailable(DeliveryType delivery_type) {
            // delivery_type and its id must be non-null here; the int id is boxed to Integer for
            // the map lookup. True if any entry in the list has unavailable products.
            if (availability != null && availability.containsKey(delivery_type.id.id)) {
                final List<Availability> availabilities = availability.get(delivery_type.id.id);
                if (availabilities == null) return false;
                for (Availability a : availabilities) {
                    if (a.hasUnavailable()) return true;
                }
            }
            return false;
        }

        public boolean has_unavailable(String store_id) {
            // store_id must be non-null. Entries whose store is null or different are skipped.
            if (availability != null && availability.containsKey(DeliveryType.ID.TO_OFFICE.id)) {
                final List<Availability> availabilities = availability.get(DeliveryType.ID.TO_OFFICE.id);
                if (availabilities == null) return false;
                for (Availability a : availabilities) {
                    if (store_id.equals(a.store) && a.hasUnavailable()) return true;
                }
            }
            return false;
        }

        public boolean has_on_transfer(DeliveryType delivery_type) {
            // Same lookup as has_unavailable, but tests the on-transfer lists.
            if (availability != null && availability.containsKey(delivery_type.id.id)) {
                final List<Availability> availabilities = availability.get(delivery_type.id.id);
                if (availabilities == null) return false;
                for (Availability a : availabilities) {
                    if (a.hasOnTransfer()) return true;
                }
            }
            return false;
        }

        public boolean has_on_transfer(String store_id) {
            if (availability != null && availability.containsKey(DeliveryType.ID.TO_OFFICE.id)) {
                final List<Availability> availabilities = availability.get(DeliveryType.ID.TO_OFFICE.id);
                if (availabilities == null) return false;
                for (Availability a : availabilities) {
                    if (store_id.equals(a.store) && a.hasOnTransfer()) return true;
                }
            }
            return false;
        }

        public Availability get_availability(DeliveryType delivery_type) {
            // Unlike the has_ methods, a null delivery type or id returns null. Only the first
            // list entry is returned.
            if (delivery_type != null && delivery_type.id != null && availability != null && availability.containsKey(delivery_type.id.id)) {
                final List<Availability> availabilities = availability.get(delivery_type.id.id);
                if (availabilities != null && availabilities.size() >= 1) {
                    return availabilities.get(0);
                }
            }
            return null;
        }

        public Availability get_availability(String store_id) {
            if (availability != null && availability.containsKey(DeliveryType.ID.TO_OFFICE.id)) {
                final List<Availability> availabilities = availability.get(DeliveryType.ID.TO_OFFICE.id);
                if (availabilities != null && availabilities.size() >= 1) {
                    // Returns the first TO_OFFICE entry whose store equals store_id, or null if
                    // none does.
                    for (Availability availability1 : availabilities) {
                        if (store_id.equals(availability1.store)) {
                            return availability1;
                        }
                    }
                }
            }
            return null;
        }
    }

    public static class Offer implements Serializable {
        public final Integer offer_n;
        public final OfferTotal total;
        public final CartItem[] products;
        public final String key;
        public final String title;

        public Offer(Integer offer_n, OfferTotal total, CartItem[] products, String key, String title) {
            this.offer_n = offer_n;
            this.total = total;
            this.products = products;
            this.key = key;
            this.title = title;
        }
    }

    public static class OfferTotal implements Serializable {
        public final Float pv;
        public final Float weight;
        public final Float price;
        public final Float volume;
        public final Float products;
        public final Float delta;

        public OfferTotal(Float pv, Float weight, Float price, Float volume, Float products, Float delta) {
            this.pv = pv;
            this.weight = weight;
            this.price = price;
            this.volume = volume;
            this.products = products;
            this.delta = delta;
        }
    }

    public static class Present implements Serializable {
        public final boolean need_choose_present;
        public final CartItem[] products;
        public final String title;

        public Present(boolean need_choose_present, CartItem[] products, String title) {
            this.need_choose_present = need_choose_present;
            this.products = products;
            this.title = title;
        }

        /**
         * Counts the products across all presents; for example presents with 2 and 3 products give
         * 5. Each present's products array must be non-null.
         */
        public static int getPositionCount(List<Present> presents) {
            int position_count = 0;
            if (presents != null) {
                for (Present present : presents) {
                    position_count += present.products.length;
                }
            }
            return position_count;
        }

        /**
         * Maps a flat position across all presents' products to one product. With group sizes
         * [2,3], position 3 returns the second present's product at index 1. A negative position,
         * or one of 5 or more, returns null.
         */
        public static CartItem byPosition(List<Present> presents, int position) {
            if (presents == null) {
                return null;
            }
            int start = 0;
            for (int i = 0; i < presents.size(); i++) {
                Present present = presents.get(i);
                for (int j = 0; j < present.products.length; j++) {
                    // The post-increment compares the running index before advancing it, so the
                    // first product matches position 0.
                    if (start++ == position) {
                        return present.products[j];
                    }
                }
            }
            return null;
        }

        /**
         * Returns the present whose first product sits at the flat position, or null. With sizes
         * [2,3], position 2 returns the second present and position 3 returns null. Position 0
         * always returns the first present.
         */
        public static Present isFirstPresentPosition(List<Present> presents, int position) {
            if (presents != null && !presents.isEmpty()) {
                if (position == 0) {
                    return presents.get(0);
                }
                int start = 0;
                // The loop stops once the running start passes position, since no later group can
                // begin there.
                for (int i = 0; i < presents.size() && start <= position; i++) {
                    Present present = presents.get(i);
                    // start is the running count of products before this group, so a match
                    // means position is this group's first index.
                    if (start == position) {
                        return present;
                    }
                    start += present.products.length;
                }
            }
            return null;
        }

    }

    public static class Discount implements Serializable {
        public final Float total_dicount;
        public final Float discount_rate;

        public Discount(Float total_dicount, Float discount_rate) {
            this.total_dicount = total_dicount;
            this.discount_rate = discount_rate;
        }
    }

    public static class Total implements Serializable {
        public final Float volume;
        public final Float discount;
        public final Float pv;
        public final Float weight;
        public final Float delta;
        public final Float price;
        public final Float min_fiscal_price;
        /**
         * Primitive int, unlike the Float fields, so it cannot be null.
         */
        public final int quantity;

        public Total(Float volume, Float discount, Float pv, Float weight, Float delta, Float price, Float min_fiscal_price, int quantity) {
            this.volume = volume;
            this.discount = discount;
            this.pv = pv;
            this.weight = weight;
            this.delta = delta;
            this.price = price;
            this.min_fiscal_price = min_fiscal_price;
            this.quantity = quantity;
        }
    }
}
