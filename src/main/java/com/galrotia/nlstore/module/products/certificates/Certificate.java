/*
 * Serializable value holding a certificate's id, title, the field named big, and nested category
 * and group descriptions. Every field is final and set only by a constructor, so fields cannot be
 * reassigned after creation.
 */
package com.galrotia.nlstore.module.products.certificates;

import java.io.Serializable;

public class Certificate implements Serializable {
    public final int id;
    public final Category category;
    public final String title;
    public final Group group;
    public final String big;

    public Certificate(int id, Category category, String title, Group group, String big) {
        this.id = id;
        this.category = category;
        this.title = title;
        this.group = group;
        this.big = big;
    }

    /**
     * Category description with an image, a tag and two name strings; it is Serializable so it
     * serializes together with its Certificate.
     */
    public static class Category implements Serializable {
        public final String image;
        public final String tag;
        public final String name2;
        public final String name;

        public Category(String image, String tag, String name2, String name) {
            this.image = image;
            this.tag = tag;
            this.name2 = name2;
            this.name = name;
        }
    }

    /**
     * Group identified by id and title; it is Serializable for the same reason as Category.
     */
    public static class Group  implements Serializable{
        public final int id;
        public final String title;

        public Group(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }
}
