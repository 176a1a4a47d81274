package com.galrotia.nlstore.module.baa;

import java.io.Serializable;

/**
 * Answer of the NG token login: the token for the Authorization header and the customer it was
 * issued for. Either may be null in a broken answer.
 */
public class NgLoginResponse implements Serializable {
    /**
     * Check token, and token.token, for null before building the Authorization header.
     */
    public final Token token;
    public final Customer customer;

    public NgLoginResponse(Token token, Customer customer) {
        this.token = token;
        this.customer = customer;
    }

    public static class Token implements Serializable {
        public final String token;

        public Token(String token) {
            this.token = token;
        }
    }

    public static class Customer implements Serializable {
        /**
         * The name may be null too; nothing here checks it.
         */
        public final String name;

        public Customer(String name) {
            this.name = name;
        }
    }
}
