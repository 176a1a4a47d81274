package com.galrotia.nlstore.module.delivery2.templates;

import java.io.Serializable;

/**
 * A saved delivery address: the body posted to the template endpoint and the data part of each
 * Template it returns. A field the delivery form did not show stays null and is left out of the
 * JSON.
 */
public class TemplateForm implements Serializable {
    /**
     * Boxed ids, so a field left unset stays null and is left out of the JSON.
     */
    public Integer city;
    public Integer delivery_type;
    public String store;
    public Integer postamat;
    public String index;
    public String city_name;
    public String street;
    public String house;
    public String building;
    public String room;
    public String recipient_surname;
    public String recipient_name;
    public String recipient_name2;
    public String recipient_phone;
    public String comment;
}
