/*
 * Serializable request body that carries the cart as a list of id and quantity items, plus an
 * optional city set by a chained setter. The list is built from a SparseIntArray in key order. The
 * copy constructor reuses the same list reference and does not copy city. same_cart compares item
 * lists using the value equality of CartRequestItem.
 */
package com.galrotia.nlstore.module.delivery2;

import android.util.SparseIntArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CartRequest implements Serializable {
    protected Integer city;
    protected final List<CartRequestItem> cart;

    protected CartRequest(SparseIntArray list) {
        cart = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            int id = list.keyAt(i);
            cart.add(new CartRequestItem(id, list.get(id)));
        }
    }

    protected CartRequest(CartRequest cartRequest) {
        // Assigns the other request's list reference, so both requests share one list; city is
        // left null.
        cart = cartRequest.cart;
    }

    public CartRequest setCity(Integer city) {
        this.city = city;
        return this;
    }

    /**
     * Whether the other request carries the same products in the same quantities (both lists are
     * built in key order, so equal carts give equal lists).
     */
    boolean same_cart(CartRequest other) {
        return other != null && cart.equals(other.cart);
    }

    public static class CartRequestItem implements Serializable {
        private final int id;
        private int quantity;

        CartRequestItem(int id, int quantity) {
            this.id = id;
            this.quantity = quantity;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal only when both the id and the quantity match.
            return o instanceof CartRequestItem && ((CartRequestItem) o).id == id && ((CartRequestItem) o).quantity == quantity;
        }

        @Override
        public int hashCode() {
            // The hash combines the same two fields as equals, so equal items hash alike.
            return 31 * id + quantity;
        }
    }
}
