/*
 * Client registration form kept as typed fields. registrationData() converts it into a string
 * key-value map of the shape RegisterVM.reg_client1 accepts.
 */
package com.galrotia.nlstore.module.user.registration;

import com.galrotia.nlstore.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RegisterClientRequest implements Serializable {
    public final String card_id;

    public final Integer country;
    public final String city_name;

    public final String surname;
    public final  String name;
    public final String name2;
    public final Calendar birthdate;
    public final Boolean sex;

    public final String phone;
    public final String email;
    public final boolean subscribe;

    public RegisterClientRequest(String card_id, Integer country, String city_name, String surname, String name, String name2, Calendar birthdate, Boolean sex, String phone, String email, boolean subscribe) {
        this.card_id = card_id;
        this.country = country;
        this.city_name = city_name;
        this.surname = surname;
        this.name = name;
        this.name2 = name2;
        this.birthdate = birthdate;
        this.sex = sex;
        this.phone = phone;
        this.email = email;
        this.subscribe = subscribe;
    }

    /**
     * Null and empty strings are left out, except city_name, which is only checked for null and
     * can be sent empty. country and birthdate are sent only when non-null. subscribe is the one
     * key always present, as "true" or "false".
     */
    public Map<String, String> registrationData() {
        Map<String, String> map = new HashMap<>();

        if (card_id != null && !card_id.isEmpty()) map.put("card_id", card_id);
        if (country != null) map.put("country", ""+country);
        if (city_name != null) map.put("city", city_name);
        if (surname != null && !surname.isEmpty()) map.put("surname", surname);
        if (name != null && !name.isEmpty()) map.put("name", name);
        if (name2 != null && !name2.isEmpty()) map.put("name2", name2);
        // The text comes from DateUtils.formatNlDateFormat applied to the Calendar's instant.
        if (birthdate != null) map.put("birthdate", DateUtils.formatNlDateFormat(birthdate.getTime()));
        // true maps to "M" and false to "F"; a null sex leaves the key out.
        if (sex != null) map.put("sex", sex ? "M" : "F");
        if (phone != null && !phone.isEmpty()) map.put("phone", phone);
        if (email != null && !email.isEmpty()) map.put("email", email);
        map.put("subscribe", subscribe ? "true" : "false");

        return map;
    }
}
