package com.galrotia.nlstore.module.delivery2;

import java.io.Serializable;
import java.util.List;

/**
 * Content of a shared cart: the products and quantities to put into the local cart.
 */
public class CartShareResponse implements Serializable {
    /**
     * Each entry gives a product id and the quantity to put into the local cart.
     */
    public final List<Product> products;

    public CartShareResponse(List<Product> products) {
        this.products = products;
    }

    public static class Product implements Serializable {
        public final int id;
        /**
         * The quantity is taken as sent; zero or a negative value is not checked here.
         */
        public final int quantity;

        public Product(int id, int quantity) {
            this.id = id;
            this.quantity = quantity;
        }
    }
}
