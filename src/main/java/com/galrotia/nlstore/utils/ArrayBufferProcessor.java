package com.galrotia.nlstore.utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Collects items as they come (e.g. products shown while a list scrolls) and hands them over in
 * batches: every period, process gets what was added since the last batch, on the main thread.
 * Batches may be empty. Nothing is collected while no subscription is active.
 */
public abstract class ArrayBufferProcessor<T> {
    /**
     * toSerialized lets add be called from several threads. A bare PublishSubject needs its onNext
     * calls serialized.
     */
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();

    /**
     * Called once per period with the items of that period, in the order they were added.
     */
    protected abstract void process(List<T> list);

    public void add(T item) {
        subject.onNext(item);
    }

    /**
     * Starts batching with the given period. Dispose the result to stop; items added after that
     * are dropped, and a batch still open is not delivered.
     */
    public Disposable subscribe(long period, TimeUnit unit) {
        // Time-based buffer emits on a background scheduler; observeOn moves process to the main
        // thread. Each call starts separate batching, so two subscriptions get every item twice.
        return subject
                .buffer(period, unit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::process);
    }
}
