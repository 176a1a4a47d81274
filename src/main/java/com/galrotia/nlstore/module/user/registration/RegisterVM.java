/*
 * View model for the registration flows. It runs seven server calls (registration metadata,
 * manager registration, card list, card submission, two client registration steps and CIC
 * creation), each through its own CallExecutor using the api inherited from ModuleVM. Each
 * executor clears its result field on start, stores the reply body on response, and emits its
 * Event on the shared observable both at start and at finish. A screen calls a start method,
 * listens for the event and reads the paired getter, which stays null until a 2xx body arrives.
 */
package com.galrotia.nlstore.module.user.registration;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.module.ModuleVM;
import com.galrotia.nlstore.network.CallExecutor;

import io.reactivex.subjects.PublishSubject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterVM extends ModuleVM {
    public RegisterVM(NLApp app) {
        super(app);
    }

    /**
     * One value per call. The same value is emitted at start and at completion, so the event alone
     * does not tell them apart.
     */
    public enum Event {
        REG_METADATA, REG_MANAGER, GET_CARDS, ADD_CARDS, CLIENT_REG_STEP1, CLIENT_REG_STEP2, CIC_CREATE
    }

    /**
     * Public PublishSubject shared by all seven executors; subscribers only receive events sent
     * after they subscribe.
     */
    public final PublishSubject<Event> observable = PublishSubject.create();

    private RegisterMetadata reg_metadata_response;
    private final CallExecutor<RegisterMetadata> reg_metadata_executor = new CallExecutor<RegisterMetadata>() {
        @Override
        protected void onStart() {
            // Clearing the field here means a getter read after this event never returns the
            // previous call's result.
            reg_metadata_response = null;
            observable.onNext(Event.REG_METADATA);
        }

        @Override
        protected void onResponse(Call<RegisterMetadata> call, Response<RegisterMetadata> response) {
            // Retrofit returns a null body for non-2xx replies, so an error status leaves the
            // field null, just as a transport failure does.
            reg_metadata_response = response.body();
            observable.onNext(Event.REG_METADATA);
        }

        @Override
        protected void onFailure(Call<RegisterMetadata> call, Throwable t) {
            // The field keeps the null that onStart set.
            observable.onNext(Event.REG_METADATA);
        }
    };

    private AuthSelfRegisterResponse auth_self_register_response;
    private final CallExecutor<AuthSelfRegisterResponse> auth_self_register_call_executor = new CallExecutor<AuthSelfRegisterResponse>() {
        @Override
        protected void onStart() {
            auth_self_register_response = null;
            observable.onNext(Event.REG_MANAGER);
        }

        @Override
        protected void onResponse(Call<AuthSelfRegisterResponse> call, Response<AuthSelfRegisterResponse> response) {
            auth_self_register_response = response.body();
            observable.onNext(Event.REG_MANAGER);
        }

        @Override
        protected void onFailure(Call<AuthSelfRegisterResponse> call, Throwable t) {
            observable.onNext(Event.REG_MANAGER);
        }
    };

    private CardsResponse cardsResponse;
    private final CallExecutor<CardsResponse> get_cards_executor = new CallExecutor<CardsResponse>() {
        @Override
        protected void onStart() {
            cardsResponse = null;
            observable.onNext(Event.GET_CARDS);
        }

        @Override
        protected void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
            cardsResponse = response.body();
            observable.onNext(Event.GET_CARDS);
        }

        @Override
        protected void onFailure(Call<CardsResponse> call, Throwable t) {
            observable.onNext(Event.GET_CARDS);
        }
    };

    private StatusCards add_cards_status;
    private final CallExecutor<StatusCards> add_cards_status_executor = new CallExecutor<StatusCards>() {
        @Override
        protected void onStart() {
            add_cards_status = null;
            observable.onNext(Event.ADD_CARDS);
        }

        @Override
        protected void onResponse(Call<StatusCards> call, Response<StatusCards> response) {
            add_cards_status = response.body();
            observable.onNext(Event.ADD_CARDS);
        }

        @Override
        protected void onFailure(Call<StatusCards> call, Throwable t) {
            observable.onNext(Event.ADD_CARDS);
        }
    };

    private StatusClient client_statusClient;
    private final CallExecutor<StatusClient> client_status_executor = new CallExecutor<StatusClient>() {
        @Override
        protected void onStart() {
            client_statusClient = null;
            observable.onNext(Event.CLIENT_REG_STEP1);
        }

        @Override
        protected void onResponse(Call<StatusClient> call, Response<StatusClient> response) {
            client_statusClient = response.body();
            observable.onNext(Event.CLIENT_REG_STEP1);
        }

        @Override
        protected void onFailure(Call<StatusClient> call, Throwable t) {
            observable.onNext(Event.CLIENT_REG_STEP1);
        }
    };

    private AddNewClientResponse add_new_client_response;
    private final CallExecutor<AddNewClientResponse> add_new_client_executor = new CallExecutor<AddNewClientResponse>() {
        @Override
        protected void onStart() {
            add_new_client_response = null;
            observable.onNext(Event.CLIENT_REG_STEP2);
        }

        @Override
        protected void onResponse(Call<AddNewClientResponse> call, Response<AddNewClientResponse> response) {
            add_new_client_response = response.body();
            observable.onNext(Event.CLIENT_REG_STEP2);
        }

        @Override
        protected void onFailure(Call<AddNewClientResponse> call, Throwable t) {
            observable.onNext(Event.CLIENT_REG_STEP2);
        }
    };

    private CicCreateResponse cic_create_response;
    private final CallExecutor<CicCreateResponse> cic_create_executor = new CallExecutor<CicCreateResponse>() {
        @Override
        protected void onStart() {
            cic_create_response = null;
            observable.onNext(Event.CIC_CREATE);
        }

        @Override
        protected void onResponse(Call<CicCreateResponse> call, Response<CicCreateResponse> response) {
            cic_create_response = response.body();
            observable.onNext(Event.CIC_CREATE);
        }

        @Override
        protected void onFailure(Call<CicCreateResponse> call, Throwable t) {
            // Nulls the field again, which matches what the other executors get from their onStart
            // reset.
            cic_create_response = null;
            observable.onNext(Event.CIC_CREATE);
        }
    };

    /**
     * Every start method here passes false as CallExecutor's second argument, while ClientListVM
     * passes true for its item and patch calls. The reply is read with get_reg_metadata_response()
     * after REG_METADATA.
     */
    public void fetch_reg_metadata(String client_card){
        reg_metadata_executor.start(api.getRegisterMetadata(client_card), false);
    }

    public boolean progress_reg_metadata(){
        return reg_metadata_executor.progress();
    }

    /**
     * The reply is read with get_auth_self_register_response(), whose isOk(), getErrors() and
     * getSeparatedErrors() interpret it. Events arrive as REG_MANAGER.
     */
    public void register_manager(Map<String, String> registration_data){
        auth_self_register_call_executor.start(api.registerManager(registration_data), false);
    }

    public boolean progress_auth_self_register_response(){
        return auth_self_register_call_executor.progress();
    }

    /**
     * The card list is read through getCardsResponse() after the completing GET_CARDS event.
     */
    public void fetch_cards(){
        get_cards_executor.start(api.getAvailableCards(), false);
    }

    public boolean progress_get_cards(){
        return get_cards_executor.progress();
    }

    /**
     * The result comes back as StatusCards through get_add_cards_status(), under the ADD_CARDS
     * event.
     */
    public void post_cards(Map<String, String> cardList){
        add_cards_status_executor.start(api.registerNewCards(cardList), false);
    }

    public boolean progress_add_cards_status(){
        return add_cards_status_executor.progress();
    }


    /**
     * Passes a map such as RegisterClientRequest.registrationData() to registerClient. Completion
     * shows up as CLIENT_REG_STEP1, and the reply is read through get_client_status().
     */
    public void reg_client1(Map<String, String> red_data){
        client_status_executor.start(api.registerClient(red_data), false);
    }

    public boolean progress_client_status() {
        return client_status_executor.progress();
    }

    /**
     * Sends the code to confirmClientRegistration. Completion shows up as CLIENT_REG_STEP2, and
     * the reply is read through get_add_new_client_response().
     */
    public void reg_client2(String code){
        add_new_client_executor.start(api.confirmClientRegistration(code), false);
    }

    public boolean progress_add_new_client() {
        return add_new_client_executor.progress();
    }

    /**
     * is_agree goes to createCic unchanged. The reply is read with get_cic_create_response() after
     * CIC_CREATE.
     */
    public void create_cic(boolean is_agree){
        cic_create_executor.start(api.createCic(is_agree), false);
    }

    public boolean progress_cic_create() {
        return cic_create_executor.progress();
    }

    public CardsResponse getCardsResponse() {
        return cardsResponse;
    }

    public StatusCards get_add_cards_status() {
        return add_cards_status;
    }

    public AddNewClientResponse get_add_new_client_response() {
        return add_new_client_response;
    }

    public AuthSelfRegisterResponse get_auth_self_register_response() {
        return auth_self_register_response;
    }

    public CicCreateResponse get_cic_create_response() {
        return cic_create_response;
    }

    public StatusClient get_client_status() {
        return client_statusClient;
    }

    /**
     * Check isOk() on the returned RegisterMetadata as well as checking for null, because a 2xx
     * body can still carry the status "errors".
     */
    public RegisterMetadata get_reg_metadata_response() {
        return reg_metadata_response;
    }
}
