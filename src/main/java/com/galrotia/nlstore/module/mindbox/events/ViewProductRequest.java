package com.galrotia.nlstore.module.mindbox.events;

import android.content.Context;

import com.galrotia.nlstore.module.mindbox.MobileApplicationInstallation;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Product view event. A guest (null user id) is sent without a customer, so only the installation
 * tells who viewed the product.
 */
public class ViewProductRequest implements Serializable {
    public final Customer customer;
    public final MobileApplicationInstallation mobileApplicationInstallation;
    public final ViewProduct viewProduct;

    public ViewProductRequest(Context context, String user_id, int product_id) {
        // A null user id gives a null customer, and the view and installation are still sent.
        this.customer = user_id != null ? new Customer(user_id) : null;
        // The installation carries the stored id and the notification setting as they are at this
        // moment.
        this.mobileApplicationInstallation = new MobileApplicationInstallation(context);
        this.viewProduct = new ViewProduct(product_id);
    }

    public static class ViewProduct implements Serializable {
        public final Product product;

        /**
         * The product id is an int here, unlike the String of the SDK product view.
         */
        public ViewProduct(int product_id) {
            this.product = new Product(product_id);
        }
    }

    /**
     * The site's user id under the same key the product ids use.
     */
    public static class Customer implements Serializable {
        /**
         * This is a single-key map, so the JSON reads {"ids": {"nlstarwebsiteid": user_id}}.
         */
        public final HashMap<String, String> ids = new HashMap<>();

        public Customer(String user_id) {
            ids.put("nlstarwebsiteid", user_id);
        }
    }
}
