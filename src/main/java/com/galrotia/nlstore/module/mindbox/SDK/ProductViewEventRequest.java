package com.galrotia.nlstore.module.mindbox.SDK;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Body of the product view operation. A guest (null user id) is sent without a customer; the SDK
 * ties the event to the device.
 */
public class ProductViewEventRequest implements Serializable {
    public final Customer customer;
    public final ViewProduct viewProduct;

    public ProductViewEventRequest(String user_id, String product_id) {
        // The customer field is simply null for a guest, and the view itself is always built.
        this.customer = user_id != null ? new Customer(user_id) : null;
        this.viewProduct = new ViewProduct(product_id);
    }

    public static class ViewProduct implements Serializable {
        public final Ids product;

        public ViewProduct(String product_id) {
            this.product = new Ids(product_id);
        }
    }

    /**
     * The site's user id, under the key the product and category ids use.
     */
    public static class Customer extends Ids {
        /**
         * Customer adds nothing to Ids, so it serializes exactly as {"ids": {"nlstarwebsiteid":
         * user_id}}.
         */
        public Customer(String user_id) {
            super(user_id);
        }
    }

    /**
     * An entity named by its site id: {"ids": {"nlstarwebsiteid": id}}.
     */
    public static class Ids implements Serializable {
        /**
         * The map holds one key, so the JSON object has one entry.
         */
        public final HashMap<String, String> ids = new HashMap<>();

        public Ids(String id) {
            ids.put("nlstarwebsiteid", id);
        }
    }
}
