/*
 * Holds a starter-offers reply as a tree of immutable objects. The top level carries the list of
 * offers and the can_buy_starter_pack flag. Each Offer carries its texts, price, pv and a
 * two-level list of PositionVariant items, and each PositionVariant carries names, flags, price,
 * pv and image links. None of these types has logic: each constructor stores its arguments, lists
 * included, without copying or checking them, so nulls and later changes to a caller's list show
 * through.
 */
package com.galrotia.nlstore.module.starter_offers;

import java.io.Serializable;
import java.util.List;

public class StartOffersResponse implements Serializable {
    /**
     * One item entry inside an offer's positions. It implements Serializable, so Java
     * serialization of an instance also needs the List objects handed in to be serializable.
     */
    public static class PositionVariant implements Serializable {
        public final String image;
        public final boolean is_new;
        public final boolean enhanced_formula;
        public final String full_name;
        public final boolean allowed;
        public final List<String> images;
        public final boolean payment_present_allowed;
        public final int id;
        public final List<String> images_thumb_300;
        public final boolean on_transfer;
        public final boolean not_for_sale_online;
        public final boolean available;
        public final String short_name;
        public final float price;
        public final String main_image_thumb_80;
        public final String present_name;
        public final String comment_name;
        public final boolean suncity;
        public final float pv;
        public final String main_image_thumb_300;
        public final String url;
        public final List<String> images_thumb_80;
        public final String main_image;

        /**
         * Arguments map to fields only by position, and many neighbours share a type (several
         * booleans, several Strings, price and pv both float). Swapping two of them still
         * compiles, so keep call sites in the exact parameter order.
         */
        public PositionVariant(String image, boolean is_new, boolean enhanced_formula, String full_name, boolean allowed,
                               List<String> images, boolean payment_present_allowed, int id,
                               List<String> images_thumb_300, boolean on_transfer, boolean not_for_sale_online,
                               boolean available, String short_name, float price, String main_image_thumb_80,
                               String present_name, String comment_name, boolean suncity, float pv,
                               String main_image_thumb_300, String url, List<String> images_thumb_80,
                               String main_image) {
            this.image = image;
            this.is_new = is_new;
            this.enhanced_formula = enhanced_formula;
            this.full_name = full_name;
            this.allowed = allowed;
            this.images = images;
            this.payment_present_allowed = payment_present_allowed;
            this.id = id;
            this.images_thumb_300 = images_thumb_300;
            this.on_transfer = on_transfer;
            this.not_for_sale_online = not_for_sale_online;
            this.available = available;
            this.short_name = short_name;
            this.price = price;
            this.main_image_thumb_80 = main_image_thumb_80;
            this.present_name = present_name;
            this.comment_name = comment_name;
            this.suncity = suncity;
            this.pv = pv;
            this.main_image_thumb_300 = main_image_thumb_300;
            this.url = url;
            this.images_thumb_80 = images_thumb_80;
            this.main_image = main_image;
        }
    }

    public static class Offer implements Serializable {
        public final float pv;
        public final String prepare;
        public final String consist;
        public final String title;
        /**
         * The outer list holds groups and each inner list holds that group's PositionVariant
         * objects. Neither level is checked, so either may be empty or null.
         */
        public final List<List<PositionVariant>> positions;
        public final float price;
        /**
         * This flag has the opposite sense: true marks the offer as unavailable, whereas
         * PositionVariant.available is true when the item is available.
         */
        public final boolean not_available;
        public final String key;
        public final String benefits;
        public final String description;

        /**
         * As with PositionVariant, assignment is purely positional, and pv comes first while price
         * is fifth, both float.
         */
        public Offer(float pv, String prepare, String consist, String title, List<List<PositionVariant>> positions,
                     float price, boolean not_available, String key, String benefits, String description) {
            this.pv = pv;
            this.prepare = prepare;
            this.consist = consist;
            this.title = title;
            this.positions = positions;
            this.price = price;
            this.not_available = not_available;
            this.key = key;
            this.benefits = benefits;
            this.description = description;
        }
    }

    public final List<Offer> offers;
    public final boolean can_buy_starter_pack;

    public StartOffersResponse(List<Offer> offers, boolean can_buy_starter_pack) {
        this.offers = offers;
        this.can_buy_starter_pack = can_buy_starter_pack;
    }
}
