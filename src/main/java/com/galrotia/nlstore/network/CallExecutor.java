/*
 * Runs one Retrofit call at a time. start enqueues the call and hands its outcome to the subclass
 * hooks, and cancel clears the executor for the next call. The running call is kept in a field,
 * and each callback acts only if its call is still that field. After cancel or a newer start,
 * callbacks from an older call do nothing. onStart runs synchronously inside start, before the
 * call is enqueued.
 */
package com.galrotia.nlstore.network;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class CallExecutor <RES>
{
    private static final String LOG_TAG = "CALL_EXECUTOR";

    /**
     * Call in flight, or null when idle. Callbacks compare against it to tell current calls from
     * stale ones.
     */
    private volatile Call<RES> call;
    private volatile Serializable tag;

    private Disposable disposable;

    /**
     * True from start until the matching callback runs or cancel is called.
     */
    private boolean progress = false;


    public boolean progress()
    {
        return this.progress;
    }


    protected Serializable getTag()
    {
        return this.tag;
    }


    protected abstract void onStart();
    protected abstract void onResponse(final Call<RES> call, final Response<RES> response);
    protected abstract void onFailure(final Call<RES> call, final Throwable t);


    /**
     * If break_prev_call is false and a call is still held, the new call is neither enqueued nor
     * cancelled; it is only logged. Otherwise the old call is cancelled and the new one replaces
     * it.
     */
    public void start(final Call<RES> call, final Serializable tag, final boolean break_prev_call)
    {
        if (break_prev_call || this.call == null)
        {
            this.cancel();

            this.tag = tag;
            this.call = call;
            this.progress = true;
            this.onStart();
            call.enqueue(new Callback<RES>()
                 {
                     @Override
                     public void onResponse(final Call<RES> res_call, final Response<RES> response)
                     {
                         if (res_call.equals(CallExecutor.this.call))
                         {
                             // progress is cleared before the hook runs, so the hook sees the
                             // executor as idle. cancel afterwards nulls the call, so a following
                             // start with break_prev_call false is accepted.
                             CallExecutor.this.progress = false;
                             CallExecutor.this.onResponse(res_call, response);
                             CallExecutor.this.cancel();
                         }
                     }
                     @Override
                     public void onFailure(final Call<RES> res_call, final Throwable t)
                     {
                         if (res_call.equals(CallExecutor.this.call))
                         {
                             CallExecutor.this.progress = false;
                             CallExecutor.this.onFailure(res_call, t);
                             CallExecutor.this.cancel();
                         }
                     }
                 }
            );
        }
        else Log.e(LOG_TAG, "НЕВОЗМОЖНО НАЧАТЬ НОВЫЙ ЗАПРОС, ПОКА СТАРЫЙ НЕ ЗАВЕРШИТСЯ");
    }


    public void start(final Call<RES> call, final boolean break_prev_call)
    {
        this.start(call, null, break_prev_call);
    }


    /**
     * Cancels everything first, then starts the call after delay_ms and replaces any running call.
     * delay without a scheduler emits on RxJava's computation scheduler, so onStart runs on that
     * thread, not the caller's.
     */
    public void start(final Call<RES> call,
                      final long delay_ms)
    {
        this.cancel();

        this.disposable = Observable.just(call)
                                    .delay(delay_ms, TimeUnit.MILLISECONDS)
                                    .subscribe(call_obj -> start(call_obj, true));
    }


    /**
     * Resets the busy flag and tag, cancels the held call and drops any pending delayed start.
     * When idle, only the flags change.
     */
    public void cancel()
    {
        this.progress = false;
        tag = null;

        if (this.call != null)
        {
            this.call.cancel();
            this.call = null;
        }
        if (this.disposable != null)
        {
            this.disposable.dispose();
            this.disposable = null;
        }
    }
}
