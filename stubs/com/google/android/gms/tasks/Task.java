/*
 * STAND-IN: Google Play services' asynchronous task. Listeners run on the main thread, at once
 * (posted) when the task is already complete; a TaskCompletionSource completes it.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers only listener registration; the public Task also has isComplete, isSuccessful, getResult,
 * getException and chaining methods, which this stub lacks.
 */
public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<OnSuccessListener<? super TResult>>();
    private final List<OnFailureListener> failureListeners = new ArrayList<OnFailureListener>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {}

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    synchronized boolean complete(TResult result, Exception exception) {
        if (complete) {
            return false;
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
        deliver();
        return true;
    }

    /** Hands the outcome to every listener not yet told, each once, on the main thread. */
    private void deliver() {
        final List<OnSuccessListener<? super TResult>> successes = new ArrayList<OnSuccessListener<? super TResult>>(successListeners);
        final List<OnFailureListener> failures = new ArrayList<OnFailureListener>(failureListeners);
        successListeners.clear();
        failureListeners.clear();
        final TResult finalResult = result;
        final Exception finalException = exception;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalException == null) {
                    for (OnSuccessListener<? super TResult> listener : successes) {
                        listener.onSuccess(finalResult);
                    }
                } else {
                    for (OnFailureListener listener : failures) {
                        listener.onFailure(finalException);
                    }
                }
            }
        });
    }
}
