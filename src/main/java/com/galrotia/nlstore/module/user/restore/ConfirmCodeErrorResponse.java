package com.galrotia.nlstore.module.user.restore;

import java.util.List;

/**
 * Error body of the confirm request: the messages about the code.
 */
public class ConfirmCodeErrorResponse {
    /**
     * Named as the JSON key; a body without that key leaves this null, and the getter then returns
     * null.
     */
    private final List<String> confirmation_code;

    public ConfirmCodeErrorResponse(List<String> confirmation_code) {
        this.confirmation_code = confirmation_code;
    }

    /**
     * The code messages joined into one text, or null when there are none.
     */
    public String confirmation_code() {
        return GetCodeErrorResponse.join(confirmation_code);
    }
}
