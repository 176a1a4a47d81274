package com.galrotia.nlstore.module.products;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The catalog document, products.json: {"categories":[Category], "subcategories":[Subcategory],
 * "products":[Product]}. Category.ProductID and Category.SubcategoriesID and Subcategory.ProductID
 * link the three; ProductFullDAO.update stores them.
 */
public class ProductResponse implements Serializable {

    /**
     * Keys are fixed by SerializedName, so the Java fields can be renamed without changing the
     * JSON.
     */
    @SerializedName("categories")
    public final Category[] categories;

    @SerializedName("subcategories")
    public final Subcategory[] subcategories;

    @SerializedName("products")
    public final Product[] products;

    /**
     * A key missing from products.json leaves its array null, so check each before iterating.
     */
    public ProductResponse(Category[] categories, Subcategory[] subcategories, Product[] products) {
        this.categories = categories;
        this.subcategories = subcategories;
        this.products = products;
    }
}
