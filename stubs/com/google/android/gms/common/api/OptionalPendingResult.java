/*
 * STAND-IN: Google Play services' pending result that may already be done (silent sign-in).
 */
package com.google.android.gms.common.api;

public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public abstract boolean isDone();

    public abstract R get();
}
