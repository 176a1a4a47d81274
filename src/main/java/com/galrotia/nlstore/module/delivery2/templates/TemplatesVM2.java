/*
 * Uses three CallExecutors, one for each template endpoint. Each turns its call's start, answer
 * and failure into events on the one shared subject. set_city stores the city filter that
 * fetch_list_template reads, so the list follows the last city chosen. A non-2xx answer and a
 * transport failure both end in the matching ERROR_ event with a null payload, and only the HTTP
 * code or the failure message is logged.
 */
package com.galrotia.nlstore.module.delivery2.templates;

import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.subjects.PublishSubject;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Delivery templates of the chosen city: list, save and delete. Every step is reported on
 * observable as a pair of the Event and its payload (the saved Template for RESULT_ADD, the
 * List<Template> for RESULT_LIST, otherwise null).
 */
public class TemplatesVM2 extends ViewModel {

    private static final String LOG_TAG = "TEMPLATES_VM2";

    /**
     * Three events for each operation: a PROGRESS_ event when the call starts, then a RESULT_ or
     * an ERROR_ event when it ends.
     */
    public enum Event {
        PROGRESS_ADD, RESULT_ADD, ERROR_ADD,
        PROGRESS_LIST, RESULT_LIST, ERROR_LIST,
        PROGRESS_DEL, RESULT_DEL, ERROR_DEL
    }

    private final NLApi api;

    /**
     * A PublishSubject does not replay events, so a screen has to subscribe before calling
     * set_city or post_template, or it misses the events sent earlier.
     */
    public final PublishSubject<Pair<Event, Object>> observable = PublishSubject.create();

    /**
     * City whose templates are listed; null lists them without a city filter.
     */
    private Integer city_id;

    /**
     * On success the payload is the saved Template as the backend returned it. A screen can take
     * its id or address from it without listing the templates again.
     */
    private final CallExecutor<Template> add_executor = new CallExecutor<Template>() {
        @Override
        protected void onStart() {
            observable.onNext(new Pair<>(Event.PROGRESS_ADD, null));
        }

        @Override
        protected void onResponse(Call<Template> call, Response<Template> response) {
            if (response.isSuccessful()) {
                observable.onNext(new Pair<>(Event.RESULT_ADD, response.body()));
            } else {
                Log.e(LOG_TAG, "post_template error: " + response.code());
                observable.onNext(new Pair<>(Event.ERROR_ADD, null));
            }
        }

        @Override
        protected void onFailure(Call<Template> call, Throwable t) {
            Log.e(LOG_TAG, "post_template error: " + t.getMessage());
            observable.onNext(new Pair<>(Event.ERROR_ADD, null));
        }
    };

    private final CallExecutor<List<Template>> list_executor = new CallExecutor<List<Template>>() {
        @Override
        protected void onStart() {
            observable.onNext(new Pair<>(Event.PROGRESS_LIST, null));
        }

        @Override
        protected void onResponse(Call<List<Template>> call, Response<List<Template>> response) {
            if (response.isSuccessful()) {
                observable.onNext(new Pair<>(Event.RESULT_LIST, response.body()));
            } else {
                Log.e(LOG_TAG, "fetch_list_template error: " + response.code());
                observable.onNext(new Pair<>(Event.ERROR_LIST, null));
            }
        }

        @Override
        protected void onFailure(Call<List<Template>> call, Throwable t) {
            Log.e(LOG_TAG, "fetch_list_template error: " + t.getMessage());
            observable.onNext(new Pair<>(Event.ERROR_LIST, null));
        }
    };

    /**
     * A successful delete emits RESULT_DEL without reading the body. Nothing here reloads the
     * list, so the caller has to call fetch_list_template to see the removal.
     */
    private final CallExecutor<ResponseBody> delete_executor = new CallExecutor<ResponseBody>() {
        @Override
        protected void onStart() {
            observable.onNext(new Pair<>(Event.PROGRESS_DEL, null));
        }

        @Override
        protected void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                observable.onNext(new Pair<>(Event.RESULT_DEL, null));
            } else {
                Log.e(LOG_TAG, "delete_template error: " + response.code());
                observable.onNext(new Pair<>(Event.ERROR_DEL, null));
            }
        }

        @Override
        protected void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e(LOG_TAG, "delete_template error: " + t.getMessage());
            observable.onNext(new Pair<>(Event.ERROR_DEL, null));
        }
    };

    public TemplatesVM2(NLApp app) {
        this.api = app.getNlApi();
    }

    /**
     * Chooses the city and loads its templates.
     */
    public void set_city(int city_id) {
        // The field is set before the fetch because fetch_list_template reads city_id when it
        // builds the call.
        this.city_id = city_id;
        fetch_list_template();
    }

    public void fetch_list_template() {
        // Passing true lets a newer list request take the place of one still running, so changing
        // the city quickly does not leave the old city's list to arrive last.
        list_executor.start(api.getTemplateList(city_id), true);
    }

    /**
     * One save at a time: a second call while a save is running is refused.
     */
    public void post_template(TemplateForm form) {
        add_executor.start(api.postTemplate(form), false);
    }

    public void delete_template(Integer id) {
        // Passing false means a delete started while another is still running is refused, so the
        // id given in that call is not deleted.
        delete_executor.start(api.deleteTemplate(id), false);
    }

}
