package com.galrotia.nlstore.module.products;

import com.galrotia.nlstore.module.products.availability.ProductAvailable;

import java.io.Serializable;

/**
 * A catalog product with what the lists need beside it: its availability in the city (null when
 * unknown) and the order of its category (Category.sort) and subcategory (Subcategory.list_order),
 * null when it has none. Serializable, so it can go into an Intent.
 */
public class ProductEx implements Serializable {

    public final Product product;

    public final ProductAvailable available;

    /**
     * These values are boxed so that null marks a product with no category or subcategory, apart
     * from an order of 0.
     */
    public final Integer category_list_order;

    public final Integer subcategory_list_order;

    /**
     * All four values are stored as given, and product is not checked for null.
     */
    public ProductEx(Product product, ProductAvailable available,
                     Integer category_list_order, Integer subcategory_list_order) {
        this.product = product;
        this.available = available;
        this.category_list_order = category_list_order;
        this.subcategory_list_order = subcategory_list_order;
    }
}
