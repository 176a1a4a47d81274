package com.galrotia.nlstore.module.mindbox.SDK;

import java.io.Serializable;

/**
 * Body of the category view operation; the category goes under
 * viewProductCategory.productCategory. A null user id leaves the customer out.
 */
public class CategoryViewEventRequest implements Serializable {
    public final ProductViewEventRequest.Customer customer;
    public final ViewProductCategory viewProductCategory;

    public CategoryViewEventRequest(String user_id, String category_id) {
        this.customer = user_id != null ? new ProductViewEventRequest.Customer(user_id) : null;
        // The category id goes into the same ids map as a product, under nlstarwebsiteid.
        this.viewProductCategory = new ViewProductCategory(category_id);
    }

    /**
     * This wrapper exists so the JSON nests the category under
     * viewProductCategory.productCategory.
     */
    public static class ViewProductCategory implements Serializable {
        public final ProductViewEventRequest.Ids productCategory;

        public ViewProductCategory(String category_id) {
            this.productCategory = new ProductViewEventRequest.Ids(category_id);
        }
    }
}
