/*
 * Loads recommendations for a city and product and publishes the load progress as a State stream.
 * fetch_recommendations builds the API call and hands it to a CallExecutor whose callbacks clear
 * the held result and publish PROGRESS. They then publish RESULT_OK with the first list element,
 * DEFAULT for an empty or missing body, or ERROR on failure. Observers of subject_state read
 * result() once they see RESULT_OK.
 */
package com.galrotia.nlstore.module.products.recommendations;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ProductRecommendationsVM extends ViewModel {

    /**
     * A BehaviorSubject replays the latest state to each new subscriber, so a screen that
     * subscribes late still sees the current state; it starts at DEFAULT.
     */
    public final BehaviorSubject<State> subject_state = BehaviorSubject.createDefault(State.DEFAULT);

    private final NLApp app;
    private final NLApi api;
    private ProductRecommendationsResponse result;

    private final CallExecutor<List<ProductRecommendationsResponse>> executor_recommendations = new CallExecutor<List<ProductRecommendationsResponse>>() {
        @Override
        protected void onStart() {
            // Cleared before each load so that result() returns null rather than the previous data
            // while PROGRESS is shown.
            result = null;
            subject_state.onNext(State.PROGRESS);
        }

        @Override
        protected void onResponse(Call<List<ProductRecommendationsResponse>> call, Response<List<ProductRecommendationsResponse>> response) {
            final List<ProductRecommendationsResponse> entities = response.body();
            // Only the first element is kept: a body with three entries keeps entities.get(0) and
            // drops the other two. An empty list is handled like a missing body and reverts to
            // DEFAULT.
            if (entities != null && entities.size() > 0) {
                result = entities.get(0);
                subject_state.onNext(State.RESULT_OK);
            } else {
                subject_state.onNext(State.DEFAULT);
            }
        }

        @Override
        protected void onFailure(Call<List<ProductRecommendationsResponse>> call, Throwable t) {
            subject_state.onNext(State.ERROR);
        }
    };

    public ProductRecommendationsVM(NLApp app) {
        this.app = app;
        this.api = app.getNlApi();
    }

    public void fetch_recommendations(int city_id, int product_id) {
        Call<List<ProductRecommendationsResponse>> call = api.get_product_recommendations(city_id, product_id);
        executor_recommendations.start(call, true);
    }

    /**
     * Returns to the initial state without touching the executor, so a call already running can
     * still publish its outcome afterwards.
     */
    public void reset() {
        result = null;
        subject_state.onNext(State.DEFAULT);
    }

    public ProductRecommendationsResponse result() {
        return result;
    }

    public enum State {
        DEFAULT,
        PROGRESS,
        RESULT_OK,
        ERROR;
    }

}
