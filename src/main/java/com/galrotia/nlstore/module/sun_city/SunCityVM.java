/*
 * Keeps screen state for three server calls: getSC loads the active entry and the choices, postSC
 * sends the chosen type and sum, and deleteSC removes the active entry. All three share one
 * progress flag, so only one request runs at a time. Each emits false on subject when it starts,
 * and its callback updates sunCityActive, choices, error_message and fnx_message before emitting
 * again. Callers set the type and one sum first, subscribe through getSubject, and read the
 * getters after each emission.
 */
package com.galrotia.nlstore.module.sun_city;

import android.util.Log;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.ModuleVM;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SunCityVM extends ModuleVM {
    private static final String LOG_TAG = "SUN_CITY_VM";

    /**
     * Generic message shown when the GET or DELETE request fails, the POST gets an error status,
     * or the GET returns no body.
     */
    private static final String ERROR = "Ошибка";

    /**
     * This flag is set before each request and cleared in every callback. While it is true, any
     * further getSC, postSC or deleteSC call returns at once and is dropped, not queued.
     */
    private boolean progress;

    private SunCityActive sunCityActive;
    private List<Integer> choices;
    private String error_message;
    private boolean fnx_message = false;

    /**
     * Of all emissions here, only getSC's onResponse sends true, whether or not a body came back.
     * Request starts, every POST and DELETE callback, and the GET failure all send false.
     */
    private PublishSubject<Boolean> subject = PublishSubject.create();

    /**
     * These are the defaults for the next POST: type 2, no sum_choices and sum_other 300. After
     * either sum setter runs, exactly one of the two sums is non-null.
     */
    private Integer type = 2;
    private Integer sum_choices = null;
    private Integer sum_other = 300;

    public SunCityVM(NLApp app) {
        super(app);
    }

    public void getSC() {
        if (progress) {
            return;
        }

        progress = true;
        subject.onNext(false);

        api.getSunCity().enqueue(new Callback<SunCityGetResponse>() {
            @Override
            public void onResponse(Call<SunCityGetResponse> call, Response<SunCityGetResponse> response) {
                Log.d(LOG_TAG, "response.code() = " + response.code());

                SunCityGetResponse r = response.body();

                // Retrofit leaves body() null for error statuses. A non-2xx reply therefore sets
                // ERROR and keeps the previous sunCityActive and choices.
                if (r != null) {
                    sunCityActive = r.active;
                    choices = r.getChoices();
                    error_message = null;
                } else {
                    error_message = ERROR;
                }

                fnx_message = false;
                progress = false;
                subject.onNext(true);
            }

            @Override
            public void onFailure(Call<SunCityGetResponse> call, Throwable t) {
                Log.e(LOG_TAG, "RetrofitError: " + t.getMessage());
                error_message = ERROR;
                progress = false;
                subject.onNext(false);
            }
        });
    }

    public void postSC() {
        if (progress) {
            return;
        }

        progress = true;
        subject.onNext(false);

        SunCityPostRequest request = new SunCityPostRequest(type, sum_choices, sum_other);

        api.postSunCity(request).enqueue(new Callback<SunCityActive>() {
            // The value is captured when the call is enqueued, so calling setType during the
            // request does not change how its reply is handled. With type 1 the reply body is
            // ignored and sunCityActive keeps its old value.
            final boolean once = type == 1;

            @Override
            public void onResponse(Call<SunCityActive> call, Response<SunCityActive> response) {
                Log.d(LOG_TAG, "response.getStatus() = " + response.code());

                if (!response.isSuccessful()) {
                    error_message = ERROR;
                    progress = false;
                    subject.onNext(false);
                    return;
                }

                if (!once)
                    sunCityActive = response.body();
                error_message = null;
                // This is set only here, after a successful POST of any type. clearFnx, a later
                // GET response or a DELETE response resets it.
                fnx_message = true;
                progress = false;
                subject.onNext(false);
            }

            @Override
            public void onFailure(Call<SunCityActive> call, Throwable t) {
                Log.e(LOG_TAG, "RetrofitError: " + t.getMessage());
                // Unlike the other failure paths, this one stores the exception's own message
                // instead of ERROR.
                error_message = t.getMessage();
                progress = false;
                subject.onNext(false);
            }
        });
    }

    public void deleteSC() {
        if (progress) {
            return;
        }

        progress = true;
        subject.onNext(false);

        api.deleteSunCity().enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // This runs for any HTTP reply, error statuses included, because isSuccessful() is
                // not checked. Only a transport failure leaves sunCityActive in place.
                sunCityActive = null;
                error_message = null;
                fnx_message = false;
                progress = false;
                subject.onNext(false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(LOG_TAG, "RetrofitError: " + t.getMessage());
                error_message = ERROR;
                progress = false;
                subject.onNext(false);
            }
        });
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSumChoices(int sum_choices) {
        this.sum_choices = sum_choices;
        this.sum_other = null;
    }

    public void setSumOther(int sum_other) {
        this.sum_choices = null;
        this.sum_other = sum_other;
    }

    public Observable<Boolean> getSubject() {
        // Each subscriber first receives true, then only the values emitted after it subscribed,
        // because a PublishSubject does not replay earlier ones.
        return subject.startWith(true);
    }

    public void clearError() {
        error_message = null;
    }

    public void clearFnx() {
        fnx_message = false;
    }

    public SunCityActive getActive() {
        return sunCityActive;
    }

    public List<Integer> getChoices() {
        return choices;
    }

    public String getErrorMessage() {
        return error_message;
    }

    public Integer getSumChoices() {
        return sum_choices;
    }

    public Integer getSumOther() {
        return sum_other;
    }

    public Integer getType() {
        return type;
    }


    public boolean isFnx() {
        return fnx_message;
    }

    public boolean isProgress() {
        return progress;
    }
}
