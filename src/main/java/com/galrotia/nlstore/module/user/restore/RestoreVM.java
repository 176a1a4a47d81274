/*
 * Drives a two-step account restore. request_code sends the phone and login, and confirm_code
 * sends the confirmation id from that reply together with the user's code. Outcomes reach the UI
 * through three BehaviorSubjects: state, busy flag and countdown seconds. The matching message is
 * read through error(), which is assigned before each state is emitted. confirm_code depends on
 * code_response from a successful request_code. reset cancels both calls and returns every subject
 * to its starting value.
 */
package com.galrotia.nlstore.module.user.restore;

import android.util.Log;

import com.google.gson.Gson;
import com.galrotia.nlstore.NLApp;
import com.galrotia.nlstore.R;
import com.galrotia.nlstore.network.CallExecutor;
import com.galrotia.nlstore.network.NLApi;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class RestoreVM
{
    private static final String LOG_TAG = "RESTORE_VM";

    private final NLApp app;
    private final NLApi api;
    private final String DEFAULT_ERROR;

    /**
     * Phone from the last request_code, sent again by confirm_code so both calls name the same
     * number.
     */
    private String phone;

    /**
     * Reply of the last successful code request. It is null before one arrives and after a failure
     * or reset, and confirm_code refuses to run while it is null.
     */
    private GetCodeResponse code_response;
    /**
     * Message for the current error state, or null after success. Listeners on state_subject can
     * read it because every branch sets it before emitting.
     */
    private String error;
    private final Gson gson = new Gson();

    private Disposable timer_disposable;

    /**
     * A BehaviorSubject replays its latest value, so a screen subscribing later still receives the
     * current state, busy flag and countdown.
     */
    public final BehaviorSubject<RestoreVM.State> state_subject = BehaviorSubject.createDefault(RestoreVM.State.DEFAULT);

    public final BehaviorSubject<Boolean> progress_subject = BehaviorSubject.createDefault(false);
    public final BehaviorSubject<Long> timer_subject = BehaviorSubject.createDefault(0L);



    public RestoreVM(final NLApp app)
    {
        this.app = app;
        this.api = this.app.getNlApi();
        this.DEFAULT_ERROR = this.app.getString(R.string.error_unknown);
    }


    public enum State
    {
        DEFAULT,
        PHONE_ERROR, LOGIN_ERROR, CODE_ERROR, RESTORE_ERROR,
        CODE_SUCCESS, RESTORE_SUCCESS
    }




    /**
     * Disposes any running countdown first, so two timers never write into timer_subject at once.
     * intervalRange emits 1..sec, one per second on the main thread after a one-second delay.
     * These values are mapped to the seconds left, e.g. sec = 3 yields 2, 1, 0.
     */
    private void setTimer(final int sec)
    {
        if (this.timer_disposable != null)
            this.timer_disposable.dispose();

        this.timer_disposable = Observable.intervalRange(1, sec, 1, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                  .map(l -> sec - l)
                  .subscribe(this.timer_subject::onNext);
    }


    // запросить код подтверждения
    public void request_code(final String phone, final String login)
    {
        // Stored before the call so confirm_code can reuse it. Passing false means that if a code
        // request is still running, this one is dropped, not queued.
        this.phone = phone;
        this.code_executor.start(this.api.get_code_login_restore(new GetCodeRequest(phone, login)),
                                 false);
    }
    private final CallExecutor<GetCodeResponse> code_executor = new CallExecutor<GetCodeResponse>()
    {
        @Override
        protected void onStart()
        {
            RestoreVM.this.progress_subject.onNext(true);
        }


        @Override
        protected void onResponse(final Call<GetCodeResponse> call, final Response<GetCodeResponse> response)
        {
            RestoreVM.this.code_response = response.body();
            // A parsed body is taken as success. Its next_attempt seconds start the countdown
            // before CODE_SUCCESS is emitted.
            if (RestoreVM.this.code_response != null)
            {
                RestoreVM.this.error = null;
                RestoreVM.this.setTimer(RestoreVM.this.code_response.next_attempt);
                RestoreVM.this.state_subject.onNext(State.CODE_SUCCESS);
            }
            else try
            {
                // On a failed response the error body is parsed into GetCodeErrorResponse. A phone
                // message takes priority over a login message. Any missing piece is thrown, so the
                // catch applies the generic message and CODE_ERROR.
                final ResponseBody error_body = response.errorBody();
                if (error_body == null)
                    throw new Exception("описание ошибки отсутствует (1)");

                final GetCodeErrorResponse error = gson.fromJson(error_body.string(), GetCodeErrorResponse.class);
                if (error == null)
                    throw new Exception("описание ошибки отсутствует (2)");

                final String phone_error = error.phone();
                final String login_error = error.login();
                if (phone_error != null)
                {
                    RestoreVM.this.error = phone_error;
                    RestoreVM.this.state_subject.onNext(State.PHONE_ERROR);
                }
                else if (login_error != null)
                {
                    RestoreVM.this.error = login_error;
                    RestoreVM.this.state_subject.onNext(State.LOGIN_ERROR);
                }
                else
                    throw new Exception("описание ошибки отсутствует (3)");
            }
            catch (final Exception e)
            {
                Log.e(LOG_TAG, "GetCodeErrorResponse: " + e.getMessage());
                RestoreVM.this.error = DEFAULT_ERROR;
                RestoreVM.this.state_subject.onNext(State.CODE_ERROR);
            }
            // The busy flag is cleared only after the state has been emitted, on every branch.
            RestoreVM.this.progress_subject.onNext(false);
        }


        @Override
        protected void onFailure(final Call<GetCodeResponse> call, final Throwable t)
        {
            Log.e(LOG_TAG, "GetCode onFailure(): " + t.getMessage());
            // Cleared so a later confirm_code reports CODE_ERROR instead of sending a confirmation
            // id from an older reply.
            RestoreVM.this.code_response = null;
            RestoreVM.this.error = DEFAULT_ERROR;
            RestoreVM.this.state_subject.onNext(State.CODE_ERROR);
            RestoreVM.this.progress_subject.onNext(false);
        }
    };


    public void confirm_code(final String code)
    {
        // With no confirmation id there is nothing to send, so the error is reported without any
        // network call.
        if (this.code_response == null)
        {
            this.error = this.DEFAULT_ERROR;
            this.state_subject.onNext(State.CODE_ERROR);
            return;
        }

        this.confirmation_executor.start(this.api.confirm_login_restore(new ConfirmCodeRequest(this.phone, this.code_response.confirmation_id, code)),
                                         false);
    }
    private final CallExecutor<ResponseBody> confirmation_executor = new CallExecutor<ResponseBody>()
    {
        @Override
        protected void onStart()
        {
            RestoreVM.this.progress_subject.onNext(true);
        }


        @Override
        protected void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response)
        {
            // Any successful HTTP status counts as restored; the body itself is never read.
            if (response.isSuccessful())
            {
                RestoreVM.this.error = null;
                RestoreVM.this.state_subject.onNext(State.RESTORE_SUCCESS);
            }
            else
            {
                try
                {
                    final ResponseBody error_body = response.errorBody();
                    if (error_body == null)
                        throw new Exception("описание ошибки отсутствует (3)");

                    final ConfirmCodeErrorResponse error = RestoreVM.this.gson.fromJson(error_body.string(), ConfirmCodeErrorResponse.class);
                    if (error == null)
                        throw new Exception("описание ошибки отсутствует (4)");

                    // Only the confirmation_code field message is shown. A null or empty value is
                    // thrown so the generic message is used instead.
                    RestoreVM.this.error = error.confirmation_code();
                    if (RestoreVM.this.error == null || RestoreVM.this.error.isEmpty())
                        throw new Exception("описание ошибки отсутствует (5)");
                }
                catch (final Exception e)
                {
                    RestoreVM.this.error = DEFAULT_ERROR;
                }
                // RESTORE_ERROR is emitted exactly once, whether the message came from the server
                // or the fallback.
                RestoreVM.this.state_subject.onNext(State.RESTORE_ERROR);
            }
            RestoreVM.this.progress_subject.onNext(false);
        }


        @Override
        protected void onFailure(final Call<ResponseBody> call, final Throwable t)
        {
            RestoreVM.this.error = DEFAULT_ERROR;
            RestoreVM.this.state_subject.onNext(State.RESTORE_ERROR);
            RestoreVM.this.progress_subject.onNext(false);
        }
    };


    public void reset()
    {
        // The executors are cancelled first; each then drops its current call, so a late callback
        // is ignored and cannot overwrite the cleared fields.
        this.code_executor.cancel();
        this.confirmation_executor.cancel();

        this.phone = null;
        this.code_response = null;
        this.error = null;
        this.progress_subject.onNext(false);
        this.state_subject.onNext(State.DEFAULT);
        // The countdown is stopped and then forced to 0 so the UI does not keep showing the last
        // remaining value.
        if (this.timer_disposable != null)
            this.timer_disposable.dispose();
        this.timer_subject.onNext(0L);
    }


    public GetCodeResponse code_response() { return this.code_response; }
    public String error() { return this.error; }
}
