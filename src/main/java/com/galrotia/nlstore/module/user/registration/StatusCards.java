/*
 * Deserialised status of a card submission, whose errors arrive as a list of maps, each from a
 * field name to its messages.
 */
package com.galrotia.nlstore.module.user.registration;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class StatusCards implements Serializable {
    @SerializedName("status")
    public final String status;

    @SerializedName("errors")
    public final List<Map<String, List<String>>> errors;

    public StatusCards(String status, List<Map<String, List<String>>> errors) {
        this.status = status;
        this.errors = errors;
    }

    public boolean isOk(){
        return status != null && status.equalsIgnoreCase("ok");
    }

    /**
     * Flattens every map into "key:message\n" lines, so [{card:[taken]}] gives "card:taken\n". The
     * text is logged at error level under the tag STATUS_CARDS and then returned. Returns null for
     * a null or empty list, and empty text when every map is empty.
     */
    public String getErrors() {
        if (this.errors != null && !this.errors.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Map<String, List<String>> e1 : errors)
                for (Map.Entry<String, List<String>> e : e1.entrySet()){
                    sb.append(e.getKey()).append(':');
                    for (String e2 : e.getValue())
                        sb.append(e2).append('\n');
                }
            Log.e("STATUS_CARDS", sb.toString());

            return sb.toString();
        }
        return null;
    }
}
