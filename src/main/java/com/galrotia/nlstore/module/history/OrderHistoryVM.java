/*
 * Loads order history lists, document details and order QR codes through NLApi, with one
 * CallExecutor per request kind. History and QR results are kept in fields, while detail bodies
 * are pushed on subject_details. Progress is signalled as Event values on subject, and
 * event_observable gives each new subscriber DEFAULT before the live events. A SIGN_OK from UserVM
 * drops the cached history, and clear disposes that subscription. A 403 on a history or details
 * call emits NEED_LOGIN and logs the user out.
 */
package com.galrotia.nlstore.module.history;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.user.UserVM;
import com.galrotia.nlstore.module.user.client_list.ClientListItemResponse;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class OrderHistoryVM extends ViewModel {
    final private NLApp app;
    final private NLApi api;
    final private UserVM userVM;
    private static final String LOG_TAG = "ORDER_HISTORY_VM";

    public enum Event {
        HISTORY, ERROR, DETAILS, DEFAULT, NEED_LOGIN,
        QR
    }

    final private PublishSubject<Event> subject = PublishSubject.create();
    final public Observable<Event> event_observable = subject.startWith(Event.DEFAULT);
    private final Disposable user_observer;


    public OrderHistoryVM(NLApp app) {
        super();
        this.app = app;
        api = app.getNlApi();
        userVM = app.getUserVM();
        // The subscription is kept so that clear() can dispose it. Until then, the UserVM
        // observable holds this lambda and through it this ViewModel.
        user_observer = userVM.getObservable().subscribe(event -> {
            if (event == UserVM.Event.SIGN_OK) {
                history = null;
            }
        });
    }

    private final CallExecutor<NgOrderHistoryResponse> history_call_executor = new CallExecutor<NgOrderHistoryResponse>() {
        @Override protected void onStart() {
            // HISTORY is emitted here and again after the response, so the same event marks both
            // the start and the end of a load.
            subject.onNext(Event.HISTORY);
        }

        @Override protected void onResponse(Call<NgOrderHistoryResponse> call, Response<NgOrderHistoryResponse> response) {
            // After a 403 the body is still stored. Retrofit gives a null body for non-2xx
            // responses, so history becomes null and HISTORY still fires after NEED_LOGIN.
            if (response.code() == 403) {
                subject.onNext(Event.NEED_LOGIN);
                app.getUserVM().logout();
            }
            history = response.body();
            subject.onNext(Event.HISTORY);
        }

        @Override protected void onFailure(Call<NgOrderHistoryResponse> call, Throwable t) {
            // A failure leaves any earlier history in place and only emits ERROR.
            subject.onNext(Event.ERROR);
        }
    };

    private NgOrderHistoryResponse history;

    /**
     * Picks the archive endpoint or the current one. The search number and the month and year
     * filters may be null and are passed through unchanged.
     */
    public void fetch_history(boolean archive_flag, Long search_number, Integer month_filter, Integer year_filter) {
        if (archive_flag) {
            history_call_executor.start(api.get_ng_my_orders_archive(userVM.ng_token_header(), search_number, month_filter, year_filter), true);
        } else {
            history_call_executor.start(api.get_ng_my_orders(userVM.ng_token_header(), search_number, month_filter, year_filter), true);
        }
    }

    public boolean progress_history() {
        return history_call_executor.progress();
    }

    /**
     * Prefers the order id. The invoice id is a string that is parsed to a long, and a non-numeric
     * value is only logged. When both ids are null, nothing is requested and no event fires.
     */
    public void fetch_details(ClientListItemResponse.Purchase document) {
        if (document.order_id != null) {
            fetch_order_details(document.order_id);
        } else if (document.invoice_id != null) {
            try {
                fetch_invoice_details(Long.parseLong(document.invoice_id));
            } catch (Exception ignore) {
                Log.e(LOG_TAG, "fetch_details() invalid invoice_id ?? = " + document.invoice_id);
            }
        }
    }

    /**
     * Carries only non-null detail bodies. A 403 or a failed call emits just the DETAILS event and
     * nothing here.
     */
    public final PublishSubject<OrderHistoryDetailsResponse> subject_details = PublishSubject.create();
    private final CallExecutor<OrderHistoryDetailsResponse> details_call_executor = new CallExecutor<OrderHistoryDetailsResponse>() {
        @Override protected void onStart() {
            subject.onNext(Event.DETAILS);
        }

        @Override protected void onResponse(Call<OrderHistoryDetailsResponse> call, Response<OrderHistoryDetailsResponse> response) {
            if (response.code() == 403) {
                subject.onNext(Event.NEED_LOGIN);
                app.getUserVM().logout();
            }

            OrderHistoryDetailsResponse body = response.body();
            if (body != null) {
                subject_details.onNext(body);
            }
            subject.onNext(Event.DETAILS);
        }

        @Override protected void onFailure(Call<OrderHistoryDetailsResponse> call, Throwable t) {
            // A failure emits DETAILS rather than ERROR, so to observers it looks like a finished
            // load that produced no body.
            subject.onNext(Event.DETAILS);
        }
    };

    public void fetch_order_details(long order_id) {
        details_call_executor.start(api.getOrderHistoryDetails(OrderHistoryDocumentType.ORDER, order_id), true);
    }
    public void fetch_invoice_details(long invoice_id) {
        details_call_executor.start(api.getOrderHistoryDetails(OrderHistoryDocumentType.INVOICE, invoice_id), true);
    }

    /**
     * Disposes only the UserVM subscription; running calls and the subjects are left as they are.
     */
    public void clear() {
        Log.d(LOG_TAG, "clear()");
        if (user_observer != null) user_observer.dispose();
    }

    // QRs

    private final CallExecutor<List<OrderQR>> qrs_executor = new CallExecutor<List<OrderQR>>() {
        @Override protected void onStart() {
            // Resetting qrs at the start means qrs() returns null while a request runs. It stays
            // null after a failure, because onFailure emits nothing.
            qrs = null;
        }
        @Override protected void onResponse(Call<List<OrderQR>> call, Response<List<OrderQR>> response) {
            qrs = response.body();
            subject.onNext(Event.QR);
        }

        @Override protected void onFailure(Call<List<OrderQR>> call, Throwable t) {
        }
    };

    private List<OrderQR> qrs;

    public void fetch_qrs(List<Long> order_ids) {
        // Cancels any running QR request first. If the token or ids are then missing, the method
        // returns with nothing pending and onStart never runs, so qrs keeps its last value.
        qrs_executor.cancel();

        String token = userVM.ng_token_header();
        if (token == null || order_ids == null || order_ids.isEmpty()) {
            return;
        }

        qrs_executor.start(api.my_orders_qr(token, order_ids), true);
    }

    public NgOrderHistoryResponse history() {
        return history;
    }

    public List<OrderQR> qrs() {
        return qrs;
    }

}
