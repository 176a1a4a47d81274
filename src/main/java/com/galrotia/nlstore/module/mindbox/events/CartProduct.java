package com.galrotia.nlstore.module.mindbox.events;

import java.io.Serializable;

/**
 * One cart line of the cart-set event: the product, how many and the price of one item.
 */
public class CartProduct implements Serializable {
    public final Product product;
    public final int count;
    public final float pricePerItem;

    /**
     * The product id is an int here, while the SDK cart line takes a String.
     */
    public CartProduct(int product_id, int count, float pricePerItem) {
        this.product = new Product(product_id);
        this.count = count;
        this.pricePerItem = pricePerItem;
    }
}
