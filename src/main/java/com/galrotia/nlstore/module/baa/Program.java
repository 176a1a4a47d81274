package com.galrotia.nlstore.module.baa;

import java.io.Serializable;
import java.util.List;

/**
 * A BAA program as the server describes it: texts, a PDF link, its components, the catalog
 * products it consists of, daily rations per interval and two lists of recommendations.
 */
public class Program implements Serializable {
    /**
     * The slug ties a program to Answer.Child.program and is the value ProgramSelectPOSTRequest
     * sends.
     */
    public final String slug;
    public final String title;
    public final String description;
    /**
     * A link to the PDF, not its content.
     */
    public final String pdf;
    public final List<Component> components;
    /**
     * Ids of catalog products; the products themselves are not carried here.
     */
    public final List<Integer> product_ids;
    public final List<Ration> rations;
    public final List<NutritionReco> nutrition_recos;
    public final List<Reco> recos;

    /**
     * The lists are kept as given, not copied: the fields are final, but the lists' contents can
     * still change.
     */
    public Program(String slug, String title, String description, String pdf, List<Component> components, List<Integer> product_ids, List<Ration> rations, List<NutritionReco> nutrition_recos, List<Reco> recos) {
        this.slug = slug;
        this.title = title;
        this.description = description;
        this.pdf = pdf;
        this.components = components;
        this.product_ids = product_ids;
        this.rations = rations;
        this.nutrition_recos = nutrition_recos;
        this.recos = recos;
    }

    /**
     * One active component of the program, drawn as a card with its image, title and description.
     */
    public static class Component implements Serializable {
        public final String title;
        public final String description;
        public final String image;

        public Component(String title, String description, String image) {
            this.title = title;
            this.description = description;
            this.image = image;
        }
    }

    /**
     * The meals of one interval (the tab text); each meal list may be null or empty.
     */
    public static class Ration implements Serializable {
        /**
         * The interval text names the tab the meals are shown under.
         */
        public final String interval;
        public final List<Item> breakfast_items;
        public final List<Item> lunch_items;
        public final List<Item> dinner_items;

        public Ration(String interval, List<Item> breakfast_items, List<Item> lunch_items, List<Item> dinner_items) {
            this.interval = interval;
            this.breakfast_items = breakfast_items;
            this.lunch_items = lunch_items;
            this.dinner_items = dinner_items;
        }

        /**
         * A product line of a meal and the label shown under it.
         */
        public static class Item implements Serializable {
            /**
             * Both are plain strings; label is the text under the product line.
             */
            public final String product;
            public final String label;

            public Item(String product, String label) {
                this.product = product;
                this.label = label;
            }
        }
    }

    /**
     * Same shape as Reco, but kept in the separate nutrition_recos list.
     */
    public static class NutritionReco implements Serializable {
        public final String title;
        public final String description;

        public NutritionReco(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    public static class Reco implements Serializable {
        public final String title;
        public final String description;

        public Reco(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }
}
