package com.galrotia.nlstore.module.nl_tickets;

import android.util.Log;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.dowline2.Downline2Response;
import com.galrotia.nlstore.module.user.Profile;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Response;

/**
 * Decides on a background thread whether to offer the current manager a ticket. At most one offer
 * is made per 48 hours, and none after the end date.
 */
@Deprecated
public class NL20VM {
    private static final String LOG_TAG = "NL20VM";

    private final NLApp app;
    private final NLApi api;

    /**
     * Only these qualification levels are requested in the April and May downline queries.
     */
    private final ArrayList<Integer> quals = new ArrayList<Integer>() {{
        this.add(3);
        this.add(5);
        this.add(6);
        this.add(7);
        this.add(8);
        this.add(10);
        this.add(11);
        this.add(12);
        this.add(13);
        this.add(14);
        this.add(15);
        this.add(16);
    }};

    /**
     * Parameters for the final personal-volume query; they are used only there.
     */
    private final HashMap<String, Object> params = new HashMap<String, Object>() {{
        this.put("priv_limit_from", 200);
        this.put("use_priv_limit", "1");
    }};

    /**
     * 48 * 60 * 60 * 1000 = 172,800,000 ms.
     */
    private final long period = 48 * 60 * 60 * 1000; // 48 hours

    private final long end;

    public NL20VM(NLApp app) {

        Calendar c = Calendar.getInstance();
        // Only the date is set, so the time of day is taken from the moment of construction.
        c.set(2021, Calendar.JUNE, 11);
        end = c.getTimeInMillis();

        this.app = app;
        this.api = app.getNlApi();
    }

    public Single<Boolean> check() {
        Log.d(LOG_TAG, "стартуем?");

        return Single.just(true).subscribeOn(Schedulers.io()).map(value -> {

            // This is a blocking call; it is valid here only because the map runs on
            // Schedulers.io().
            Response<Profile> info_re = api.getLoggedUserInfo().execute();

            Profile profile = info_re.body();

            //noinspection ConstantConditions
            if(profile == null || profile.usertype != Profile.UserType.MANAGER) {
                Log.e(LOG_TAG, "это не менеджер (или провал запроса?)");
                return false;
            }

            // The server's Date header is used for "now" so that a wrong device clock does not
            // move the cutoff or the 48-hour window.
            String str_date = info_re.headers().get("Date");

            if(str_date == null || str_date.isEmpty()) {
                Log.e(LOG_TAG, "не удалось определить время сервера (хидер)");
                return false;
            }

            long now = Date.parse(str_date);

            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, 2021);

            // A null value means no offer was ever recorded, so only the end date can block the
            // check.
            Long last_time = NLPrefs.readNL20TicketsCheck(app);

            // The end-date check and the cooldown check both use server time. For example, a saved
            // time of T blocks the offer until T + 172,800,000.
            if(now >= end || (last_time != null && now - last_time < period)) {
                Log.d(LOG_TAG, "уже неактуально или уже предлагали менее 2 дней назад");
                return false;
            }

            // April qualifications
            check: {
                Downline2Response downline = api.getDownline2(
                        2021,
                        4,
                        new HashMap<String, Object>() {{
                            this.put("use_quals", "1");
                        }},
                        null,
                        null,
                        quals
                ).execute().body();

                if(downline == null || downline.downline == null)
                    break check;

                for(Downline2Response.Item item : downline.downline) {

                    // Only the row for the logged-in manager matters.
                    if(!item.manager.equals(profile.id))
                        continue;

                    if(!item.with_tickets) {
                        // The time is saved before returning true, which starts the 48-hour
                        // cooldown.
                        NLPrefs.writeNL20TicketsCheck(app, now);
                        Log.d(LOG_TAG, "квалификация апрель: " + item.qualification + " и до сих пор без билета. Предлагаем!");
                        return true;
                    }

                    // The manager's row was found but already has tickets, so the other rows are
                    // not scanned.
                    break;
                }
            }

            // May qualifications
            check: {
                Downline2Response downline = api.getDownline2(
                        2021,
                        5,
                        new HashMap<String, Object>() {{
                            this.put("use_quals", "1");
                        }},
                        null,
                        null,
                        quals
                ).execute().body();

                if(downline == null || downline.downline == null)
                    break check;

                for(Downline2Response.Item item : downline.downline) {

                    if(!item.manager.equals(profile.id))
                        continue;

                    if(!item.with_tickets) {
                        NLPrefs.writeNL20TicketsCheck(app, now);
                        Log.d(LOG_TAG, "квалификация май: " + item.qualification + " и до сих пор без билета. Предлагаем!");
                        return true;
                    }

                    break;
                }
            }

            // May personal volume
            Downline2Response downline = api.getDownline2(
                    2021,
                    5,
                    params,
                    null,
                    null,
                    null
            ).execute().body();

            if(downline == null || downline.downline == null) {
                Log.d(LOG_TAG, "менеджер не подошёл ни по одному условию");
                return false;
            }

            for(Downline2Response.Item item : downline.downline) {

                if(!item.manager.equals(profile.id))
                    continue;

                if(!item.with_tickets) {
                    NLPrefs.writeNL20TicketsCheck(app, now);
                    Log.d(LOG_TAG, "личый объём май: " + item.PV + " и до сих пор без билета. Предлагаем!");
                    return true;
                }

                break;
            }

            Log.d(LOG_TAG, "менеджер не подошёл ни по одному условию");

            return false;
        }).observeOn(AndroidSchedulers.mainThread());
    }
}
