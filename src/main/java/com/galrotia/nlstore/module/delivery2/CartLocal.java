/*
 * Keeps a shopping cart as a map from product id to a positive quantity, held in memory and
 * mirrored to private SharedPreferences as a JSON object of string keys and string values. The
 * constructor loads the stored cart once. Each mutating method changes the in-memory
 * SparseIntArray first and then rewrites the whole stored JSON through write(). set_by_remote
 * replaces the contents from a server response, and get_for_remote builds a CartRequest snapshot.
 * The position accessors index the SparseIntArray, whose keys SparseIntArray keeps in ascending
 * order.
 */
package com.galrotia.nlstore.module.delivery2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class CartLocal {
    private static final String LOG_TAG = "CART_LOCAL";
    private final SharedPreferences sharedPreferences;
    private static final String PREF_CART_NAME = "pref_cart_name";
    private static final String PREF_CART = "list";
    private final SparseIntArray cart;
    private final Gson gson = new Gson();

    CartLocal(Context applicationContext) {
        sharedPreferences = applicationContext.getSharedPreferences(PREF_CART_NAME, Context.MODE_PRIVATE);
        // read() needs sharedPreferences, so it must run after the assignment above.
        cart = read();
    }

    private void write() {
        // The whole cart is serialized on every change, and apply() stores it asynchronously; for
        // example {5→2, 9→1} is stored as {"5":"2","9":"1"}.
        sharedPreferences.edit().putString(PREF_CART, gson.toJson(toMap(cart))).apply();
    }

    private SparseIntArray read() {
        final String string = sharedPreferences.getString(PREF_CART, null);
        if (string == null) {
            return new SparseIntArray();
        } else {
            try {
                // The raw HashMap class is passed to Gson, so the value types follow the JSON;
                // write() stores only strings. Any parse or conversion failure is logged below and
                // gives an empty cart instead of an exception.
                return fromMap(gson.fromJson(string, new HashMap<String, String>().getClass()));
            } catch (Exception e) {
                Log.e(LOG_TAG, "" + e.getMessage());
            }
            return new SparseIntArray();
        }
    }

    /**
     * Replaces the whole local cart with the server's cart; a null response, extra or item list
     * leaves the local cart unchanged.
     */
    void set_by_remote(CartResponse cart_remote) {
        if (cart_remote != null && cart_remote.extra != null && cart_remote.extra.cart != null) {
            cart.clear();
            // Quantities pass through add(), so repeated lines for one id are summed and totals of
            // zero or less are removed; for example lines (7,2) and (7,-2) leave product 7 absent.
            for (CartItem item : cart_remote.extra.cart) {
                add(item.id, item.quantity);
            }
            write();
            Log.d(LOG_TAG, cart.toString());
        }
    }

    CartRequest get_for_remote() {
        // Items are built in ascending product-id order, as stored by SparseIntArray.
        return new CartRequest(cart);
    }

    void inc(int product_id) {
        // A missing product starts from 0, so the first inc() gives quantity 1.
        int cart_quantity = cart.get(product_id, 0) + 1;
        cart.put(product_id, cart_quantity);
        write();
    }

    void add(int product_id, int quantity) {
        // The delta may be negative; for example a stored 3 plus -3 gives 0, and the product is
        // deleted rather than kept at zero.
        final int cart_quantity = cart.get(product_id, 0) + quantity;
        if (cart_quantity > 0) {
            cart.put(product_id, cart_quantity);
        } else {
            cart.delete(product_id);
        }
        write();
    }

    void dec(int product_id) {
        // Decrementing a missing product gives -1, which only calls delete() on an absent key.
        int cart_quantity = cart.get(product_id, 0) - 1;
        if (cart_quantity > 0) {
            cart.put(product_id, cart_quantity);
        } else {
            cart.delete(product_id);
        }
        write();
    }

    void delete(int product_id) {
        cart.delete(product_id);
        write();
    }

    void clear() {
        cart.clear();
        write();
    }

    int get(int product_id) {
        return cart.get(product_id, 0);
    }

    String getS(int product_id) {
        // Formats the quantity with the default locale, and 0 for a missing product.
        return String.format(Locale.getDefault(), "%d", get(product_id));
    }

    int total() {
        int total = 0;
        for (int i = 0; i < cart.size(); i++) {
            final int product_id = cart.keyAt(i);
            // Sums every stored quantity; for example {5→2, 9→1} gives 3.
            final int quantity = cart.get(product_id);
            total += quantity;
        }
        return total;
    }

    int positions() {
        return cart.size();
    }

    int getIdByPosition(int position) {
        // Valid positions run from 0 to positions()-1 in ascending product-id order.
        return cart.keyAt(position);
    }

    int getQuantityByPosition(int position) {
        return get(getIdByPosition(position));
    }

    private static HashMap<String, String> toMap(SparseIntArray sparseIntArray) {
        final HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < sparseIntArray.size(); i++) {
            // Keys and values are written as decimal strings, matching what fromMap parses back.
            map.put("" + sparseIntArray.keyAt(i), "" + sparseIntArray.valueAt(i));
        }
        return map;
    }

    private static SparseIntArray fromMap(HashMap<String, String> map) {
        final SparseIntArray sparseIntArray = new SparseIntArray();
        if (map == null) {
            return sparseIntArray;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                // An entry whose key or value fails to parse is skipped on its own, and the other
                // entries are still loaded.
                sparseIntArray.put(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()));
            } catch (Exception ignored) {
            }
        }
        return sparseIntArray;
    }
}
