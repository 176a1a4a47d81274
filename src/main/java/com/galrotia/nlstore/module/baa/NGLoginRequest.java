package com.galrotia.nlstore.module.baa;

import java.io.Serializable;

/**
 * Body of the NG token login. It carries no fields: the server identifies the user by the session
 * cookie sent with the request, so the body is an empty JSON object.
 */
public class NGLoginRequest implements Serializable {
    /**
     * No fields, so an instance always serializes to an empty object.
     */
    public NGLoginRequest() {
    }
}
