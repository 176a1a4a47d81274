/*
 * One subcategory of the catalog: the id, title and product ids come from the JSON, while the
 * category link and sort fields stay mutable so they can be filled in after parsing.
 */
package com.galrotia.nlstore.module.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

// подкатегории
public class Subcategory implements Serializable {

    @SerializedName("id")
    public final int id;

    @SerializedName("Title")
    public final String title;

    /**
     * Ids of the products in this subcategory, which link it to the products of the same catalog
     * document.
     */
    @SerializedName("ProductID")
    public final ArrayList<Integer> product_id;

    /** категория (из Category.subcategories_id), заполняет ProductFullDAO.update */

    @Expose
    public Integer category_id;

    /** Category.sort этой категории */

    @Expose
    public Integer category_sort;

    /** требуется для сортировки */

    @Expose
    public int list_order;

    /** ctor */

    public Subcategory(int id, String title, ArrayList<Integer> product_id) {
        this.id = id;
        this.title = title;
        this.product_id = product_id;
    }
}
