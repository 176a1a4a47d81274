/*
 * Loads the user's promo settings and promo tickets with two independent calls and signals
 * observers each time either call finishes. fetch sends both calls with the same token header, and
 * it runs on demand and after every successful login event from UserVM. Each executor stores its
 * body, or null on failure, then emits true on promo_subject. Observers read promo_response() and
 * promo_tickets() after each signal, and either may still be null because the two replies can
 * arrive in any order.
 */
package com.galrotia.nlstore.module.promo;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class PromoVM extends ViewModel {

    private final static String LOG_TAG = "PROMO_VM";

    private final NLApp app;
    private final NLApi api;
    private final UserVM userVM;
    /**
     * Kept so the login subscription can be disposed in onCleared; until then the subscriber
     * lambda holds a reference to this ViewModel.
     */
    private final Disposable ng_login_disposable;
    /**
     * A PublishSubject emits only to current subscribers and replays nothing; the value is always
     * true and serves only as a change signal.
     */
    private final PublishSubject<Boolean> promo_subject = PublishSubject.create();

    private PromoResponse promo_response;
    private List<PromoTicket> promo_tickets;

    private final CallExecutor<PromoResponse> promo_executor = new CallExecutor<PromoResponse>() {
        @Override
        protected void onStart() {
        }

        @Override
        protected void onResponse(Call<PromoResponse> call, Response<PromoResponse> response) {
            // Retrofit's body() is null for a non-2xx reply, so an error response also clears
            // promo_response.
            promo_response = response.body();
            promo_subject.onNext(true);
        }

        @Override
        protected void onFailure(Call<PromoResponse> call, Throwable t) {
            // Failure also emits, so observers refresh and find null.
            promo_response = null;
            Log.e(LOG_TAG, "promo_executor error: " + t.getMessage());
            promo_subject.onNext(true);
        }
    };

    private final CallExecutor<List<PromoTicket>> promo_tickets_executor = new CallExecutor<List<PromoTicket>>() {
        @Override
        protected void onStart() {
        }

        @Override
        protected void onResponse(Call<List<PromoTicket>> call, Response<List<PromoTicket>> response) {
            promo_tickets = response.body();
            promo_subject.onNext(true);
        }

        @Override
        protected void onFailure(Call<List<PromoTicket>> call, Throwable t) {
            promo_tickets = null;
            Log.e(LOG_TAG, "promo_tickets_executor error: " + t.getMessage());
            promo_subject.onNext(true);
        }
    };

    public PromoVM(NLApp app) {
        this.app = app;
        api = app.getNlApi();
        userVM = app.getUserVM();
        // Subscribing in the constructor means any later successful login triggers fetch without a
        // caller asking for it.
        ng_login_disposable = userVM.ng_login_observable().subscribe(event -> {
            if (event == UserVM.NgLoginEvent.NG_LOGIN_SUCCESS)
                fetch();
        });
    }

    public Observable<Boolean> observable() {
        // startWith(true) gives each new subscriber an immediate signal, so it reads whatever is
        // already stored before any fetch completes.
        return promo_subject.startWith(true);
    }

    public void fetch() {
        final String token = userVM.ng_token_header();
        promo_executor.start(api.ng_promo(token), true);
        // The two calls are independent, and neither waits for the other.
        promo_tickets_executor.start(api.ng_promo_tickets(token), true);
    }

    @Override
    protected void onCleared() {
        // Disposing stops login events from calling fetch on a cleared ViewModel.
        ng_login_disposable.dispose();
        super.onCleared();
    }

    public PromoResponse promo_response() {
        return promo_response;
    }

    public List<PromoTicket> promo_tickets() {
        return promo_tickets;
    }

}
