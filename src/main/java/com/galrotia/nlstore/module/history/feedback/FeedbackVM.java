/*
 * Sends order (service) and product feedback requests through NLApi and publishes each result on
 * one of four PublishSubjects. Each item is a pair of the invoice id and the response body. Each
 * enqueued Retrofit call ends in exactly one of onResponse or onFailure, so every call produces
 * one emission; failures show up as a null second element. The post calls attach the cookie and
 * CSRF token from CookieMonster. A PublishSubject delivers only to observers that are already
 * subscribed, so callers must subscribe before starting a request or they will miss its result.
 */
package com.galrotia.nlstore.module.history.feedback;

import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.cookies.CookieMonster;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.subjects.PublishSubject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackVM extends ViewModel {
    private static final String LOG_TAG = "FEEDBACK_VM";
    private final NLApp app;
    private final NLApi api;
    private final CookieMonster cookieMonster;

    /**
     * Emits once per getOrderFeedback call. The invoice id is echoed back so subscribers can match
     * replies when several invoices are in flight.
     */
    public final PublishSubject<Pair<Long, FeedbackOrderResponse>> order_get_subject
            = PublishSubject.create();
    public final PublishSubject<Pair<Long, FeedbackOrderResponse>> order_post_subject
            = PublishSubject.create();

    public final PublishSubject<Pair<Long, FeedbackProductResponse>> product_get_subject
            = PublishSubject.create();
    public final PublishSubject<Pair<Long, FeedbackProductResponse>> product_post_subject
            = PublishSubject.create();

    /**
     * The API and cookie holder are fetched from the app once, here, and reused for every later
     * call.
     */
    public FeedbackVM(NLApp app) {
        this.app = app;
        this.api = app.getNlApi();
        this.cookieMonster = app.getCookieMonster();
    }

    public void getOrderFeedback(final long invoice_id) {
        Call call = api.getServiceFeedback(invoice_id);
        call.enqueue(new Callback<FeedbackOrderResponse>() {
            @Override
            public void onResponse(Call<FeedbackOrderResponse> call, Response<FeedbackOrderResponse> response) {
                // Retrofit returns a null body for non-2xx responses, so an HTTP error reaches
                // subscribers the same way as a network failure.
                order_get_subject.onNext(new Pair<>(invoice_id, response.body()));
            }

            @Override
            public void onFailure(Call<FeedbackOrderResponse> call, Throwable t) {
                // Covers transport and conversion errors. The Throwable is dropped, so subscribers
                // cannot tell this case apart from an HTTP error.
                order_get_subject.onNext(new Pair<>(invoice_id, null));
            }
        });
    }

    public void postOrderFeedback(final long invoice_id, FeedbackOrderRequest data) {
        // The cookie and CSRF token are read when the call is made, so whatever values
        // CookieMonster holds at that moment are the ones sent.
        Call call = api.postServiceFeedback(
                invoice_id,
                cookieMonster.getCookieForPost(), cookieMonster.getCsrftoken(), data);
        call.enqueue(new Callback<FeedbackOrderResponse>() {
            @Override
            public void onResponse(Call<FeedbackOrderResponse> call, Response<FeedbackOrderResponse> response) {
                order_post_subject.onNext(new Pair<>(invoice_id, response.body()));
            }

            @Override
            public void onFailure(Call<FeedbackOrderResponse> call, Throwable t) {
                order_post_subject.onNext(new Pair<>(invoice_id, null));
            }
        });
    }

    public final void getProductFeedback(final long invoice_id) {
        Call call = api.getProductFeedback(invoice_id);
        call.enqueue(new Callback<FeedbackProductResponse>() {
            @Override
            public void onResponse(Call<FeedbackProductResponse> call, Response<FeedbackProductResponse> response) {
                // Logging only; the null body is still emitted below, so subscribers must handle
                // null.
                if (response.body() == null) Log.e(LOG_TAG, "NULL RESPONSE ??????????");
                product_get_subject.onNext(new Pair<>(invoice_id, response.body()));
            }

            @Override
            public void onFailure(Call<FeedbackProductResponse> call, Throwable t) {
                // A failure emits the same null payload as a null body, so the two cases are told
                // apart only in the log.
                Log.e(LOG_TAG, "NULL RESPONSE ?????????? " + t.getMessage());
                product_get_subject.onNext(new Pair<>(invoice_id, null));
            }
        });
    }

    public final void postProductFeedback(final long invoice_id, FeedbackProductRequest data) {
        Call call = api.postProductFeedback(
                invoice_id,
                cookieMonster.getCookieForPost(), cookieMonster.getCsrftoken(), data);
        call.enqueue(new Callback<FeedbackProductResponse>() {
            @Override
            public void onResponse(Call<FeedbackProductResponse> call, Response<FeedbackProductResponse> response) {
                FeedbackProductResponse body = response.body();
                product_post_subject.onNext(new Pair<>(invoice_id, body));
            }

            @Override
            public void onFailure(Call<FeedbackProductResponse> call, Throwable t) {
                product_post_subject.onNext(new Pair<>(invoice_id, null));
            }
        });
    }
}
