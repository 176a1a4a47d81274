package com.galrotia.nlstore.module.mindbox.events;

import android.content.Context;

import com.galrotia.nlstore.module.mindbox.MobileApplicationInstallation;

import java.io.Serializable;
import java.util.List;

/**
 * Cart-set event: the whole cart as it is now, replacing what was sent before. A null user id
 * leaves the customer out.
 */
public class SetCartRequest implements Serializable {
    public final ViewProductRequest.Customer customer;
    public final MobileApplicationInstallation mobileApplicationInstallation;
    public final List<CartProduct> productList;

    public SetCartRequest(Context context, String user_id, List<CartProduct> products) {
        this.customer = user_id != null ? new ViewProductRequest.Customer(user_id) : null;
        // This is built with each request, so each event carries the current notification setting
        // and stored installation id.
        this.mobileApplicationInstallation = new MobileApplicationInstallation(context);
        // The list is kept by reference, not copied, and an empty list sends an empty cart.
        this.productList = products;
    }
}
