package com.galrotia.nlstore.module.user.restore;

import java.io.Serializable;

/**
 * A code was sent: next_attempt is how many seconds to wait before asking again, and
 * confirmation_id names this attempt in the confirm request.
 */
public class GetCodeResponse implements Serializable {
    /**
     * A count of seconds, not a point in time; a missing key leaves 0.
     */
    public final int next_attempt;
    public final String confirmation_id;

    public GetCodeResponse(int next_attempt, String confirmation_id) {
        this.next_attempt = next_attempt;
        this.confirmation_id = confirmation_id;
    }
}
