package com.galrotia.nlstore.module.user.registration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Reply to the CIC creation: status "ok", or error lists keyed by field name.
 */
public class CicCreateResponse implements Serializable {
    @SerializedName("status")
    public final String status;
    @SerializedName("errors")
    public final Map<String, List<String>> errors;

    public CicCreateResponse(String status, Map<String, List<String>> errors) {
        this.status = status;
        this.errors = errors;
    }

    /**
     * Matches "ok" in any letter case. A null status counts as not ok.
     */
    public boolean is_ok() {
        return status != null && status.equalsIgnoreCase("ok");
    }

    /**
     * All messages, one per line, without the field names; null when there are none.
     */
    public String get_errors() {
        // A null map and an empty map both give null, so callers test a single case.
        if (errors == null || errors.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
            // A field with a null list, or with only null messages, adds nothing; e.g. {"phone":
            // ["bad"], "name": ["short"]} gives "bad\nshort", in the map's iteration order.
            if (entry.getValue() == null) continue;
            for (String msg : entry.getValue()) {
                if (msg == null) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(msg);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
