package com.galrotia.nlstore.module.user.registration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Client card numbers that are free for registering a client. The list screen reads cards without
 * a null check, so the body must always carry the key (an empty array when there are none).
 */
public class CardsResponse implements Serializable {
    /**
     * Gson leaves this null, not empty, when the key is missing.
     */
    @SerializedName("cards")
    public final String[] cards;

    public CardsResponse(String[] cards) {
        this.cards = cards;
    }
}
