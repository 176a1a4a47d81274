package com.galrotia.nlstore.module.user.restore;

import java.util.List;

/**
 * Error body of the get-code request: message lists keyed by the field they concern.
 */
public class GetCodeErrorResponse {
    private final List<String> phone;
    private final List<String> login;

    public GetCodeErrorResponse(List<String> phone, List<String> login) {
        this.phone = phone;
        this.login = login;
    }

    /**
     * The phone messages joined into one text, or null when there are none.
     */
    public String phone() {
        return join(phone);
    }

    /**
     * The login messages joined into one text, or null when there are none.
     */
    public String login() {
        return join(login);
    }

    /**
     * Joins the non-null messages with line breaks; null for a null or empty list.
     */
    static String join(List<String> messages) {
        if (messages == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String msg : messages) {
            if (msg == null) continue;
            // The break goes only between messages, so ["a", null, "b"] gives "a\nb" with no
            // trailing break.
            if (sb.length() > 0) sb.append('\n');
            sb.append(msg);
        }
        // Empty lists, all-null lists and lists of only empty strings all give null, never an
        // empty text.
        return sb.length() > 0 ? sb.toString() : null;
    }
}
