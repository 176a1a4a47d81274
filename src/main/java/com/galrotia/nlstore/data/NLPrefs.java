/*
 * Keeps the app's small persisted settings in the default SharedPreferences file. These include
 * first-run and update-notice markers, the chosen city and country, catalog and display toggles,
 * the user profile, a saved review push payload, deprecated push registration data and sync
 * markers. Each value has a fixed key constant. Every method opens the preferences from the given
 * Context and either reads with a default or writes through apply(), so a write is visible in
 * memory at once and reaches disk in the background. Several readers return null when a required
 * key is missing, and use contains() where a stored false or 0 must differ from no value. Objects
 * such as the profile are kept as Gson JSON strings.
 */
package com.galrotia.nlstore.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.galrotia.nlstore.module.app.AppSettingsVM;
import com.galrotia.nlstore.module.cities.City;
import com.galrotia.nlstore.module.cities.Country;
import com.galrotia.nlstore.module.mindbox.MindBoxPushData;
import com.galrotia.nlstore.module.mindbox.MindboxRegisterResponse;
import com.galrotia.nlstore.module.user.Profile;

import java.util.Date;
import java.util.UUID;

public class NLPrefs {
    private static final String LOG_TAG = "NL_PREFS";

    /**
     * These key strings are what is stored on disk; renaming one leaves values saved under the old
     * name unreachable.
     */
    private final static String PREF_FIRST_TIME = "nl2_first_time";
    private final static String PREF_NL20_TICKETS_CHECK = "nl2_nl20_tickets_check";
    private final static String PREF_UPDATE_INFO_SHOWN_VERSION = "nl2_update_info_last_shown_version";
    /**
     * Holds a country code rather than a name; writeCity and writeCountry both set it, and
     * writeCity(null) removes it.
     */
    private final static String PREF_SELECTED_COUNTRY = "nl2_selected_country";
    private final static String PREF_SELECTED_CITY_ID = "nl2_selected_city_id";
    private final static String PREF_SELECTED_CITY_LABEL = "nl2_selected_city_label";
    private final static String PREF_SELECTED_CITY_CITY = "nl2_selected_city_city";
    private final static String PREF_SELECTED_CITY_REGION = "nl2_selected_city_region";
    private final static String PREF_SELECTED_CITY_REGION_ID = "nl2_selected_city_region_id";
    private final static String PREF_SELECTED_CITY_COUNTRY = "nl2_selected_city_country";
    private final static String PREF_SELECTED_CITY_COUNTRY_ID = "nl2_selected_city_country_id";
    private final static String PREF_SELECTED_CITY_MEGALOPOLIS = "nl2_selected_city_megalopolis";
    /**
     * Epoch milliseconds of the last writeCity or prolongCity, compared by needUpdateCity.
     */
    private final static String PREF_SELECTED_CITY_TIME = "nl2_selected_city_time";

    private final static String PREF_CATALOG_VIEW = "nl2_catalog_view";
    private final static String PREF_OFFICE_CIRCLE1_V_SHOW = "nl2_office_circle1_values_show";
    private final static String PREF_OFFICE_CIRCLE2_V_SHOW = "nl2_office_circle2_values_show";
    private final static String PREF_OFFICE_CIRCLE3_V_SHOW = "nl2_office_circle3_values_show";
    @Deprecated
    private final static String PREF_VALUES_SHOW = "nl2_values_show";

    private final static String PREF_PROFILE_ID = "nl2_profile_id";
    private final static String PREF_PROFILE = "nl2_profile";
    private final static String PREF_SHOW_PIN = "nl2_show_pin";
    private final static String PREF_SHOW_HERO2 = "nl2_profile_hero2";

    private final static String PREF_REVIEW_ORDER_PUSH_DATA = "nl2_pref_review_order_push_data";

    @Deprecated
    private final static String PREF_MINDBOX_INST_ID = "nl2_mindbox_installationId";
    private final static String PREF_MINDBOX_INST_ID2 = "nl2_mindbox_installationId2";
    private final static String PREF_MINDBOX_HUB_NAME = "nl2_mindbox_hubName";
    private final static String PREF_MINDBOX_CONN_STR = "nl2_mindbox_connectionString";
    private final static String PREF_MINDBOX_DEVICE_UUID = "nl2_mindbox_device_uuid";

    private final static String PREF_LAST_DATABASE_VERSION = "nl2_last_database_version";
    private final static String PREF_LAST_PRODUCT_UPDATE = "nl2_last_product_update";

    private final static Gson gson = new Gson();


    public static void clear(Context context) {
        // Clears the whole default preferences file, not only the keys declared here, so any other
        // code sharing that file loses its values too.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }


    public static boolean isFirstTime(Context context) {
        // Reads true until setPrefFirstTime stores false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_FIRST_TIME, true);
    }

    public static void setPrefFirstTime(Context context, boolean firstTime) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_FIRST_TIME, firstTime).apply();
    }

    public static int getUpdateLastShowVersion(Context context) {
        // 0 when no version has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_UPDATE_INFO_SHOWN_VERSION, 0);
    }

    public static void setUpdateLastShowVersion(Context context, int version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_UPDATE_INFO_SHOWN_VERSION, version).apply();
    }

    public static void writeCountry(Context context, Country country) {
        // Stores only the code; readCountry turns it back into a Country through
        // Country.getByCode.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_SELECTED_COUNTRY, country == null ? null : country.country_code).apply();
    }

    public static City readCity(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The -1 and null defaults mark missing values for the check below.
        int id = preferences.getInt(PREF_SELECTED_CITY_ID, -1);
        String city_label = preferences.getString(PREF_SELECTED_CITY_LABEL, null);
        String city_text = preferences.getString(PREF_SELECTED_CITY_CITY, null);
        String region = preferences.getString(PREF_SELECTED_CITY_REGION, null);
        int region_id = preferences.getInt(PREF_SELECTED_CITY_REGION_ID, -1);
        String country = preferences.getString(PREF_SELECTED_CITY_COUNTRY, null);
        int country_id = preferences.getInt(PREF_SELECTED_CITY_COUNTRY_ID, -1);

        // contains() is needed because getBoolean alone cannot tell a stored false from a missing
        // key; null here means the flag was never saved.
        Boolean is_megalopolis = preferences.contains(PREF_SELECTED_CITY_MEGALOPOLIS) ? preferences.getBoolean(PREF_SELECTED_CITY_MEGALOPOLIS, false) : null;

        // Every field except region_id must be present, so a city saved with region_id -1 is still
        // returned; any other gap yields null rather than a partial City.
        if (id == -1 || city_label == null || city_text == null || region == null || country == null || country_id == -1 || is_megalopolis == null)
            return null;

        return new City(id, city_label, city_text, region, region_id, country, country_id, is_megalopolis);
    }

    public static void writeCity(Context context, City city) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (city == null) {
            // Clearing also drops the selected country and the timestamp, so the next
            // needUpdateCity reads a time of 0 and reports that an update is needed.
            preferences.edit()
                       .remove(PREF_SELECTED_COUNTRY)
                       .remove(PREF_SELECTED_CITY_ID)
                       .remove(PREF_SELECTED_CITY_LABEL)
                       .remove(PREF_SELECTED_CITY_CITY)
                       .remove(PREF_SELECTED_CITY_REGION)
                       .remove(PREF_SELECTED_CITY_REGION_ID)
                       .remove(PREF_SELECTED_CITY_COUNTRY)
                       .remove(PREF_SELECTED_CITY_COUNTRY_ID)
                       .remove(PREF_SELECTED_CITY_MEGALOPOLIS)
                       .remove(PREF_SELECTED_CITY_TIME)
                       .apply();
        } else {
            // city.country is a country name, and its code is read directly from the lookup
            // result, so the name must match a Country that getByName finds.
            Country country = Country.getByName(context, city.country);

            // The write also stamps the current time, which restarts the one-week window checked
            // by needUpdateCity.
            preferences.edit()
                    .putString(PREF_SELECTED_COUNTRY, country.country_code)
                    .putInt(PREF_SELECTED_CITY_ID, city.id)
                    .putString(PREF_SELECTED_CITY_LABEL, city.label)
                    .putString(PREF_SELECTED_CITY_CITY, city.city)
                    .putString(PREF_SELECTED_CITY_REGION, city.region)
                    .putInt(PREF_SELECTED_CITY_REGION_ID, city.region_id)
                    .putString(PREF_SELECTED_CITY_COUNTRY, city.country)
                    .putInt(PREF_SELECTED_CITY_COUNTRY_ID, city.country_id)
                    .putBoolean(PREF_SELECTED_CITY_MEGALOPOLIS, city.is_megalopolis)
                    .putLong(PREF_SELECTED_CITY_TIME, (new Date()).getTime())
                    .apply();
        }
    }

    // The saved city is considered stale after one week
    public static boolean needUpdateCity(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The window is 1000*60*60*24*7 = 604,800,000 ms, which fits in an int before it is
        // widened to long. With no stored time, the default 0 plus that span lies far in the past,
        // so a city that was never saved always needs an update.
        return (preferences.getLong(PREF_SELECTED_CITY_TIME, 0) + 1000 * 60 * 60 * 24 * 7) < (new Date()).getTime();
    }

    public static void prolongCity(Context context) {
        // Moves the timestamp forward without touching the city fields, so needUpdateCity returns
        // false for another full week.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_SELECTED_CITY_TIME, (new Date()).getTime()).apply();
    }


    public static Country readCountry(Context context) {
        return Country.getByCode(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SELECTED_COUNTRY, null));
    }

    public static AppSettingsVM.CatalogView readCatalogView(Context context) {
        // Stored as an int code: 0 is CARDS and 1 is LIST. Any other number also falls through the
        // default label to CARDS.
        int int_view = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_CATALOG_VIEW, 0);

        switch (int_view) {
            default:
            case 0: {
                return AppSettingsVM.CatalogView.CARDS;
            }
            case 1: {
                return AppSettingsVM.CatalogView.LIST;
            }
        }
    }

    public static void writeCatalogView(Context context, AppSettingsVM.CatalogView catalogView) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int int_view;

        // Inverse of readCatalogView; the default branch maps any unlisted view to 0, that is
        // CARDS. A null catalogView throws NullPointerException at the switch.
        switch (catalogView) {
            default:
            case CARDS: {
                int_view = 0;
                break;
            }
            case LIST: {
                int_view = 1;
                break;
            }
        }

        preferences.edit().putInt(PREF_CATALOG_VIEW, int_view).apply();
    }

    public static Pair<AppSettingsVM.ShowElement, Boolean> readValuesShow(Context context, AppSettingsVM.ShowElement show_element) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Each office circle has its own key and defaults to shown (true) when never written.
        switch (show_element) {
            case OFFICE_CIRCLE_1_VALUES: return new Pair<>(show_element, preferences.getBoolean(PREF_OFFICE_CIRCLE1_V_SHOW, true));
            case OFFICE_CIRCLE_2_VALUES: return new Pair<>(show_element, preferences.getBoolean(PREF_OFFICE_CIRCLE2_V_SHOW, true));
            case OFFICE_CIRCLE_3_VALUES: return new Pair<>(show_element, preferences.getBoolean(PREF_OFFICE_CIRCLE3_V_SHOW, true));
        }

        // Any other ShowElement gets a pair of two nulls, so callers must check the pair before
        // unboxing its Boolean.
        return new Pair<>(null, null);
    }

    public static void writeValuesShow(Context context, AppSettingsVM.ShowElement show_element, boolean show) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Elements other than the three office circles are ignored and nothing is written.
        switch (show_element) {
            case OFFICE_CIRCLE_1_VALUES: preferences.edit().putBoolean(PREF_OFFICE_CIRCLE1_V_SHOW, show).apply(); break;
            case OFFICE_CIRCLE_2_VALUES: preferences.edit().putBoolean(PREF_OFFICE_CIRCLE2_V_SHOW, show).apply(); break;
            case OFFICE_CIRCLE_3_VALUES: preferences.edit().putBoolean(PREF_OFFICE_CIRCLE3_V_SHOW, show).apply(); break;
        }
    }


    public static void writeProfileId(Context context, String profile_id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_PROFILE_ID, profile_id).apply();
    }

    public static String readProfileId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PROFILE_ID, null);
    }


    public static void writeProfile(Context context, Profile profile) {
        // A null profile stores null under the key; readProfile then gets null and returns no
        // profile.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_PROFILE, profile == null ? null : gson.toJson(profile)).apply();
    }

    public static Profile readProfile(Context context) {
        String profile_json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_PROFILE, null);

        // Empty or whitespace-only text is treated as no profile before Gson is called.
        if (profile_json == null || profile_json.trim().isEmpty())
            return null;

        Profile profile = null;

        // Any exception while parsing, such as from malformed JSON, is logged and turned into a
        // null result, so callers never see it.
        try {
            profile = gson.fromJson(profile_json, Profile.class);
        } catch (Exception e) {
            Log.e(LOG_TAG, "readProfile() throws " + e.getClass() + " " + e.getMessage());
        }

        return profile;
    }


    public static void writeShowPin(Context context, boolean show_pin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SHOW_PIN, show_pin).apply();
    }

    public static boolean readShowPin(Context context) {
        // Defaults to true when never written; readShowHero2 follows the same rule.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SHOW_PIN, true);
    }


    public static void writeShowHero2(Context context, boolean show_hero2) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_SHOW_HERO2, show_hero2).apply();
    }

    public static boolean readShowHero2(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SHOW_HERO2, true);
    }

    public static void writeReviewPush(Context context, MindBoxPushData pushData) {
        // The payload is kept as the JSON string that pushData.getJson() gives, and readReviewPush
        // rebuilds it from that string.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_REVIEW_ORDER_PUSH_DATA, pushData == null ? null : pushData.getJson()).apply();
    }

    public static MindBoxPushData readReviewPush(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // A missing key passes null into the constructor. Whenever the constructor rejects the
            // stored value with PushDataException, this method returns null instead of throwing.
            return new MindBoxPushData(preferences.getString(PREF_REVIEW_ORDER_PUSH_DATA, null));
        } catch (MindBoxPushData.PushDataException e) {
            return null;
        }
    }


    @Deprecated
    public static void writeMindboxRegisterResponse(Context context, MindboxRegisterResponse registerResponse) {
        // A null response writes null to all three keys together, so readMindboxRegisterResponse
        // then returns null.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_MINDBOX_INST_ID2, registerResponse != null ? registerResponse.installationId : null)
                .putString(PREF_MINDBOX_HUB_NAME, registerResponse != null ? registerResponse.hubName : null)
                .putString(PREF_MINDBOX_CONN_STR, registerResponse != null ? registerResponse.connectionString : null)
                .apply();
    }

    @Deprecated
    public static MindboxRegisterResponse readMindboxRegisterResponse(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String installationId = preferences.getString(PREF_MINDBOX_INST_ID2, null);
        String hubName = preferences.getString(PREF_MINDBOX_HUB_NAME, null);
        String connectionString = preferences.getString(PREF_MINDBOX_CONN_STR, null);

        // Returns an object only when all three parts are stored; any single missing part gives
        // null.
        return installationId != null && hubName != null && connectionString != null ? new MindboxRegisterResponse(installationId, hubName, connectionString) : null;
    }

    @Deprecated
    public static String readOrGenerateDeviceUUID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The UUID is created once and kept, so later calls return the same value;
        // readOrNullDeviceUUID reads the same key without creating one.
        String uuid = preferences.getString(PREF_MINDBOX_DEVICE_UUID, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_MINDBOX_DEVICE_UUID, uuid).apply();
        }

        return uuid;
    }

    @Deprecated
    public static String readOrNullDeviceUUID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(PREF_MINDBOX_DEVICE_UUID, null);
    }

    @Deprecated
    public static String readInstallationID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the INST_ID2 key written by writeMindboxRegisterResponse, not the deprecated
        // PREF_MINDBOX_INST_ID key.
        return preferences.getString(PREF_MINDBOX_INST_ID2, null);
    }


    public static long readLastProductUpdate(Context context) {
        // -1 means no update time is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_LAST_PRODUCT_UPDATE, -1);
    }

    public static void writeLastProductUpdate(Context context, Long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Null, zero or negative values remove the key, so the next read reports -1 rather than a
        // stored non-positive time.
        if (value != null && value > 0)
            preferences.edit().putLong(PREF_LAST_PRODUCT_UPDATE, value).apply();
        else
            preferences.edit().remove(PREF_LAST_PRODUCT_UPDATE).apply();
    }


    public static int readLastDatabaseVersion(Context context) {
        // 0 when no version has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_LAST_DATABASE_VERSION, 0);
    }

    public static void writeLastDatabaseVersion(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_LAST_DATABASE_VERSION, value).apply();
    }


    public static Long readNL20TicketsCheck(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // null means never checked; contains() keeps a stored 0 distinct from no value.
        return preferences.contains(PREF_NL20_TICKETS_CHECK) ? preferences.getLong(PREF_NL20_TICKETS_CHECK, 0) : null;
    }

    public static void writeNL20TicketsCheck(Context context, Long date) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Passing null removes the key, so readNL20TicketsCheck returns null again.
        if (date == null)
            preferences.edit().remove(PREF_NL20_TICKETS_CHECK).apply();
        else
            preferences.edit().putLong(PREF_NL20_TICKETS_CHECK, date).apply();
    }

}
