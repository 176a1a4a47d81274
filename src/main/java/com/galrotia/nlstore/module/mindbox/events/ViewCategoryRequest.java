/*
 * Holds the body of a category view event: the site user or no one, the installation state read
 * from the device, and the category id, all fixed when the object is built.
 */
package com.galrotia.nlstore.module.mindbox.events;

import android.content.Context;

import com.galrotia.nlstore.module.mindbox.MobileApplicationInstallation;

import java.io.Serializable;

/**
 * Category view event; the category goes under viewProductCategory.productCategory. A null user
 * id leaves the customer out.
 */
public class ViewCategoryRequest implements Serializable {
    public final ViewProductRequest.Customer customer;
    public final MobileApplicationInstallation mobileApplicationInstallation;
    public final ViewCategory viewProductCategory;

    public ViewCategoryRequest(Context context, String user_id, int category_id) {
        this.customer = user_id != null ? new ViewProductRequest.Customer(user_id) : null;
        // Reads the stored installation id and the notification setting now, so the body shows
        // their state at the moment it is built.
        this.mobileApplicationInstallation = new MobileApplicationInstallation(context);
        this.viewProductCategory = new ViewCategory(category_id);
    }
}
