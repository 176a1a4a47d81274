/*
 * Serializable value object for a banner shown at a named place, holding its links and images. All
 * fields are final and set only through the constructors, and the nested Place and Image are
 * Serializable too, so the whole object graph can be serialized as long as the runtime list type
 * is.
 */
package com.galrotia.nlstore.module.banners;

import java.io.Serializable;
import java.util.List;

public class NgBanner implements Serializable {

    /**
     * May be null; get_by_alias skips banners that have no place.
     */
    public final Place place;
    public final String url;
    public final String mobile_url;
    public final List<Image> images;

    public NgBanner(Place place, String url, String mobile_url, List<Image> images) {
        this.place = place;
        this.url = url;
        this.mobile_url = mobile_url;
        this.images = images;
    }

    /**
     * alias is the key that BannersVM.get_by_alias compares against.
     */
    public static class Place implements Serializable {
        public final String alias;
        public final String comment;
        public Place(String alias, String comment) {
            this.alias = alias;
            this.comment = comment;
        }
    }

    public static class Image implements Serializable {
        public final String alias;
        public final String image;
        public final boolean for_mobile;
        public Image(String alias, String image, boolean for_mobile) {
            this.alias = alias;
            this.image = image;
            this.for_mobile = for_mobile;
        }
    }
}
