package com.galrotia.nlstore.module.history.feedback;

import java.io.Serializable;
import java.util.List;

/**
 * Extra part of a feedback answer: the reasons the user may tick for a low rating.
 */
public class FeedbackExtra implements Serializable {
    public final List<ReasonChoice> reason_choices;

    /**
     * The list is kept by reference, not copied, so later changes to it show here.
     */
    public FeedbackExtra(List<ReasonChoice> reason_choices) {
        this.reason_choices = reason_choices;
    }

    /**
     * One reason the user can tick. Its id has the int type of the reasons lists in the review
     * requests.
     */
    public static class ReasonChoice implements Serializable {
        public final int id;
        public final String name;

        public ReasonChoice(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
