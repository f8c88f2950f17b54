/*
 * STAND-IN: Google Play services' pending result of an API call: its callback runs on the main
 * thread; await() blocks until the result is there.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract R await();

    public abstract void setResultCallback(ResultCallback<? super R> callback);

    public abstract void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit);
}
