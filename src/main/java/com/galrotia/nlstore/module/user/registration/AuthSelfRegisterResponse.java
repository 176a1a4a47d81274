/*
 * Deserialised reply to manager registration, holding a status, id, login and password, messages,
 * per-field errors and card data. Helper methods turn the status into a boolean and flatten the
 * messages and errors into display text.
 */
package com.galrotia.nlstore.module.user.registration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthSelfRegisterResponse implements Serializable {
    @SerializedName("status")
    public final String status;

    @SerializedName("id")
    public final String id;
    @SerializedName("login")
    public final String login;
    @SerializedName("password")
    public final String password;
    @SerializedName("messages")
    public final List<String> messages;

    @SerializedName("errors")
    public final Map<String, List<String>> errors;

    @SerializedName("client_card")
    public final String client_card;
    @SerializedName("clients_card")
    public final List<String> clients_card;

    public AuthSelfRegisterResponse(String status, String id, String login, String password, List<String> messages, Map<String, List<String>> errors, String client_card, List<String> clients_card) {
        this.status = status;
        this.id = id;
        this.login = login;
        this.password = password;
        this.messages = messages;
        this.errors = errors;
        this.client_card = client_card;
        this.clients_card = clients_card;
    }

    public boolean isOk(){
        // A null status counts as failure. The match ignores case, so "OK" also passes.
        return status != null && status.equalsIgnoreCase("ok");
    }

    /**
     * Each key is followed by a colon and then its messages, each ending in a newline, so
     * {phone:[bad, short]} gives "phone:bad\nshort\n". Returns null when errors is null or empty.
     */
    public String getErrors() {
        if (this.errors != null && !this.errors.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : errors.entrySet()){
                sb.append(entry.getKey()).append(':');
                for (String e : entry.getValue())
                    sb.append(e).append('\n');
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Joins each key's messages with single spaces, so {phone:[bad, short]} maps phone to "bad
     * short". Returns null only when errors is null; an empty map gives an empty map. The local
     * map shadows the field, which is why the loop reads this.errors.
     */
    public Map<String, String> getSeparatedErrors(){
        if (errors == null) return null;

        Map<String, String> errors = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : this.errors.entrySet()){
            String text = "";
            for (String e : entry.getValue()) {
                if (!text.isEmpty()) text += " ";
                text += e;
            }
            errors.put(entry.getKey(), text);
        }
        return errors;
    }

    /**
     * Joins the messages with newlines and adds none at the end, so [a, b] gives "a\nb". Returns
     * null when messages is null or empty.
     */
    public String getMessages() {
        if (this.messages != null && !this.messages.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (String e : messages)
                if (sb.length() > 0) sb.append('\n').append(e);
                else sb.append(e);
            return sb.toString();
        }
        return null;
    }
}
