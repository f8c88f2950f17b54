/*
 * STAND-IN: a pending result of the local Play services, answered at once; its callbacks run on
 * the main thread as Play services' do.
 */
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

public final class LocalPendingResult<R extends Result> extends OptionalPendingResult<R> {
    private final R result;

    public LocalPendingResult(R result) {
        this.result = result;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public R get() {
        return result;
    }

    @Override
    public R await() {
        // This returns at once on any thread, whereas Play services' await blocks and refuses to
        // run on the main thread.
        return result;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        // The time limit is ignored because the result is already set, so this never answers with
        // a timeout status as Play services can.
        setResultCallback(callback);
    }
}
