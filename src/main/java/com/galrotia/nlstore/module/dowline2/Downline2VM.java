package com.galrotia.nlstore.module.dowline2;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs the downline search and keeps its last result for the list and card screens.
 */
public class Downline2VM extends ViewModel {

    /**
     * PROGRESS is emitted when a request starts; SUCCESSFUL and FAIL when it ends. Subscribers read
     * progress() and response() for the state.
     */
    public enum Event {
        PROGRESS, SUCCESSFUL, FAIL
    }

    private final NLApi api;

    /**
     * Keeps no last value. A screen that subscribes late reads progress() and response() instead
     * of waiting for an event.
     */
    private final PublishSubject<Event> subject = PublishSubject.create();

    private Downline2Response response;

    private final CallExecutor<Downline2Response> downline_executor = new CallExecutor<Downline2Response>() {
        @Override
        protected void onStart() {
            // Cleared at the start, so the previous search's rows are never shown during a new
            // search.
            response = null;
            subject.onNext(Event.PROGRESS);
        }

        @Override
        protected void onResponse(Call<Downline2Response> call, Response<Downline2Response> res) {
            // Set even on an error status. body() is null then, so response() is also null after a
            // failed answer.
            response = res.body();
            subject.onNext(res.isSuccessful() ? Event.SUCCESSFUL : Event.FAIL);
        }

        @Override
        protected void onFailure(Call<Downline2Response> call, Throwable t) {
            response = null;
            subject.onNext(Event.FAIL);
        }
    };

    public Downline2VM(NLApp app) {
        this.api = app.getNlApi();
    }

    public Observable<Event> getObservable() {
        return subject;
    }

    public boolean progress() {
        return downline_executor.progress();
    }

    /**
     * The last result; null while a request runs and after a failed one.
     */
    public Downline2Response response() {
        return response;
    }

    /**
     * A null list leaves its filter out of the query. A new search replaces one still running.
     */
    public void fetchDownline(int year, int month, Map<String, Object> params,
                              List<Integer> cities, List<String> exclusions, List<Integer> quals) {
        downline_executor.start(api.getDownline2(year, month, params, cities, exclusions, quals), true);
    }

}
