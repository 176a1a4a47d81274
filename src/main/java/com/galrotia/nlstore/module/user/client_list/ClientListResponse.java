package com.galrotia.nlstore.module.user.client_list;

import java.io.Serializable;

/**
 * The manager's clients and the client cards not used yet; either array may be null.
 */
public class ClientListResponse implements Serializable {
    /**
     * Both arrays are kept as received, so each must be checked for null before it is read.
     */
    public final Client[] clients;
    public final Card[] cards;

    public ClientListResponse(Client[] clients, Card[] cards) {
        this.clients = clients;
        this.cards = cards;
    }

    /**
     * A card with no client yet; its id is the card number a new client is registered on.
     */
    public static class Card implements Serializable {
        public final String id;

        public Card(String id) {
            this.id = id;
        }
    }
}
