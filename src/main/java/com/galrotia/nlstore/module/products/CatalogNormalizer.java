/*
 * Orders a mixed list of Category, Subcategory and ProductEx objects by three integer keys in
 * turn: category position, subcategory position, then product position. Example: a category with
 * sort 5, a subcategory with category_sort 5 and list_order 3, and a product with positions 5, 3
 * and list_order 7 tie on the first key. On the second key the category (-2) comes before both
 * (3). On the third key the subcategory (-1) comes before the product (7).
 */
package com.galrotia.nlstore.module.products;

import java.util.Comparator;

public final class CatalogNormalizer {

    public static final Comparator<Object> COMPARATOR = (first, second) -> {
        int cat_cmp = Integer.compare(category_order(first), category_order(second));
        if (cat_cmp != 0) return cat_cmp;

        int sub_cmp = Integer.compare(subcategory_order(first), subcategory_order(second));
        if (sub_cmp != 0) return sub_cmp;

        return Integer.compare(product_order(first), product_order(second));
    };

    private static int category_order(Object first) {
        if (first instanceof Category) {
            return ((Category) first).sort;
        } else if (first instanceof Subcategory) {
            Subcategory subcategory = (Subcategory) first;
            if (subcategory.category_sort != null) return subcategory.category_sort;
        } else if (first instanceof ProductEx) {
            Integer list_order = ((ProductEx) first).category_list_order;
            if (list_order != null) return list_order;
        }

        // A Subcategory or ProductEx with no category position, or an unknown type, gets 1000 and
        // sorts after categories whose sort is below 1000.
        return 1000;
    }

    private static int subcategory_order(Object first) {
        if (first instanceof Category) return -2;
        else if (first instanceof Subcategory) return ((Subcategory) first).list_order;
        else if (first instanceof ProductEx) {
            Integer subcat_list_order = ((ProductEx) first).subcategory_list_order;
            // A product with no subcategory gets -1, which places it after its category (-2) and
            // before any subcategory of that category.
            return (subcat_list_order != null) ? subcat_list_order : -1;
        }

        return 1000000;
    }

    private static int product_order(Object first) {
        if (first instanceof Category) return -2;
        else if (first instanceof Subcategory) return -1;
        else if (first instanceof ProductEx) return ((ProductEx) first).product.list_order;

        // Any other type sorts last when the first two keys tie.
        return 1000000000;
    }

}
