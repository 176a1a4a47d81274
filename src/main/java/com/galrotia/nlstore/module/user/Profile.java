/*
 * Models a profile as either a client or a manager, chosen by usertype, and exposes display
 * getters that read from the matching nested object. For clients, the manager object is read as
 * mentor data. manager2 feeds the ...2 getters regardless of usertype. Other methods compare ids
 * by their digits and map the hero2 level to a medal drawable and a text color. The usertype-based
 * getters dereference client or manager without null checks, so the matching object must be
 * present.
 */
package com.galrotia.nlstore.module.user;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.utils.StringUtils;

import java.io.Serializable;

public class Profile {
    public enum UserType {
        /**
         * Gson maps the JSON strings "client" and "manager" to these constants. Any other string
         * leaves usertype null, and then the usertype-based getters and toString return null.
         */
        @SerializedName("client")
        CLIENT,
        @SerializedName("manager")
        MANAGER
    }

    /**
     * A plain mutable holder; unlike Manager, its fields are not final.
     */
    public static class Client implements Serializable {
        public String full_name;
        public String birthdate;
        public String city;
        public String phone;
    }

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing Profile, and
     * building one in code needs profile.new Manager(...).
     */
    public class Manager implements Serializable {
        public final String surname;
        public final String name;
        public final String name2;
        public final String mobile;
        public final String passport;
        public final String email;
        public final String post_index;
        public final String birthdate;
        public final String phone;
        public final String country;
        public final String region;
        public final String city;
        public final String street;
        public final String house;
        public final String room;
        public final String id;
        public final String[] phones;
        public final String full_name;
        public final String[] emails;

        public Manager(String surname, String name, String name2, String mobile, String passport, String email,
                       String post_index, String birthdate, String phone, String country, String region,
                       String city, String street, String house, String room, String id, String[] phones,
                       String full_name, String[] emails) {
            this.surname = surname;
            this.name = name;
            this.name2 = name2;
            this.mobile = mobile;
            this.passport = passport;
            this.email = email;
            this.post_index = post_index;
            this.birthdate = birthdate;
            this.phone = phone;
            this.country = country;
            this.region = region;
            this.city = city;
            this.street = street;
            this.house = house;
            this.room = room;
            this.id = id;
            this.phones = phones;
            this.full_name = full_name;
            this.emails = emails;
        }

        /**
         * surname must be non-null and is the only part trimmed. name and name2 are added with a
         * leading space only when the text so far is non-empty, so a blank surname yields "" even
         * if name is set. For example, surname " S ", name "N" and name2 null give "S N".
         */
        public String getFullName() {
            StringBuilder sb = new StringBuilder();
            sb.append(surname.trim());
            if (sb.length() > 0 && name != null) {
                sb.append(' ');
                sb.append(name);
            }
            if (sb.length() > 0 && name2 != null) {
                sb.append(' ');
                sb.append(name2);
            }
            return sb.toString();
        }
    }


    public final UserType usertype;
    public final String id;
    public final Client client;
    /**
     * These Boolean and Float wrappers can hold null, unlike the primitive hero2 and
     * has_cic_access, so unboxing them needs a null check.
     */
    public final Boolean is_clientclub;
    public final Boolean family_contract;
    public final String full_name;
    public final Manager manager;
    public final Manager manager2;
    /**
     * Kept but deprecated; the medal methods read only hero2.
     */
    @Deprecated
    public final Boolean hero;
    public final int hero2;
    public final Float discount_rate;
    public final String pin_code;
    public final boolean has_cic_access;

    public final String status;
    public final String error;


    public Profile(UserType usertype, String id, Client client, Boolean is_clientclub, Boolean family_contract,
                   String full_name, Manager manager, Manager manager2, Boolean hero, int hero2,
                   Float discount_rate, String pin_code, boolean has_cic_access, String status, String error) {

        this.usertype = usertype;
        this.id = id;
        this.client = client;
        this.is_clientclub = is_clientclub;
        this.family_contract = family_contract;
        this.full_name = full_name;
        this.manager = manager;
        this.manager2 = manager2;
        this.hero = hero;
        this.hero2 = hero2;
        this.discount_rate = discount_rate;
        this.pin_code = pin_code;
        this.has_cic_access = has_cic_access;
        this.status = status;
        this.error = error;
    }

    @Override
    public String toString() {
        // A null usertype gives null rather than a string. Otherwise the four parts follow the
        // type label, separated by spaces, and StringBuilder writes a null part as the text
        // "null".
        if (usertype == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        switch (usertype) {
            case MANAGER:
                sb.append("PROFILE: MANAGER ");
                break;
            case CLIENT:
                sb.append("PROFILE: CLIENT ");
                break;
            default:
                return null;
        }
        sb.append(getName()).append(' ');
        sb.append(getCity()).append(' ');
        sb.append(getPhone()).append(' ');
        sb.append(getBirthdate());
        return sb.toString();
    }

    public String getName() {
        if (usertype == null) {
            return null;
        }

        // CLIENT reads client and MANAGER reads manager, and getBirthdate, getCity and getPhone
        // repeat the same dispatch. Any other value reaches default and returns null.
        switch (usertype) {
            case CLIENT:
                return client.full_name;
            case MANAGER:
                // The name is built from the name parts by getFullName, not taken from the
                // full_name field, which getNameMentor uses instead.
                return manager.getFullName();
            default:
                return null;
        }
    }

    public String getBirthdate() {
        if (usertype == null) {
            return null;
        }

        switch (usertype) {
            case CLIENT:
                return client.birthdate;
            case MANAGER:
                return manager.birthdate;
            default:
                return null;
        }
    }

    public String getCity() {
        if (usertype == null) {
            return null;
        }

        switch (usertype) {
            case CLIENT:
                return client.city;
            case MANAGER:
                return manager.city;
            default:
                return null;
        }
    }

    public String getPhone() {
        if (usertype == null) {
            return null;
        }

        switch (usertype) {
            case CLIENT:
                return client.phone;
            case MANAGER:
                return manager.phone;
            default:
                return null;
        }
    }

    public String getMobile() {
        if (usertype == null) {
            return null;
        }

        // Only managers have a mobile number here; clients always get null.
        switch (usertype) {
            case MANAGER:
                return manager.mobile;
            default:
                return null;
        }
    }

    public String getMail() {
        if (usertype == null) {
            return null;
        }

        switch (usertype) {
            case MANAGER:
                return manager.email;
            default:
                return null;
        }
    }

    public String getName2() {
        // The ...2 getters ignore usertype and depend only on manager2 being present.
        if (manager2 == null) {
            return null;
        }

        return manager2.getFullName();
    }

    public String getBirthdate2() {
        if (manager2 == null) {
            return null;
        }

        return manager2.birthdate;
    }

    public String getCity2() {
        if (manager2 == null) {
            return null;
        }

        return manager2.city;
    }

    public String getPhone2() {
        if (manager2 == null) {
            return null;
        }

        return manager2.phone;
    }

    public String getMobile2() {
        if (manager2 == null) {
            return null;
        }

        return manager2.mobile;
    }

    public String getMail2() {
        if (manager2 == null) {
            return null;
        }

        return manager2.email;
    }

    public String getNameMentor() {
        // Mentor data exists only for clients, so a manager profile, or a client without a
        // manager, gives null.
        if (usertype == UserType.CLIENT) {
            if (manager != null) {
                return manager.full_name;
            }
        }
        return null;
    }

    public String getPhonesMentor() {
        if (usertype == UserType.CLIENT) {
            // Joins the phones with newlines, so ["1", "2"] gives "1\n2", and an empty or missing
            // array gives null. The separator is skipped while the text is still empty, so ["",
            // "2"] gives "2".
            if (manager != null && manager.phones != null && manager.phones.length >= 1) {
                StringBuilder sb = new StringBuilder();
                for (String phone : manager.phones) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(phone);
                }
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Same joining rule as getPhonesMentor, applied to the manager's emails.
     */
    public String getMailsMentor() {
        if (usertype == UserType.CLIENT) {
            if (manager != null && manager.emails != null && manager.emails.length >= 1) {
                StringBuilder sb = new StringBuilder();
                for (String email : manager.emails) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(email);
                }
                return sb.toString();
            }
        }
        return null;
    }

    public boolean isSameId(String other) {
        // Both ids pass through StringUtils.extractDigits, and they match only when both results
        // are non-null and equal.
        String my = StringUtils.extractDigits(id);
        other = StringUtils.extractDigits(other);
        if (my == null || other == null)
            return false;
        return my.equals(other);
    }

    public int getHero2DrawRes() {
        // Levels 0 to 6 each have a medal drawable. Any other value, negatives included, falls
        // back to the level-0 drawable, the same one getHero2DrawResDefault returns.
        switch (hero2) {
            case 0:
                return R.drawable.sun_medal_0_none;
            case 1:
                return R.drawable.sun_medal_1_bronze;
            case 2:
                return R.drawable.sun_medal_2_silver;
            case 3:
                return R.drawable.sun_medal_3_gold;
            case 4:
                return R.drawable.sun_medal_4_sapphire;
            case 5:
                return R.drawable.sun_medal_5_rubin;
            case 6:
                return R.drawable.sun_medal_6_diamond;
        }
        return R.drawable.sun_medal_0_none;
    }

    public int getHero2TextColor() {
        // Levels 1, 2, 3 and 6 use black text and every other level uses white, which matches
        // getHero2TextColorDefault.
        switch (hero2) {
            case 1:
            case 2:
            case 3:
            case 6:
                return Color.BLACK;
        }
        return Color.WHITE;
    }

    public int getHero2DrawResDefault() {
        return R.drawable.sun_medal_0_none;
    }

    public int getHero2TextColorDefault() {
        return Color.WHITE;
    }

    public String getId() {
        return id;
    }
}
