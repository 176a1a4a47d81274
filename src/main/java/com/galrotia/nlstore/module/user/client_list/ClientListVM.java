/*
 * View model behind the client list screen: it fetches the whole list, one client's details and a
 * comment update through NLApi, each through its own CallExecutor. All three executors report
 * their start and outcome as Event values on one PublishSubject. A screen subscribes to
 * event_observable() and then reads the matching result: list_data, item_response() or
 * patch_response_client(). A list response also replaces date with the value of the server's Date
 * header.
 */
package com.galrotia.nlstore.module.user.client_list;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ClientListVM extends ViewModel {
    private final NLApp app;
    private final NLApi api;

    /**
     * Starts as the device time at construction. Each list response replaces it with the parsed
     * Date header, which is null when that header is missing or cannot be parsed.
     */
    private Date date = new Date();

    /**
     * A PublishSubject only forwards events emitted after subscription, so a screen that
     * subscribes late misses an earlier RESULT or FAIL.
     */
    private final PublishSubject<Event> event_observable = PublishSubject.create();

    public final MutableLiveData<ClientListResponse> list_data = new MutableLiveData<>();
    private final CallExecutor<ClientListResponse> list_executor = new CallExecutor<ClientListResponse>() {
        @Override
        protected void onStart() {
            event_observable.onNext(Event.LIST_PROGRESS);
        }

        @Override
        protected void onResponse(Call<ClientListResponse> call, Response<ClientListResponse> response) {
            // Retrofit gives a null body for a non-2xx reply, so an error status posts null to
            // observers. postValue applies the value later on the main thread, so a LIST_RESULT
            // handler that reads list_data directly can still see the previous value.
            list_data.postValue(response.body());
            date = response.headers().getDate("Date");
            event_observable.onNext(response.isSuccessful() ? Event.LIST_RESULT : Event.LIST_FAIL);
        }

        @Override
        protected void onFailure(Call<ClientListResponse> call, Throwable t) {
            // A transport failure leaves list_data and date holding their previous values.
            event_observable.onNext(Event.LIST_FAIL);
        }
    };

    private ClientListItemResponse item_response;
    private final CallExecutor<ClientListItemResponse> item_executor = new CallExecutor<ClientListItemResponse>() {
        @Override
        protected void onStart() {
            event_observable.onNext(Event.ITEM_PROGRESS);
        }

        @Override
        protected void onResponse(Call<ClientListItemResponse> call, Response<ClientListItemResponse> response) {
            item_response = response.body();
            // item_response is overwritten even when ITEM_FAIL follows, and becomes null for a
            // non-2xx reply.
            event_observable.onNext(response.isSuccessful() ? Event.ITEM_RESULT : Event.ITEM_FAIL);
        }

        @Override
        protected void onFailure(Call<ClientListItemResponse> call, Throwable t) {
            item_response = null;
            event_observable.onNext(Event.ITEM_FAIL);
        }
    };

    private Client patch_response_client;
    private final CallExecutor<Client> patch_executor = new CallExecutor<Client>() {
        @Override
        protected void onStart() {
            event_observable.onNext(Event.PATCH_PROGRESS);
        }

        @Override
        protected void onResponse(Call<Client> call, Response<Client> response) {
            patch_response_client = response.body();
            event_observable.onNext(response.isSuccessful() ? Event.PATCH_RESULT : Event.PATCH_FAIL);
        }

        @Override
        protected void onFailure(Call<Client> call, Throwable t) {
            patch_response_client = null;
            event_observable.onNext(Event.PATCH_FAIL);
        }
    };

    public ClientListVM(NLApp app) {
        this.app = app;
        this.api = app.getNlApi();
    }

    public void get_list(){
        list_executor.start(api.getClientList(), false);
    }

    public void get_item(String client_id){
        item_executor.start(api.getClientListItem(client_id), true);
    }
    public boolean progress_item(){
        return item_executor.progress();
    }

    public void patch_item(String client_id, String comment){
        patch_executor.start(api.patchClientListItem(client_id, new ClientListItemRequest(comment)), true);
    }
    public boolean progress_patch(){
        return patch_executor.progress();
    }

    public Date date(){
        return date;
    }

    /**
     * Each call emits its PROGRESS value when it starts. It then emits RESULT for a 2xx reply, or
     * FAIL for a non-2xx reply or a transport error.
     */
    public static enum Event {LIST_PROGRESS, LIST_RESULT, LIST_FAIL, ITEM_PROGRESS, ITEM_RESULT, ITEM_FAIL, PATCH_PROGRESS, PATCH_RESULT, PATCH_FAIL}

    public Observable<Event> event_observable(){
        return event_observable;
    }

    public ClientListItemResponse item_response() {
        return item_response;
    }

    public Client patch_response_client() {
        return patch_response_client;
    }
}
