/*
 * Manager registration form held as typed fields. registrationData() turns it into a string map of
 * the shape RegisterVM.register_manager accepts, and getFullName() builds a display name.
 */
package com.galrotia.nlstore.module.user.registration;

import com.galrotia.nlstore.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RegisterManagerRequest implements Serializable {
    public final String surname;
    public final String name;
    public final Calendar birthdate;
    public final String mobile;

    public final Integer city_id;
    public final String city_name;
    public final Integer country_id;
    public final Integer region_id;

    public final String other_city;

    public final String email;

    public final Boolean sex;

    public RegisterManagerRequest(String surname, String name, Calendar birthdate, String mobile, Integer city_id, String city_name, Integer country_id,Integer region_id,String other_city  , String email, Boolean sex) {
        this.surname = surname;
        this.name = name;
        this.birthdate = birthdate;
        this.mobile = mobile;
        this.city_id = city_id;
        this.city_name= city_name;
        this.country_id = country_id;
        this.region_id = region_id;
        this.other_city = other_city;
        this.email = email;
        this.sex = sex;
    }

    public String getFullName() {
        // Plain concatenation with a space, so a null part appears as the text "null".
        return surname + ' ' + name;
    }

    /**
     * city_name is never sent; the city goes only as city_id. Null or empty strings are left out.
     */
    public Map<String, String> registrationData() {
        Map<String, String> map = new HashMap<>();

        if (surname != null && !surname.isEmpty()) map.put("surname", surname);
        if (name != null && !name.isEmpty()) map.put("name", name);
        if (birthdate != null) map.put("birthdate", DateUtils.formatNlDateFormat(birthdate.getTime()));
        if (mobile != null && !mobile.isEmpty()) map.put("mobile", mobile);

        if (city_id != null) map.put("city", ""+city_id);


        // A non-empty other_city switches the request to a free-text city: use_other_city=true is
        // added, along with the country and region ids, which are sent only in this case. Example:
        // other_city "X", country_id 3 and region_id null give use_other_city, other_city and
        // country=3.
        if (other_city != null && !other_city.isEmpty()) {
            map.put("use_other_city","true");
            map.put("other_city",other_city);
            if (country_id != null) map.put("country", ""+country_id);
            if (region_id != null) map.put("region", ""+region_id);

        }

        if (email != null && !email.isEmpty()) map.put("email", email);

        if (sex != null) map.put("sex", sex ? "M" : "F");

        return map;
    }

}
