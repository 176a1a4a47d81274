/*
 * Merges products that share a Product.Group id into one list entry and answers questions about
 * the merged set. apply_groups scans a mixed list and buckets ProductEx items by group_id. It
 * builds a ProductGroup for each bucket, inserts it where the bucket's first item stood and
 * removes the members. The constructor takes image, type, name and id from the first member.
 * Price, PV, discount, formula, presence and label are worked out over every member.
 */
package com.galrotia.nlstore.module.products;

import android.content.Context;
import android.util.Log;

import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductGroup {

    private final static String LOG_TAG = "PRODUCT_GROUP_M";

    public final List<ProductEx> products = new ArrayList<>();

    public final String image;
    public final String type;
    public final String name;

    public final int group_id;

    /**
     * Throws ProductGroupInitException for a null or empty list, or when the first product has no
     * Group. Later members' groups are not checked. Every other method relies on products being
     * non-empty.
     */
    public ProductGroup(List<ProductEx> _product_list) throws ProductGroupInitException {

        if (_product_list == null || _product_list.isEmpty())
            throw new ProductGroupInitException("empty or null list");

        products.addAll(_product_list);

        ProductEx sample = products.get(0);

        final Product.Group sample_group = sample.product.group;

        if (sample_group == null) {
            throw new ProductGroupInitException("first item product group is null");
        }

        // The group image wins; otherwise the first product's raw preview path is kept, and
        // image(Context) then returns it unchanged.
        image = sample_group.image == null ? sample.product.preview_image_url : sample_group.image;
        type = sample_group.type;
        name = sample_group.name;
        group_id = sample_group.group_id;
    }

    /**
     * Starts from the first product and keeps the smallest price for the country; for example,
     * prices 10, 7, 12 give 7. Each getPrice result is unboxed, so a null price for that country
     * throws NullPointerException.
     */
    public float getMinPrice(Country country) {
        float sample_price = products.get(0).product.getPrice(country);

        for (ProductEx p : products) {
            float price = p.product.getPrice(country);

            if (price < sample_price) {
                sample_price = price;
            }
        }

        return sample_price;
    }

    /**
     * Same scan as getMinPrice over PV values, with the same requirement that none is null.
     */
    public float getMinPV(Country country) {
        float sample_pv = products.get(0).product.getPv(country);

        for (ProductEx p : products) {
            float pv = p.product.getPv(country);

            if (pv < sample_pv) {
                sample_pv = pv;
            }
        }

        return sample_pv;
    }

    /**
     * Returns the discount id only when every member has one and all are equal. For example, ids
     * A, A give A, while A, B or a missing discount on any member give null.
     */
    public String discount_id() {
        String discount_id = null;

        for (ProductEx p : products) {
            if (p.available == null || p.available.discount == null || p.available.discount.id == null) {
                return null;
            }

            if (discount_id == null) {
                discount_id = p.available.discount.id;
            } else {
                if (!discount_id.equals(p.available.discount.id)) {
                    return null;
                }
            }
        }

        return discount_id;
    }

    /**
     * Takes the highest percent among members that have one and skips the rest. For example, 5,
     * none, 15 gives 15; the result is null when no member has a percent.
     */
    public Integer discount_percent() {
        Integer discount_percent = null;

        for (ProductEx p : products) {
            if (p.available == null || p.available.discount == null || p.available.discount.percent == null) {
                continue;
            }

            if (discount_percent == null || p.available.discount.percent > discount_percent) {
                discount_percent = p.available.discount.percent;
            }
        }

        return discount_percent;
    }

    /**
     * True only when every member carries the enhanced formula flag.
     */
    public boolean enhanced_formula() {
        for (ProductEx p : products) {
            if (!p.product.enhanced_formula) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the stored image unchanged when it is set; otherwise resolves the first product's
     * preview url through the context.
     */
    public String image(Context _context) {
        return image == null ? products.get(0).product.getValidPreviewImageUrl(_context) : image;
    }

    /**
     * Uses the members' common title when they all agree. Any disagreement falls back to the title
     * for a null country, which is the none title. A null country returns the none title directly.
     */
    public int getLabelTitleRes(Country country) {
        if (country == null)
            return R.string.label_title_none;

        int sample_res = products.get(0).product.getLabelTitleRes(country);

        for (ProductEx p : products) {
            if (sample_res != p.product.getLabelTitleRes(country)) {
                sample_res = p.product.getLabelTitleRes(null);
                break;
            }
        }

        return sample_res;
    }

    /**
     * Same agreement rule as getLabelTitleRes, applied to the colour; a mismatch yields
     * transparent.
     */
    public int getLabelColorRes(Country country) {
        if (country == null)
            return R.color.transparent;

        int sample_res = products.get(0).product.getLabelColorRes(country);

        for (ProductEx p : products) {
            if (sample_res != p.product.getLabelColorRes(country)) {
                sample_res = p.product.getLabelColorRes(null);
                break;
            }
        }

        return sample_res;
    }

    /**
     * True only when every member is present in the country. A null country throws from
     * Product.getPresent.
     */
    public boolean present(Country country) {
        for (ProductEx product : products) {
            if (!product.product.getPresent(country))
                return false;
        }

        return true;
    }

    /**
     * Uses the group name unless it is null or empty, in which case the first product's title is
     * used.
     */
    public String title() {
        return name == null || name.isEmpty() ? products.get(0).product.title : name;
    }

    /**
     * The list must be mutable and is changed in place. Items that are not ProductEx, and products
     * without a Group, stay where they are. A group with only one member still becomes a
     * ProductGroup.
     */
    public static void apply_groups(List<Object> _source_list) {

        Map<Integer, ArrayList<ProductEx>> groupings = new HashMap<>();

        for (Object obj : _source_list) {
            if (obj instanceof ProductEx) {

                ProductEx product = (ProductEx) obj;

                Product.Group group = product.product.group;

                if (group == null) continue;

                if (!groupings.containsKey(group.group_id)) {
                    groupings.put(group.group_id, new ArrayList<ProductEx>());
                }

                groupings.get(group.group_id).add(product);
            }
        }

        // HashMap order is unspecified, so groups are handled in no fixed order, but each
        // insertion looks up its first member's current index. Inserting before removeAll keeps
        // that index valid; removeAll then drops every element equal to a member.
        for (Map.Entry<Integer, ArrayList<ProductEx>> entry : groupings.entrySet()) {
            try {
                ArrayList<ProductEx> product_list = entry.getValue();

                ProductGroup product_group = new ProductGroup(product_list);

                _source_list.add(_source_list.indexOf(product_list.get(0)), product_group);
                _source_list.removeAll(product_list);
            } catch (ProductGroupInitException e) {
                Log.d(LOG_TAG, "apply_groups exception: " + e.getMessage());
            }
        }
    }

    /**
     * Checked exception raised only by the constructor when it has no usable sample group.
     */
    public static class ProductGroupInitException extends Exception {

        ProductGroupInitException() {
            super();
        }

        ProductGroupInitException(String message) {
            super(message);
        }
    }
}
