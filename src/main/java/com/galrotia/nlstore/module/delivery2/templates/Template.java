package com.galrotia.nlstore.module.delivery2.templates;

import java.io.Serializable;

/**
 * A delivery template as the backend stores it. Serializable, because the templates screen hands
 * the chosen one back in an Intent.
 */
public class Template implements Serializable {
    public int id;
    /**
     * The address written out by the backend for display; null when there is none.
     */
    public String address;
    public TemplateForm data;

    /**
     * Surname, name and patronymic of the recipient, those present, separated by spaces; an empty
     * string when there are none.
     */
    public String get_full_name() {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            // The order is surname, then name, then patronymic. Null or blank parts are skipped
            // and each part is trimmed, so surname "A", name null and patronymic " B " give "A B".
            for (String part : new String[]{data.recipient_surname, data.recipient_name, data.recipient_name2}) {
                if (part != null && !part.trim().isEmpty()) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(part.trim());
                }
            }
        }
        return sb.toString();
    }
}
