package com.galrotia.nlstore.module.mindbox.SDK;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the cart-set operation: the whole cart as it is now. A null user id leaves the customer
 * out.
 */
public class CartSetEventRequest implements Serializable {
    public final ProductViewEventRequest.Customer customer;
    public final List<ProductItem> productList;

    public CartSetEventRequest(String user_id, List<ProductItem> productList) {
        // This is the customer shape of the product view event, so all the SDK events name the
        // user alike.
        this.customer = user_id != null ? new ProductViewEventRequest.Customer(user_id) : null;
        this.productList = productList;
    }

    /**
     * One cart line: the product by its site id, the quantity and the price of one item.
     */
    public static class ProductItem implements Serializable {
        public final ProductViewEventRequest.Ids product;
        public final int count;
        /**
         * This is the price of one item, not the line total.
         */
        public final float pricePerItem;

        /**
         * The product id is a String here, while the cart line of the events package takes an int.
         */
        public ProductItem(String product_id, int count, float pricePerItem) {
            this.product = new ProductViewEventRequest.Ids(product_id);
            this.count = count;
            this.pricePerItem = pricePerItem;
        }
    }
}
