package com.galrotia.nlstore.module.mindbox.events;

import java.io.Serializable;
import java.util.HashMap;

public class ViewCategory implements Serializable {
    public final ProductCategory productCategory;

    /**
     * Wraps the id in a nested object, so the category is serialized under a productCategory
     * field.
     */
    public ViewCategory(int category_id) {
        productCategory = new ProductCategory(category_id);
    }

    public static class ProductCategory implements Serializable {
        public final HashMap<String, String> ids = new HashMap<>();

        /**
         * The id is stored as a string under the fixed key, e.g. 7 becomes "7".
         */
        public ProductCategory(int product_id) {
            ids.put("nlstarwebsiteid", "" + product_id);
        }
    }
}
