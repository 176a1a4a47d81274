/*
 * Holds one catalogue product as read from JSON, with a separate price, PV, delta and set of flags
 * for each market, and picks the right set for a given Country. getPresent, getPrice, getPv and
 * getDelta fall back to the ru values for AB and for any constant without its own case. isSale,
 * isIn, isNFSO and isNew return false for a null country and for unlisted constants. The label
 * methods combine isNew, isSale and the LIMITED label into matching string and colour resources.
 * The nested Group links products that ProductGroup later merges into one list entry.
 */
package com.galrotia.nlstore.module.products;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.network.NLUrls;

import java.io.Serializable;
import java.util.ArrayList;

public class Product implements Serializable {

    public final int rating;

    public final int id;
    public final boolean availablility;
    @SerializedName("NotForSaleOnline")
    @Deprecated public final boolean not_for_sale_online;
    @SerializedName("Price")
    public final float price;
    @SerializedName("PV")
    public final float pv;
    @SerializedName("Title")
    public final String title;
    @SerializedName("Preparing")
    public final String preparing;
    @SerializedName("PreviewImageURL")
    public final String preview_image_url;
    @SerializedName("Icon_urls")
    public final ArrayList<String> icon_urls;
    @SerializedName("Description3")
    public final String description3;
    @SerializedName("Benefits")
    public final String benefits;
    @SerializedName("Consist")
    public final String consist;
    @SerializedName("Url")
    public final String url;
    @SerializedName("DescriptionColorText")
    public final String description_color_text;
    @SerializedName("BigImageURL")
    public final String big_image_url;
    /**
     * Boxed, so a market absent from the JSON stays null. getPrice returns it as is, and callers
     * that unbox it, such as ProductGroup.getMinPrice, need it to be non-null.
     */
    @SerializedName("Price_ru")
    public final Float price_ru;

    @SerializedName("Icons")
    public final ArrayList<Integer> icons;
    @SerializedName("CommentID")
    public final ArrayList<Integer> comment_id;
    @SerializedName("Icons2")
    public final ArrayList<Icon2>icons2;

    /**
     * Of all the constants, only LIMITED is consulted by getLabelColorRes and getLabelTitleRes;
     * new and sale status come from the per-market flags instead.
     */
    public final Label label;

    @SerializedName("Price_kz")
    public final Float price_kz;
    @SerializedName("PV_ru")
    public final Float pv_ru;
    @SerializedName("PV_kz")
    public final Float pv_kz;

    public final Float delta_ru;
    public final Float delta_kz;

    public final boolean present_ru;
    public final boolean present_kz;
    @SerializedName("Sale_ru")
    public final boolean sale_ru;
    @SerializedName("Sale_kz")
    public final boolean sale_kz;
    @SerializedName("In_ru")
    public final boolean in_ru;
    @SerializedName("In_kz")
    public final boolean in_kz;
    @SerializedName("NFSO_ru")
    public final boolean nfso_ru;
    @SerializedName("NFSO_kz")
    public final boolean nfso_kz;
    @SerializedName("Is_new_ru")
    public final boolean is_new_ru;
    @SerializedName("Is_new_kz")
    public final boolean is_new_kz;

    @SerializedName("Price_ua")
    public final Float price_ua;
    @SerializedName("PV_ua")
    public final Float pv_ua;
    public final Float delta_ua;
    public final boolean present_ua;
    @SerializedName("Sale_ua")
    public final boolean sale_ua;
    @SerializedName("In_ua")
    public final boolean in_ua;
    @SerializedName("NFSO_ua")
    public final boolean nfso_ua;
    @SerializedName("Is_new_ua")
    public final boolean is_new_ua;

    @SerializedName("Price_by")
    public final Float price_by;
    @SerializedName("PV_by")
    public final Float pv_by;
    public final Float delta_by;
    public final boolean present_by;
    @SerializedName("Sale_by")
    public final boolean sale_by;
    @SerializedName("In_by")
    public final boolean in_by;
    @SerializedName("NFSO_by")
    public final boolean nfso_by;
    @SerializedName("Is_new_by")
    public final boolean is_new_by;

    @SerializedName("Price_kg")
    public final Float price_kg;
    @SerializedName("PV_kg")
    public final Float pv_kg;
    public final Float delta_kg;
    public final boolean present_kg;
    @SerializedName("Sale_kg")
    public final boolean sale_kg;
    @SerializedName("In_kg")
    public final boolean in_kg;
    @SerializedName("NFSO_kg")
    public final boolean nfso_kg;
    @SerializedName("Is_new_kg")
    public final boolean is_new_kg;

    @SerializedName("Price_uz")
    public final Float price_uz;
    @SerializedName("PV_uz")
    public final Float pv_uz;
    public final Float delta_uz;
    public final boolean present_uz;
    @SerializedName("Sale_uz")
    public final boolean sale_uz;
    @SerializedName("In_uz")
    public final boolean in_uz;
    @SerializedName("NFSO_uz")
    public final boolean nfso_uz;
    @SerializedName("Is_new_uz")
    public final boolean is_new_uz;

    @SerializedName("Price_ge")
    public final Float price_ge;
    @SerializedName("PV_ge")
    public final Float pv_ge;
    public final Float delta_ge;
    public final boolean present_ge;
    @SerializedName("Sale_ge")
    public final boolean sale_ge;
    @SerializedName("In_ge")
    public final boolean in_ge;
    @SerializedName("NFSO_ge")
    public final boolean nfso_ge;
    @SerializedName("Is_new_ge")
    public final boolean is_new_ge;

    @SerializedName("Price_md")
    public final Float price_md;
    @SerializedName("PV_md")
    public final Float pv_md;
    public final Float delta_md;
    public final boolean present_md;
    @SerializedName("Sale_md")
    public final boolean sale_md;
    @SerializedName("In_md")
    public final boolean in_md;
    @SerializedName("NFSO_md")
    public final boolean nfso_md;
    @SerializedName("Is_new_md")
    public final boolean is_new_md;

    /**
     * AB is the only market with its own new flag. Every other getter gives AB the ru values, so
     * isNew is the one place where AB and RU can differ.
     */
    @SerializedName("Is_new_ab")
    public final boolean is_new_ab;

    @SerializedName("EnhancedFormula")
    public final boolean enhanced_formula;

    /**
     * May be null. ProductGroup.apply_groups leaves such products ungrouped and merges products
     * that share Group.group_id.
     */
    @SerializedName("Group")
    public final Group group;

    /**
     * Returns true only when category_id is 100 and subcategory_id is null or anything but 103.
     * For example, 100/101 gives true, 100/103 gives false, and a null or different category gives
     * false.
     */
    @Deprecated
    public boolean isDecorativeCosmetics() {
        if (category_id == null)
            return false;

        if (category_id == 100)
            return subcategory_id == null || subcategory_id != 103;

        return false;
    }

    /**
     * Label: 0 - нет, 1 - новинка, 2 - распродажа, 3 - акция, 4 - только в наборе
     */
    @Deprecated
    public enum Label {
        @SerializedName("0") NONE(0),
        @Deprecated @SerializedName("1") NEW(1),
        @Deprecated @SerializedName("2") SALES(2),
        @Deprecated @SerializedName("3") ACTION(3),
        @SerializedName("4") LIMITED(4);

        @Deprecated
        private final int title_res;
        @Deprecated
        private final int color_res;

        public final int value;

        /**
         * Maps each value to a title string and a colour resource. SALES and ACTION share the
         * action colour, LIMITED gets its own pair, and NONE shares the default branch with any
         * other number, giving the none title and transparent colour.
         */
        Label(int iValue) {
            value = iValue;
            int ttl_r;
            int clr_r;

            switch (iValue) {
                case 1: {
                    ttl_r = R.string.label_title_new;
                    clr_r = R.color.novelty_label;
                    break;
                }
                case 2: {
                    ttl_r = R.string.label_title_sales;
                    clr_r = R.color.action_label;
                    break;
                }
                case 3: {
                    ttl_r = R.string.label_title_actions;
                    clr_r = R.color.action_label;
                    break;
                }
                case 4: {
                    ttl_r = R.string.label_title_limited;
                    clr_r = R.color.limited_label;
                    break;
                }
                case 0:
                default: {
                    ttl_r = R.string.label_title_none;
                    clr_r = R.color.transparent;
                    break;
                }
            }

            title_res = ttl_r;
            color_res = clr_r;
        }
    }


    /**
     * Unlike the final fields, these are not set by the constructor and may be assigned
     * afterwards. A null category_id makes isDecorativeCosmetics return false.
     */
    @Expose public Integer category_id;
    @Expose public Integer subcategory_id;
    @Expose public int list_order;

    /**
     * Copies each argument into the field of the same name. Parameters follow the market order ru,
     * kz, ua, by, kg, uz, ge, md, which differs from the field order, so positional calls must
     * follow this list. category_id, subcategory_id and list_order keep their defaults.
     */
    public Product(int rating, ArrayList<Integer> icons, ArrayList<Integer> comment_id, int id, float pv, boolean availablility, boolean not_for_sale_online, float price, String title, Label label, ArrayList<Icon2> icons2, String preparing, String preview_image_url, ArrayList<String> icon_urls, String description3, String benefits, String consist, String url, String description_color_text, String big_image_url, Float price_ru, Float pv_ru, Float delta_ru, boolean present_ru, boolean sale_ru, boolean in_ru, boolean nfso_ru, boolean is_new_ru, Float price_kz, Float pv_kz, Float delta_kz, boolean present_kz, boolean sale_kz, boolean in_kz, boolean nfso_kz, boolean is_new_kz, Float price_ua, Float pv_ua, Float delta_ua, boolean present_ua, boolean sale_ua, boolean in_ua, boolean nfso_ua, boolean is_new_ua, Float price_by, Float pv_by, Float delta_by, boolean present_by, boolean sale_by, boolean in_by, boolean nfso_by, boolean is_new_by, Float price_kg, Float pv_kg, Float delta_kg, boolean present_kg, boolean sale_kg, boolean in_kg, boolean nfso_kg, boolean is_new_kg, Float price_uz, Float pv_uz, Float delta_uz, boolean present_uz, boolean sale_uz, boolean in_uz, boolean nfso_uz, boolean is_new_uz, Float price_ge, Float pv_ge, Float delta_ge, boolean present_ge, boolean sale_ge, boolean in_ge, boolean nfso_ge, boolean is_new_ge, Float price_md, Float pv_md, Float delta_md, boolean present_md, boolean sale_md, boolean in_md, boolean nfso_md, boolean is_new_md, boolean _is_new_ab, boolean _enhanced_formula, Group _group) {
        this.rating = rating;
        this.icons = icons;
        this.comment_id = comment_id;
        this.id = id;
        this.pv = pv;
        this.availablility = availablility;
        this.not_for_sale_online = not_for_sale_online;
        this.price = price;
        this.title = title;
        this.label = label;
        this.icons2 = icons2;
        this.preparing = preparing;
        this.preview_image_url = preview_image_url;
        this.icon_urls = icon_urls;
        this.description3 = description3;
        this.benefits = benefits;
        this.consist = consist;
        this.url = url;
        this.description_color_text = description_color_text;
        this.big_image_url = big_image_url;
        this.price_ru = price_ru;
        this.pv_ru = pv_ru;
        this.delta_ru = delta_ru;
        this.present_ru = present_ru;
        this.sale_ru = sale_ru;
        this.in_ru = in_ru;
        this.nfso_ru = nfso_ru;
        this.is_new_ru = is_new_ru;
        this.price_kz = price_kz;
        this.pv_kz = pv_kz;
        this.delta_kz = delta_kz;
        this.present_kz = present_kz;
        this.sale_kz = sale_kz;
        this.in_kz = in_kz;
        this.nfso_kz = nfso_kz;
        this.is_new_kz = is_new_kz;
        this.price_ua = price_ua;
        this.pv_ua = pv_ua;
        this.delta_ua = delta_ua;
        this.present_ua = present_ua;
        this.sale_ua = sale_ua;
        this.in_ua = in_ua;
        this.nfso_ua = nfso_ua;
        this.is_new_ua = is_new_ua;
        this.price_by = price_by;
        this.pv_by = pv_by;
        this.delta_by = delta_by;
        this.present_by = present_by;
        this.sale_by = sale_by;
        this.in_by = in_by;
        this.nfso_by = nfso_by;
        this.is_new_by = is_new_by;
        this.price_kg = price_kg;
        this.pv_kg = pv_kg;
        this.delta_kg = delta_kg;
        this.present_kg = present_kg;
        this.sale_kg = sale_kg;
        this.in_kg = in_kg;
        this.nfso_kg = nfso_kg;
        this.is_new_kg = is_new_kg;
        this.price_uz = price_uz;
        this.pv_uz = pv_uz;
        this.delta_uz = delta_uz;
        this.present_uz = present_uz;
        this.sale_uz = sale_uz;
        this.in_uz = in_uz;
        this.nfso_uz = nfso_uz;
        this.is_new_uz = is_new_uz;
        this.price_ge = price_ge;
        this.pv_ge = pv_ge;
        this.delta_ge = delta_ge;
        this.present_ge = present_ge;
        this.sale_ge = sale_ge;
        this.in_ge = in_ge;
        this.nfso_ge = nfso_ge;
        this.is_new_ge = is_new_ge;
        this.price_md = price_md;
        this.pv_md = pv_md;
        this.delta_md = delta_md;
        this.present_md = present_md;
        this.sale_md = sale_md;
        this.in_md = in_md;
        this.nfso_md = nfso_md;
        this.is_new_md = is_new_md;
        this.is_new_ab = _is_new_ab;
        this.enhanced_formula = _enhanced_formula;
        this.group = _group;
    }

    /**
     * Passes the raw preview path through NLUrls.getValidUrl with the given context.
     * ProductGroup.image uses this when the group has no stored image.
     */
    public String getValidPreviewImageUrl(Context context) {
        return NLUrls.getValidUrl(context, preview_image_url);
    }

    /**
     * Resolves big_image_url the same way and logs the resolved value under the PRODUCT_MODEL tag
     * before returning it.
     */
    public String getValidBigImageUrl(Context context) {
        Log.d("PRODUCT_MODEL", "big_image_url = " + NLUrls.getValidUrl(context, big_image_url));

        return NLUrls.getValidUrl(context, big_image_url);
    }

    /**
     * Picks a colour by priority: a null country gives transparent, then new in that market, then
     * sale, then the LIMITED label. For example, a product that is both new and on sale gets the
     * novelty colour.
     */
    public int getLabelColorRes(Country country)
    {
        if (country == null)
            return R.color.transparent;

        if (isNew(country))
            return R.color.novelty_label;

        if (isSale(country))
            return R.color.action_label;

        if (label == Label.LIMITED)
            return R.color.limited_label;

        return R.color.transparent;
    }

    /**
     * Follows the same priority as getLabelColorRes, so title and colour stay paired; a sale shows
     * label_title_actions. ProductGroup passes null here to get the none title when its members
     * disagree.
     */
    public int getLabelTitleRes(Country country) {
        if (country == null)
            return R.string.label_title_none;

        if (isNew(country))
            return R.string.label_title_new;

        if (isSale(country))
            return R.string.label_title_actions;

        if (label == Label.LIMITED)
            return R.string.label_title_limited;

        return R.string.label_title_none;
    }

    /**
     * The country must not be null, because switching on a null enum throws NullPointerException.
     * RU and WW read ru; KZ, WW_KZ and RU_FROM_KZ read kz; AB and any constant without its own
     * case fall back to ru.
     */
    public boolean getPresent(Country country) {
        switch (country) {
            case RU:
            case WW:
            return present_ru;
            case KZ:
            case WW_KZ:
            case RU_FROM_KZ:
            return present_kz;
            case BY:
            return present_by;
            case UA:
            return present_ua;
            case KG:
            return present_kg;
            case UZ:
            return present_uz;
            case GE:
            return present_ge;
            case MD:
            return present_md;
            case AB:
            default:
            return present_ru;
        }
    }

    /**
     * Uses the same market mapping as getPresent. The result is null when that market's price was
     * not provided.
     */
    public Float getPrice(Country country) {
        switch (country) {
            case RU:
            case WW:
            return price_ru;
            case KZ:
            case WW_KZ:
            case RU_FROM_KZ:
            return price_kz;
            case BY:
            return price_by;
            case UA:
            return price_ua;
            case KG:
            return price_kg;
            case UZ:
            return price_uz;
            case GE:
            return price_ge;
            case MD:
            return price_md;
            case AB:
            default:
            return price_ru;
        }
    }

    /**
     * Same mapping and null behaviour as getPrice, applied to PV.
     */
    public Float getPv(Country country) {
        switch (country) {
            case RU:
            case WW:
            return pv_ru;
            case KZ:
            case WW_KZ:
            case RU_FROM_KZ:
            return pv_kz;
            case BY:
            return pv_by;
            case UA:
            return pv_ua;
            case KG:
            return pv_kg;
            case UZ:
            return pv_uz;
            case GE:
            return pv_ge;
            case MD:
            return pv_md;
            case AB:
            default:
            return pv_ru;
        }
    }

    /**
     * Same mapping for the delta values. There is no null check, so a null country throws.
     */
    public Float getDelta(Country country) {
        switch (country) {
            case RU:
            case WW:
            return delta_ru;
            case KZ:
            case WW_KZ:
            case RU_FROM_KZ:
            return delta_kz;
            case BY:
            return delta_by;
            case UA:
            return delta_ua;
            case KG:
            return delta_kg;
            case UZ:
            return delta_uz;
            case GE:
            return delta_ge;
            case MD:
            return delta_md;
            case AB:
            default:
            return delta_ru;
        }
    }

    /**
     * Unlike getPrice, a null country returns false, and any constant without a case returns false
     * instead of the ru value. AB is listed explicitly and reads sale_ru.
     */
    public boolean isSale(Country country) {
        if (country == null)
            return false;

        switch (country) {
            case RU:
            case AB:
            case WW:
            return sale_ru;
            case KZ:
            case WW_KZ:
            case RU_FROM_KZ:
            return sale_kz;
            case BY:
            return sale_by;
            case UA:
            return sale_ua;
            case KG:
            return sale_kg;
            case UZ:
            return sale_uz;
            case GE:
            return sale_ge;
            case MD:
            return sale_md;
            default:
            return false;
        }
    }

    /**
     * Same mapping and null handling as isSale, applied to the in_* flags.
     */
    public boolean isIn(Country country) {
        if (country == null)
            return false;

        switch (country) {
            case RU:
            case AB:
            case WW:
            return in_ru;
            case KZ:
            case WW_KZ:
            case RU_FROM_KZ:
            return in_kz;
            case BY:
            return in_by;
            case UA:
            return in_ua;
            case KG:
            return in_kg;
            case UZ:
            return in_uz;
            case GE:
            return in_ge;
            case MD:
            return in_md;
            default:
            return false;
        }
    }

    /**
     * Null-safe like isSale, but it switches on the constant's position in Country's declaration,
     * so reordering or inserting Country constants changes which flag is read. Positions 0 and 7
     * both read nfso_ru, and any position above 8 gives false.
     */
    public boolean isNFSO(Country country) {
        if (country == null)
            return false;

        // selects by the country's declaration order
        int ordinal = country.ordinal();
        switch (ordinal) {
            case 1:
            return nfso_kz;
            case 2:
            return nfso_by;
            case 3:
            return nfso_ua;
            case 4:
            return nfso_kg;
            case 5:
            return nfso_uz;
            case 6:
            return nfso_ge;
            case 8:
            return nfso_md;
            case 0:
            case 7:
            return nfso_ru;
            default:
            return false;
        }
    }

    /**
     * AB reads its own is_new_ab. RU_FROM_KZ has no case here, so it returns false even though the
     * price and sale getters treat it as kz.
     */
    public boolean isNew(Country country)
    {
        if (country == null)
            return false;

        switch (country) {
            case RU:
            case WW:
            return is_new_ru;
            case KZ:
            case WW_KZ:
            return is_new_kz;
            case BY:
            return is_new_by;
            case UA:
            return is_new_ua;
            case KG:
            return is_new_kg;
            case UZ:
            return is_new_uz;
            case GE:
            return is_new_ge;
            case MD:
            return is_new_md;
            case AB:
            return is_new_ab;
            default:
            return false;
        }
    }

    /**
     * One icon entry: an image url and the caption read from the JSON key text. Its constructor is
     * private.
     */
    public static class Icon2 implements Serializable{

        public final String url;

        @SerializedName("text")
        public final String i_text;

        private Icon2(String _url, String _i_text) {
            this.url = _url;
            this.i_text = _i_text;
        }
    }

    /**
     * Grouping data shared by several products. ProductGroup copies image, type, name and group_id
     * from its first member's Group.
     */
    public static class Group implements Serializable{
        @SerializedName("ValueTitle")
        public final String value_title;

        @SerializedName("Image")
        public final String image;

        @SerializedName("Type")
        public final String type;

        @SerializedName("Name")
        public final String name;

        @SerializedName("Value")
        public final String value;

        /**
         * The key ProductGroup.apply_groups uses to collect members; products with equal ids are
         * merged whatever their other Group fields say.
         */
        @SerializedName("Id")
        public final int group_id;

        public Group(String _value_title, String _image, String _type, String _name, String _value, int _group_id) {
            value_title = _value_title;
            image = _image;
            type = _type;
            name = _name;
            value = _value;
            group_id = _group_id;
        }
    }
}
