/*
 * Holds the signed-in user's state for the UI. It covers password and anonymous login, profile
 * loading, logout, switching between saved account cookies, client and manager info, referral
 * links, manager or club requests, self-registration and a follow-up NG login. Each request runs
 * through its own CallExecutor. Its callbacks store the response body in a field and push an Event
 * onto one shared PublishSubject, and screens then read the stored result through the matching
 * getter. The view model also subscribes to that subject itself, so PROFILE_UPDATED starts
 * ng_login while PROFILE_FAILED, LOGOUT and NEED_LOGIN reset it. NG login state has its own
 * BehaviorSubject.
 */
package com.galrotia.nlstore.module.user;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.data.NLPrefs;
import com.galrotia.nlstore.module.baa.BaaVM;
import com.galrotia.nlstore.module.baa.NGLoginRequest;
import com.galrotia.nlstore.module.baa.NgLoginResponse;
import com.galrotia.nlstore.module.cookies.CookieMonster;
import com.galrotia.nlstore.module.user.registration.AuthSelfRegisterResponse;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;
import com.galrotia.nlstore.utils.DateUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;

public class UserVM extends ViewModel {
    private static final String LOG_TAG = "USER_VM";

    private final NLApp app;

    private final NLApi api;
    private final UserCookieDAO userCookieDAO;

    /**
     * Collects the constructor's self-subscription and the background cookie-clearing
     * subscriptions made by logout(); all of them are disposed in onCleared().
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A PublishSubject keeps no history, so a subscriber receives only the events emitted after it
     * subscribes.
     */
    private final PublishSubject<Event> subject = PublishSubject.create();

    /**
     * Each subscriber receives DEFAULT first and then live events, which lets a screen render once
     * right away before any request finishes.
     */
    public Observable<Event> getObservable(){
        return subject.startWith(Event.DEFAULT);
    }

    /**
     * Returns the id last written by login(), which is the typed user name, or by choose_user(),
     * which is the cookie's user_id.
     */
    public String lastTryProfileId() {
        return NLPrefs.readProfileId(app);
    }

    public enum Event {
        SIGN_OK,
        PROFILE_UPDATED,
        PROFILE_FAILED,
        PROGRESS,
        CLIENT_INFO,
        MANAGER_INFO,
        REFERRAL_LINKS,
        GET_MANAGER,
        REGISTRATION,
        LOGOUT,
        DEFAULT,
        NEED_LOGIN
    }

    private Profile profile;

    public Profile profile() {

        // When the in-memory profile is null, falls back to the copy stored in preferences. So
        // this can return a profile while the field itself is null, for example before the first
        // fetch answers.
        return profile==null ? NLPrefs.readProfile(app):profile;
    }

    private LoginResponse loginResponse;

    private String alert_message;

    /**
     * Covers only the login and profile requests; the other executors have their own *_progress()
     * checks.
     */
    public boolean progress(){
        return login_call_executor.progress() || profile_call_executor.progress();
    }

    /**
     * Set after a successful login or an account switch. It is consumed once by the next profile
     * response that has a non-null body, which then calls getMindboxSDKVM().login().
     */
    private final AtomicBoolean need_mindbox_login = new AtomicBoolean();

    public UserVM(NLApp nlApp) {

        need_mindbox_login.set(false);

        app = nlApp;

        api = nlApp.getNlApi();
        userCookieDAO = nlApp.getNlDb().userCookieDAO();

        // Asks the server who the current session belongs to as soon as the view model exists,
        // using whatever cookies are already stored.
        fetchProfile();

        disposables.add(
                subject.subscribe(
                        new Consumer<Event>() {
                            @Override
                            public void accept(Event event) throws Exception {
                                // Only these four events drive NG login. PROFILE_UPDATED starts
                                // it, and the three failure or exit events cancel it and clear its
                                // result.
                                switch (event){
                                    case PROFILE_UPDATED:
                                        ng_login();
                                        break;
                                    case PROFILE_FAILED:
                                    case LOGOUT:
                                    case NEED_LOGIN:
                                        ng_login_reset();

                                }
                                // Runs for every event type, so analytics receives the current
                                // profile field each time, including null after a logout or a
                                // failed load.
                                app.getAnalyticsVM().setUser(profile);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.e(LOG_TAG, "ng_disposable: "+throwable.getMessage());
                            }
                        }
                )
        );
    }

    public void login(String user_name, String password){
        // A second call while a login is running is ignored, so repeated taps start only one
        // request.
        if(login_call_executor.progress()) return;
        alert_message = null;

        subject.onNext(Event.PROGRESS);

        login_call_executor.start(api.loginUser(user_name,password), false);

        // The id is saved as soon as the request starts, whatever the result, so
        // lastTryProfileId() reflects the last attempt.
        NLPrefs.writeProfileId(app,user_name);
    }

    public void unreg(){
        if(login_call_executor.progress()) return;
        alert_message = null;

        subject.onNext(Event.PROGRESS);

        // Uses the same executor as login(), so its response goes through the same success and
        // failure handling. Unlike login(), it does not record a profile id.
        login_call_executor.start(api.loginUnregisteredUser("unregistered"), false);
    }

    public void fetchProfile(){
        profile_call_executor.start(api.getLoggedUserInfo(), false);
    }

    /**
     * Order matters: the account's cookie row is deleted while profile.id is still known, state is
     * cleared and persisted, LOGOUT is sent, and then live cookies are cleared off the calling
     * thread.
     */
    public void logout(){
        // 1. Удаляем cookie текущего профиля
        if (profile != null)
            userCookieDAO.delete(profile.id);

        profile = null;
        loginResponse = null;
        alert_message = null;

        // Writes the now-null profile to preferences, which overwrites the stored copy that
        // profile() would otherwise fall back to.
        NLPrefs.writeProfile(app, profile);

        subject.onNext(Event.LOGOUT);

        // The cookie store is cleared on the io scheduler so the caller does not block.
        // onSubscribe registers the disposable so onCleared() can stop the work.
        Observable.just(app.getCookieMonster())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        // Запускаем на фоне
                        new Observer<CookieMonster>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(CookieMonster cookieMonster) {
                                cookieMonster.clear();
                                cookieMonster.nlstar();
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        }
                )
        ;

        // Resets NG login directly. The LOGOUT event sent above also reaches the constructor's
        // subscriber, which calls the same reset.
        ng_login_reset();
    }

    private final CallExecutor<LoginResponse> login_call_executor = new CallExecutor<LoginResponse>() {
        @Override
        protected void onStart() {
            // 1. Очищаем cookie предыдущего аккаута
            boolean already_logged = profile() != null;

            if (already_logged){
                app.getCookieMonster().clear();
            }

            loginResponse = null;
            //Сообщим, что начали логин
            subject.onNext(Event.PROGRESS);
        }

        @Override
        protected void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {

            loginResponse = response.body();

            // A missing body and an unsuccessful body both count as failure. alert_message takes
            // the server's message only when a body exists, otherwise it becomes null.
            if (loginResponse == null || !loginResponse.success()) {
                alert_message = loginResponse == null ? null : loginResponse.getMessage();

                profile = null;
                subject.onNext(Event.PROFILE_FAILED);
            }
            else {
                // On success the profile is not in the login response, so it is fetched separately
                // and need_mindbox_login is armed for that fetch.
                subject.onNext(Event.SIGN_OK);
                need_mindbox_login.set(true);
                fetchProfile();
            }

            // Sent after the result so that screens re-check progress() once the executor has
            // finished.
            subject.onNext(Event.PROGRESS);

        }

        @Override
        protected void onFailure(Call<LoginResponse> call, Throwable t) {
            // A transport failure sends only PROGRESS. The profile and alert_message keep their
            // earlier values, and loginResponse stays null from onStart.
            Log.e(LOG_TAG, "login_call_executor#onFailure()# "+t.getMessage());
            subject.onNext(Event.PROGRESS);
        }
    };

    public LoginResponse loginResponse(){
        return loginResponse;
    }

    private final CallExecutor<Profile> profile_call_executor = new CallExecutor<Profile>() {
        @Override
        protected void onStart() {
            subject.onNext(Event.PROGRESS);
        }

        @Override
        protected void onResponse(Call<Profile> call, Response<Profile> response) {
            // On 403 the handler sends NEED_LOGIN and runs logout(). The code below still runs and
            // then stores whatever body came back.
            if (response.code() == 403) {
                subject.onNext(Event.NEED_LOGIN);
                logout();
            }

            profile = response.body();

            if(profile!=null) {
                // A body carrying an error string is treated as a failure. The error becomes the
                // alert and the profile is dropped.
                if(profile.error!=null) {
                    alert_message = profile.error;
                    profile = null;
                    subject.onNext(Event.PROFILE_FAILED);

                } else {
                    alert_message = null;
                    // The session that gave this profile is kept as its saved account.
                    app.getCookieMonster().save_user(profile);
                }

                // Если выполниен профильный логин нужно выполнить логин на Mindbox
                if (need_mindbox_login.get()) {
                    need_mindbox_login.set(false);
                    app.getMindboxSDKVM().login();
                }
            }

            // The final profile, possibly null, is persisted. PROFILE_UPDATED is sent on every
            // response, including right after PROFILE_FAILED, so the subscriber will also start
            // ng_login in that case.
            NLPrefs.writeProfile(app,profile);
            subject.onNext(Event.PROFILE_UPDATED);
            subject.onNext(Event.PROGRESS);
        }

        @Override
        protected void onFailure(Call<Profile> call, Throwable t) {
            Log.e(LOG_TAG, "profile_call_executor#onFailure()# "+t.getMessage());
            // On a transport failure the profile field and preferences are left unchanged; only
            // the events are sent.
            subject.onNext(Event.PROFILE_FAILED);
            subject.onNext(Event.PROGRESS);
        }
    };

    public String alert_message(){
        return alert_message;
    }

    // client info
    private final CallExecutor<ClientInfoResponse> client_executor = new CallExecutor<ClientInfoResponse>() {
        @Override
        protected void onStart() {
            clientInfoResponse = null;
            subject.onNext(Event.CLIENT_INFO);
        }

        @Override
        protected void onResponse(Call<ClientInfoResponse> call, Response<ClientInfoResponse> response) {
            clientInfoResponse = response.body();
            subject.onNext(Event.CLIENT_INFO);

            // The body is stored and announced before a 403 is handled. Listeners therefore
            // receive CLIENT_INFO first and then NEED_LOGIN, followed by LOGOUT from logout().
            if (response.code() == 403) {
                subject.onNext(Event.NEED_LOGIN);
                logout();
            }
        }

        @Override
        protected void onFailure(Call<ClientInfoResponse> call, Throwable t) {
            subject.onNext(Event.CLIENT_INFO);
        }
    };

    private ClientInfoResponse clientInfoResponse;
    /**
     * Starts from DateUtils.getServerTime(null) and is replaced by the value read from each
     * manager-info response.
     */
    private Calendar server_time = DateUtils.getServerTime(null);

    private ManagerInfoResponse managerInfoResponse;

    public void fetch_client_info(){
        client_executor.start(api.getClientInfo(), false);
    }

    public ClientInfoResponse getClientInfoResponse(){
        return clientInfoResponse;
    }

    public void fetch_manager_info(){
        manager_executor.start(api.getManagerInfo(), false);
    }

    private final CallExecutor<ManagerInfoResponse> manager_executor = new CallExecutor<ManagerInfoResponse>() {
        @Override
        protected void onStart() {
            managerInfoResponse = null;
            subject.onNext(Event.MANAGER_INFO);
        }

        @Override
        protected void onResponse(Call<ManagerInfoResponse> call, Response<ManagerInfoResponse> response) {
            managerInfoResponse = response.body();
            // Server time is refreshed from every manager response, including a 403, before
            // listeners are told.
            server_time = DateUtils.getServerTime(response);

            subject.onNext(Event.MANAGER_INFO);

            if (response.code() == 403) {
                subject.onNext(Event.NEED_LOGIN);
                logout();
            }
        }

        @Override
        protected void onFailure(Call<ManagerInfoResponse> call, Throwable t) {
            subject.onNext(Event.MANAGER_INFO);
        }
    };

    /**
     * True while either the client-info request or the manager-info request is running.
     */
    public boolean info_progress(){
        return client_executor.progress() || manager_executor.progress();
    }

    public ManagerInfoResponse getManagerInfoResponse(){
        return managerInfoResponse;
    }

    public Calendar getServerTime(){
        return server_time;
    }

    // referral links
    private final CallExecutor<List<ReferralLink>> ref_executor = new CallExecutor<List<ReferralLink>>() {
        @Override
        protected void onStart() {
            referralLinks = null;
            subject.onNext(Event.REFERRAL_LINKS);
        }

        @Override
        protected void onResponse(Call<List<ReferralLink>> call, Response<List<ReferralLink>> response) {
            referralLinks = response.body();
            subject.onNext(Event.REFERRAL_LINKS);
        }

        @Override
        protected void onFailure(Call<List<ReferralLink>> call, Throwable t) {
            subject.onNext(Event.REFERRAL_LINKS);
        }
    };

    private List<ReferralLink> referralLinks;

    public void fetch_referral_links(){
        ref_executor.start(api.getReferralLinks(), false);
    }

    public List<ReferralLink> getReferralLinks(){
        return referralLinks;
    }

    public boolean ref_progress(){
        return ref_executor.progress();
    }

    // join "my club"
    public void join_client_club(String idPromo){
        // Shares get_manager_executor with need_manager(), so both write getManagerResponse and
        // both signal GET_MANAGER.
        get_manager_executor.start(api.joinClientClub(idPromo), false);
    }

    private final CallExecutor<GetManagerResponse> get_manager_executor = new CallExecutor<GetManagerResponse>() {
        @Override
        protected void onStart() {
            getManagerResponse = null;
            subject.onNext(Event.GET_MANAGER);
        }

        @Override
        protected void onResponse(Call<GetManagerResponse> call, Response<GetManagerResponse> response) {
            getManagerResponse = response.body();
            subject.onNext(Event.GET_MANAGER);
        }

        @Override
        protected void onFailure(Call<GetManagerResponse> call, Throwable t) {
            subject.onNext(Event.GET_MANAGER);
        }
    };

    private GetManagerResponse getManagerResponse;

    public void need_manager(){
        get_manager_executor.start(api.needManager(), false);
    }

    public GetManagerResponse getGetManagerResponse(){
        return getManagerResponse;
    }

    public boolean get_manager_progress(){
        return get_manager_executor.progress();
    }

    // Регистрация
    private final CallExecutor<AuthSelfRegisterResponse> reg_call_executor = new CallExecutor<AuthSelfRegisterResponse>() {
        @Override
        protected void onStart() {
            authSelfRegisterResponse = null;
            subject.onNext(Event.REGISTRATION);
        }

        @Override
        protected void onResponse(Call<AuthSelfRegisterResponse> call, Response<AuthSelfRegisterResponse> response) {
            // Registration is followed by a profile fetch only when the body exists and isOk(). A
            // failed registration sends REGISTRATION alone.
            authSelfRegisterResponse = response.body();
            subject.onNext(Event.REGISTRATION);

            // пойти за профилем в случае позитивного результата регистрации
            if (authSelfRegisterResponse != null && authSelfRegisterResponse.isOk())
                fetchProfile();
        }

        @Override
        protected void onFailure(Call<AuthSelfRegisterResponse> call, Throwable t) {
            subject.onNext(Event.REGISTRATION);
        }
    };

    public void reg_self(Map<String, String> fields){
        reg_call_executor.start(api.registrationSelf(fields), false);
    }

    private AuthSelfRegisterResponse authSelfRegisterResponse;
    public AuthSelfRegisterResponse reg_response(){
        return authSelfRegisterResponse;
    }

    public boolean reg_progress(){
        return reg_call_executor.progress();
    }

    @Override
    protected void onCleared() {
        // Disposing stops the self-subscription to subject and any pending cookie clearing from
        // logout(); the executors are not cancelled here.
        disposables.dispose();
        super.onCleared();    }

    // Cookie
    public List<UserCookie> get_user_cookie_list(){
        // Reads the database synchronously on the calling thread.
        return userCookieDAO.get_all();
    }

    public void delete_user_cookie(String user_id){
        userCookieDAO.delete(user_id);
    }

    /**
     * Swaps in the chosen account's cookies, records its id as the last attempt and re-fetches the
     * profile. need_mindbox_login is armed so that response also logs into Mindbox.
     */
    public void choose_user(UserCookie user){
        app.getCookieMonster().choose_user(user);
        NLPrefs.writeProfileId(app, user.user_id);

        need_mindbox_login.set(true);
        fetchProfile();
    }

    /**
     * For example, if the current profile id is "42", is_active_user("42") is true and
     * is_active_user("7") is false. With no profile in memory or in preferences, the result is
     * false.
     */
    public boolean is_active_user(String user_id){
        Profile profile = profile();

        if (profile == null)
            return false;

        return profile.id.equals(user_id);
    }

    // NG LOGIN
    public enum NgLoginEvent{
        NG_LOGIN_DEFAULT,
        NG_LOGIN_PROGRESS,
        NG_LOGIN_SUCCESS,
        NG_LOGIN_FAIL
    }

    /**
     * Cancels any running NG login, clears its result and error, and returns the state stream to
     * NG_LOGIN_DEFAULT.
     */
    private void ng_login_reset(){
        ng_login_executor.cancel();
        ng_login_response = null;
        ng_login_error = null;
        ng_login_subject.onNext(NgLoginEvent.NG_LOGIN_DEFAULT);
    }

    public void ng_login(){
        // Sends a fresh, empty NGLoginRequest each time.
        ng_login_executor.start(api.ng_login(new NGLoginRequest()),true);
    }

    private final CallExecutor<NgLoginResponse> ng_login_executor = new CallExecutor<NgLoginResponse>() {
        @Override
        protected void onStart() {
            ng_login_response = null;
            ng_login_error = null;
            ng_login_subject.onNext(NgLoginEvent.NG_LOGIN_PROGRESS);
        }

        @Override
        protected void onResponse(Call<NgLoginResponse> call, Response<NgLoginResponse> response) {
            ng_login_response = response.body();

            // A response counts as valid only when the body, its token and its customer are all
            // present. Otherwise the stored response is kept, but an error is set and FAIL is
            // sent.
            if (ng_login_response == null || ng_login_response.token == null || ng_login_response.customer == null) {
                ng_login_error = new Exception("Ошибка авторизации");
                ng_login_subject.onNext(NgLoginEvent.NG_LOGIN_FAIL);
                Log.e(LOG_TAG, "невалидный NG LOGIN");
                return;
            }

            ng_login_subject.onNext(NgLoginEvent.NG_LOGIN_SUCCESS);
            Log.d(LOG_TAG,"ng_token received");
        }

        @Override
        protected void onFailure(Call<NgLoginResponse> call, Throwable t) {
            Log.e(LOG_TAG, "ошибка NG LOGIN: "+t.getMessage());

            // A transport failure is reported as BaaVM.BaaLoginException so that callers can tell
            // it apart from the invalid-response error above.
            ng_login_error = new BaaVM.BaaLoginException();
            ng_login_subject.onNext(NgLoginEvent.NG_LOGIN_FAIL);
        }
    };

    /**
     * A BehaviorSubject replays its latest value, so a screen that subscribes late still sees the
     * current NG login state.
     */
    private final BehaviorSubject<NgLoginEvent> ng_login_subject = BehaviorSubject.createDefault(NgLoginEvent.NG_LOGIN_DEFAULT);
    private Throwable ng_login_error;
    private NgLoginResponse ng_login_response;

    public Throwable ng_login_error(){
        return ng_login_error;
    }

    public Observable<NgLoginEvent> ng_login_observable(){
        return ng_login_subject;
    }

    public NgLoginResponse ng_login_response(){
        return ng_login_response;
    }

    public String ng_token_header(){
        // Returns null until a response with a token has arrived. For example, a token value of
        // "abc" yields "token abc".
        if(ng_login_response ==null || ng_login_response.token ==null) return null;

        return "token "+ng_login_response.token.token;
    }
}
