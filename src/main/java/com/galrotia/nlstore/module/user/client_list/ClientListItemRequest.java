package com.galrotia.nlstore.module.user.client_list;

import java.io.Serializable;

/**
 * PATCH body for one client: only the manager's comment, under the same name Client reads it.
 */
public class ClientListItemRequest implements Serializable {
    /**
     * Gson writes this field under its own name, "comments", whatever the constructor parameter is
     * called.
     */
    public final String comments;

    public ClientListItemRequest(String comment) {
        this.comments = comment;
    }
}
