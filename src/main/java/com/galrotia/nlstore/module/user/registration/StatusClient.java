/*
 * Holds a server reply to a registration request, filled by Gson through the SerializedName keys,
 * and reduces it to a success check and one message for the user. isOk looks only at the status
 * field. getErrors chooses between the single error string and the per-field error map.
 */
package com.galrotia.nlstore.module.user.registration;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class StatusClient implements Serializable
{
    /**
     * Keys of the errors map that getErrors checks in a fixed order before falling back to listing
     * every key.
     */
    private static final String NAME = "name";
    private static final String NAME2 = "name2";
    private static final String SURNAME = "surname";
    private static final String PHONE = "phone";

    @SerializedName("status")
    public final String status;
    @SerializedName("error")
    public final String error;
    @SerializedName("errors")
    public final Map<String, List<String>> errors;




    public StatusClient(final String status,
                        final String error,
                        final Map<String, List<String>> errors)
    {
        this.status = status;
        this.error = error;
        this.errors = errors;
    }

    /*
     * Проверка успешности запроса на регистрацию
     * Вернет тот случай, если в поле status вернулось "ok"
     */

    public boolean isOk()
    {
        // The match ignores case, so "OK", "Ok" and "ok" all count as success.
        return this.status.equalsIgnoreCase("ok");
    }
    /**
     * The single error string wins over the map. Within the map, surname, name, name2 and phone
     * are tried in that order, and only the first message of the first key present is returned
     * with its label, e.g. {"phone":["bad"],"name":["empty"]} gives "Имя: empty". Null comes back
     * when both fields are null or the map is empty.
     */
    public String getErrors()
    {
                if (this.error != null)
            return this.error;

        if (this.errors != null && !this.errors.isEmpty())
        {
            if (this.errors.containsKey(SURNAME))
                return "Фамилия: " + this.errors.get(SURNAME).get(0);
            else  if (this.errors.containsKey(NAME))
                return "Имя: " + this.errors.get(NAME).get(0);
            else  if (this.errors.containsKey(NAME2))
                return "Отчество: " + this.errors.get(NAME2).get(0);
            else  if (this.errors.containsKey(PHONE))
                return "Телефон: " + this.errors.get(PHONE).get(0);
            // Reached only when none of the four known keys is present. Every key is written as
            // "key:" followed by each of its messages ending in a newline, and the text is logged
            // and returned.
            final StringBuilder builder = new StringBuilder();
            for (final Map.Entry<String, List<String>> error : this.errors.entrySet())
            {
                builder.append(error.getKey()).append(':');
                for (final String msg : error.getValue())
                    builder.append(msg).append('\n');
            }
            Log.e("STATUS_CLIENT", builder.toString());
            return builder.toString();
        }
        return null;
    }
}
