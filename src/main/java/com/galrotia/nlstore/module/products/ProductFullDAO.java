package com.galrotia.nlstore.module.products;

import androidx.lifecycle.LiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * The local catalog: tables categories, subcategories and products. The three LiveData queries
 * run again whenever their table changes. update() replaces the whole catalog in one
 * transaction (ProductFullDAO_Impl wraps it), so observers see the old or the new catalog.
 */
public abstract class ProductFullDAO {

    // SELECT * FROM categories ORDER BY list_order
    public abstract LiveData<Category[]> getCategories();

    // SELECT * FROM subcategories ORDER BY list_order
    public abstract LiveData<Subcategory[]> getSubcategories();

    // SELECT * FROM products ORDER BY list_order
    public abstract LiveData<Product[]> getProducts();

    /**
     * These are package-private, so code outside this package can change the tables only through
     * update().
     */
    abstract void deleteCategories();

    abstract void deleteSubcategories();

    abstract void deleteProducts();

    // list_order 0 makes the table number the rows in the given order
    abstract void insertCategories(Category[] categories);

    abstract void insertSubcategories(Subcategory[] subcategories);

    abstract void insertProducts(Product[] products);

    /**
     * Replaces the catalog with products.json. Before writing, links the rows by the id lists of
     * the document: a subcategory gets the id and sort of the category that lists it, a product
     * gets the category that lists it, the subcategory that lists it and, when no category lists
     * it, its subcategory's category. Values already set are kept; the first match wins.
     */
    public void update(ProductResponse response) {
        // A missing list counts as empty: its table is still cleared and nothing is inserted, so a
        // response without products leaves the products table empty.
        Category[] categories = response.categories == null ? new Category[0] : response.categories;
        Subcategory[] subcategories = response.subcategories == null ? new Subcategory[0] : response.subcategories;
        Product[] products = response.products == null ? new Product[0] : response.products;

        // With duplicate ids only the first row is indexed, so only that row can be linked.
        Map<Integer, Subcategory> subcategory_by_id = new HashMap<>();
        for (Subcategory subcategory : subcategories) {
            if (!subcategory_by_id.containsKey(subcategory.id))
                subcategory_by_id.put(subcategory.id, subcategory);
        }

        Map<Integer, Product> product_by_id = new HashMap<>();
        for (Product product : products) {
            if (!product_by_id.containsKey(product.id))
                product_by_id.put(product.id, product);
        }

        // категории -> подкатегории и товары
        for (Category category : categories) {
            // A null id list links nothing, and null ids inside a list are skipped.
            if (category.subcategories_id != null) {
                for (Integer sid : category.subcategories_id) {
                    Subcategory subcategory = sid == null ? null : subcategory_by_id.get(sid);
                    // A subcategory listed by two categories keeps the first in document order,
                    // and category_sort always comes from that same category.
                    if (subcategory != null && subcategory.category_id == null) {
                        subcategory.category_id = category.id;
                        subcategory.category_sort = category.sort;
                    }
                }
            }
            if (category.product_id != null) {
                for (Integer pid : category.product_id) {
                    Product product = pid == null ? null : product_by_id.get(pid);
                    // A product listed by two categories keeps the first one that lists it.
                    if (product != null && product.category_id == null)
                        product.category_id = category.id;
                }
            }
        }

        // подкатегории -> товары
        for (Subcategory subcategory : subcategories) {
            if (subcategory.product_id == null) continue;
            for (Integer pid : subcategory.product_id) {
                Product product = pid == null ? null : product_by_id.get(pid);
                if (product == null) continue;
                // The first subcategory that lists the product becomes its subcategory.
                if (product.subcategory_id == null)
                    product.subcategory_id = subcategory.id;
                // This runs after the categories pass, so a direct category listing wins. The
                // fallback uses only the product's own subcategory and gives null when no category
                // lists that subcategory.
                if (product.category_id == null && product.subcategory_id == subcategory.id)
                    product.category_id = subcategory.category_id;
            }
        }

        // All links are set on the arrays before the first write, so rows go in already linked.
        deleteProducts();
        deleteSubcategories();
        deleteCategories();

        // Rows go in document order. A row with list_order 0 gets the next number, and one that
        // already has a number keeps it.
        insertCategories(categories);
        insertSubcategories(subcategories);
        insertProducts(products);
    }
}
