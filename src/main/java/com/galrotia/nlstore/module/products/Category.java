/*
 * Holds a catalog category parsed by Gson from the names given in @SerializedName, plus an
 * unserialized list_order. create() builds synthetic categories that carry only a product id list,
 * which CatalogVM uses for sale, new and label collections. Categories order by sort alone.
 */
package com.galrotia.nlstore.module.products;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

// категории
public class Category implements Serializable, Comparable<Category> {

    @SerializedName("id")
    public final int id;

    /**
     * Drives compareTo and is the first sort key CatalogNormalizer uses for categories.
     */
    @SerializedName("Sort")
    public final int sort;

    @SerializedName("Title_Rus")
    public final String title_rus;

    @SerializedName("Title_Eng")
    public final String title_eng;

    @SerializedName("SubcategoriesID")
    public final ArrayList<Integer> subcategories_id;

    @SerializedName("description")
    public final String description;

    @SerializedName("ImageUrl_Rus")
    public final String img_url_rus;

    /**
     * For synthetic categories this list is the only filled field.
     */
    @SerializedName("ProductID")
    public final ArrayList<Integer> product_id;

    /** требуется для сортировки */

    @Expose
    public int list_order;

    /** ctor */

    public Category(int id, int sort, String title_rus, String title_eng,
                    ArrayList<Integer> subcategories_id, String description,
                    String img_url_rus, ArrayList<Integer> product_id) {

        this.id = id;
        this.sort = sort;
        this.title_rus = title_rus;
        this.title_eng = title_eng;
        this.subcategories_id = subcategories_id;
        this.description = description;
        this.img_url_rus = img_url_rus;
        this.product_id = product_id;
    }

    /** категория по списку продуктов */

    public static Category create(ArrayList<Integer> product_id) {

        // Builds a synthetic category with id -1, sort 0 and every text and subcategory field
        // null; a null list becomes an empty one, so product_id is never null here.
        return new Category(-1, 0,
                null, null,
                null, null, null,
                (product_id == null) ?
                        new ArrayList<>() :
                        product_id );
    }

    /** описание без концевых пробелов и переводов строк */

    public String getFormatedDescription() {
        // Returns null when there is no description, otherwise the text with trailing spaces and
        // newlines removed by StringUtils.
        String f_desc = null;
        if (description != null) {
            f_desc = StringUtils.clearEndSpacesNewlines(description);
        }
        return f_desc;
    }

    /** Comparable<Category> */

    @Override
    public int compareTo(Category category) {
        // Categories with equal sort compare as equal whatever their id, so a stable sort keeps
        // their original order.
        return Integer.compare(sort, category.sort);
    }
}
