/*
 * STAND-IN: Google Play services' callback for a PendingResult, called on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
