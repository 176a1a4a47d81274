package com.galrotia.nlstore.module.starter_offers;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Loads the starter offers of a city. The result and the progress flag are posted to LiveData,
 * so they may be set from any thread.
 */
public class StarterOffersVM extends ViewModel {

    private final static String LOG_TAG = "STARTER_OFFERS_VM";

    private final NLApi api;

    /**
     * Null after a failed or body-less response.
     */
    public final MutableLiveData<StartOffersResponse> starter_offers_ld = new MutableLiveData<>();
    /**
     * True while a request runs; unset until the first fetch.
     */
    public final MutableLiveData<Boolean> starter_offers_progress_ld = new MutableLiveData<>();

    private final CallExecutor<StartOffersResponse> starter_offers_executor = new CallExecutor<StartOffersResponse>() {
        @Override
        protected void onStart() {
            // Posted before the request starts, so the screen can show progress at once.
            starter_offers_progress_ld.postValue(true);
        }

        @Override
        protected void onResponse(Call<StartOffersResponse> call, Response<StartOffersResponse> response) {
            // Retrofit gives a null body for a non-2xx reply, so an HTTP error also reaches
            // observers as null.
            starter_offers_ld.postValue(response.body());
            starter_offers_progress_ld.postValue(false);
        }

        @Override
        protected void onFailure(Call<StartOffersResponse> call, Throwable t) {
            // getMessage() may be null; the log then reads "null".
            Log.e(LOG_TAG, "starter_offers_executor error: " + t.getMessage());
            // Null tells observers the load failed, the same as a body-less reply.
            starter_offers_ld.postValue(null);
            starter_offers_progress_ld.postValue(false);
        }
    };

    public StarterOffersVM(NLApp app) {
        this.api = app.getNlApi();
    }

    /**
     * A new request replaces one still running, e.g. a pull-to-refresh during the first load.
     */
    public void fetch_starter_offers(int city_id) {
        starter_offers_executor.start(api.getStarterOffers(city_id), true);
    }

}
