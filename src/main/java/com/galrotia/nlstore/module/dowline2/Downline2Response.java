package com.galrotia.nlstore.module.dowline2;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One page of the downline report: the number of matching managers and their rows.
 */
public class Downline2Response {

    /**
     * A Telegram username as the member entered it: optionally a t.me link or a leading '@',
     * then 5 to 32 letters, digits or underscores starting with a letter.
     */
    private static final Pattern TG_USERNAME = Pattern.compile(
            "^(?:(?:https?://)?(?:www\\.)?(?:t|telegram)\\.me/|@)?([A-Za-z][A-Za-z0-9_]{4,31})/?$");

    /**
     * The number of all matching managers. It can be larger than downline.size() for one page.
     */
    public int count;
    public List<Item> downline;

    /**
     * One manager of the downline. The co_* fields describe the co-applicant of a family
     * contract.
     */
    public static class Item implements Serializable {
        public String manager;
        public String qualification;
        public int level;
        public String full_name;
        public String period;
        /**
         * Boxed sums, so each can be null when the answer leaves it out.
         */
        public Float PV;
        public Float group_pv;
        public Float star_pv;
        public Integer month_registration_count;
        public String parent_id;
        public String parent_name;
        public String registration;
        public String city;
        public boolean family_contract;
        public boolean with_tickets;

        public String name;
        public String birthdate;
        public Integer age;
        public String phone;
        public String email;
        public String social_network;

        public String co_name;
        public String co_birthdate;
        public Integer co_age;
        public String co_phone;
        public String co_email;
        public String co_city;
        public String co_social_network;

        public boolean clean1;
        public boolean clean2;
        public boolean start;
        public boolean start_in_this_month;

        public String get_social_network_formatted() {
            return format_social_network(social_network);
        }

        public String get_co_social_network_formatted() {
            return format_social_network(co_social_network);
        }

        /**
         * A bare word counts too: "hello" matches, because the link or '@' prefix is optional.
         */
        public boolean is_valid_tg_username() {
            return tg_username(social_network) != null;
        }

        /**
         * Null when the value is not a Telegram username.
         */
        public String get_url_tg_username() {
            return tg_url(social_network);
        }

        public boolean is_valid_co_tg_username() {
            return tg_username(co_social_network) != null;
        }

        public String get_url_co_tg_username() {
            return tg_url(co_social_network);
        }
    }

    /**
     * The bare Telegram username in the value, or null when the value is not one.
     */
    private static String tg_username(String social_network) {
        if (social_network == null)
            return null;
        Matcher matcher = TG_USERNAME.matcher(social_network.trim());
        // group(1) is only the name, without '@', host or trailing slash.
        return matcher.matches() ? matcher.group(1) : null;
    }

    private static String tg_url(String social_network) {
        String username = tg_username(social_network);
        return username == null ? null : "https://t.me/" + username;
    }

    /**
     * A Telegram username is shown as "@name"; any other value is shown trimmed, as entered.
     */
    private static String format_social_network(String social_network) {
        if (social_network == null)
            return null;
        String username = tg_username(social_network);
        // Any match gets '@', including a bare word: "hello" is shown as "@hello". Other values,
        // such as a plain URL, are only trimmed.
        return username == null ? social_network.trim() : "@" + username;
    }
}
