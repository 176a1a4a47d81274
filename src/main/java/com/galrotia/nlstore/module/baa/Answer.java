package com.galrotia.nlstore.module.baa;

import java.io.Serializable;
import java.util.List;

/**
 * A first-level answer of the BAA quiz; choosing it shows its children, and a child names the
 * program to select.
 */
public class Answer implements Serializable {
    public final String text;
    /**
     * Each child names one program by slug; the answer itself names none.
     */
    public final List<Child> children;

    /**
     * Both values are kept as given; children may hold any number of entries.
     */
    public Answer(String text, List<Child> children) {
        this.text = text;
        this.children = children;
    }

    public static class Child implements Serializable {
        public final String text;
        /**
         * Slug of the program this answer leads to.
         */
        public final String program;

        public Child(String text, String program) {
            this.text = text;
            this.program = program;
        }
    }
}
