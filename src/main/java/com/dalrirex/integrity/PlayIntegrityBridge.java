/*
 * Requests Play Integrity tokens in the background and caches the latest one in static volatile
 * fields that every caller shares. getToken calls prefetch and returns whatever is cached at that
 * moment, so an early call usually gets "" and later calls see the token once the success listener
 * has stored it. prefetch does nothing while a request is running, or while a non-empty token is
 * under 30 seconds old. The success, failure and synchronous-exception paths each clear sInFlight
 * so a later call can start a new request, and both failure paths reset the cache to "".
 */
package com.dalrirex.integrity;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.lang.reflect.Method;
import java.security.SecureRandom;

public class PlayIntegrityBridge {
    private static final String TAG = "Unity";

    private static final long CLOUD_PROJECT_NUMBER = 698192984672L;

    private static final SecureRandom rng = new SecureRandom();

    /**
     * "" means no usable token. The listeners write it, and getToken and the throttle check read
     * it.
     */
    private static volatile String sCachedToken = "";
    private static volatile boolean sInFlight = false;
    /**
     * Set when a request starts, not when it finishes, so the 30-second window counts from the
     * start.
     */
    private static volatile long sLastFetchMs = 0L;

    static {
        Log.e(TAG, "[Integrity] PlayIntegrityBridge class loaded");
    }

    /** Triggers a fetch if needed and returns the currently cached token, or "" if none. */
    public static String getToken(Activity activity) {
        Log.e(TAG, "[Integrity] getToken() called");
        try {
            // prefetch only starts an asynchronous request, so the value returned below reflects
            // the cache before this call's request completes.
            prefetch(activity);
        } catch (Throwable t) {
            Log.e(TAG, "[Integrity] getToken prefetch exception", t);
        }
        Log.e(TAG, "[Integrity] getToken() returning cached len=" + (sCachedToken != null ? sCachedToken.length() : 0));
        return sCachedToken != null ? sCachedToken : "";
    }

    /** Logs that the bridge is loaded and reachable. */
    public static void ping() {
        Log.e(TAG, "[Integrity] ping() called");
    }

    /** Starts an asynchronous integrity token request unless one is running or a fresh token is cached. */
    public static void prefetch(Activity activity) {
        Log.e(TAG, "[Integrity] prefetch() entered");

        if (activity == null) {
            Log.e(TAG, "[Integrity] prefetch: activity null");
            return;
        }

        // Example of the throttle below: a token fetched at t=1 000 ms makes a call at 25 000
        // return early (24 000 < 30 000), while a call at 31 000 starts a new request.
        long now = System.currentTimeMillis();

        if (sInFlight) {
            Log.e(TAG, "[Integrity] prefetch: already in flight");
            return;
        }

        // Throttle/caching
        if (now - sLastFetchMs < 30_000 && sCachedToken != null && sCachedToken.length() > 0) {
            Log.e(TAG, "[Integrity] prefetch: using cached token len=" + sCachedToken.length());
            return;
        }

        // Both values are set before the request is built, so calls that overlap it return early
        // until a listener clears sInFlight.
        sInFlight = true;
        sLastFetchMs = now;

        try {
            // 32 random bytes become a 44-character URL-safe string on one line, ending in one '='
            // because NO_PADDING is not set.
            byte[] rand = new byte[32];
            rng.nextBytes(rand);
            String nonce = Base64.encodeToString(
                    rand,
                    Base64.URL_SAFE | Base64.NO_WRAP
            );


            IntegrityManager manager = IntegrityManagerFactory.create(activity);

            Task<IntegrityTokenResponse> task = manager.requestIntegrityToken(
                    IntegrityTokenRequest.builder()
                            .setNonce(nonce)
                            .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                            .build()

            );

            // Each listener clears sInFlight in a finally block, so an exception inside a handler
            // cannot leave the bridge blocked from fetching again.
            task.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                @Override
                public void onSuccess(IntegrityTokenResponse r) {
                    try {
                        // A null response or null token is stored as "", so getToken never hands
                        // back null.
                        String token = (r != null) ? r.token() : "";
                        sCachedToken = token != null ? token : "";
                        Log.e(TAG, "[Integrity] token OK len=" + (sCachedToken != null ? sCachedToken.length() : 0));
                    } catch (Throwable t) {
                        sCachedToken = "";
                        Log.e(TAG, "[Integrity] success handler error", t);
                    } finally {
                        sInFlight = false;
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    try {
                        sCachedToken = "";
                        // The code is read by reflection, so any exception type with a
                        // getErrorCode method is reported with its code; others log without it.
                        int code = tryGetErrorCode(e);
                        if (code != -1) {
                            Log.e(TAG, "[Integrity] FAIL errorCode=" + code + " ex=" + e.getClass().getName() + " msg=" + e.getMessage(), e);
                        } else {
                            Log.e(TAG, "[Integrity] FAIL ex=" + e.getClass().getName() + " msg=" + e.getMessage(), e);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        sInFlight = false;
                    }
                }
            });

            Log.e(TAG, "[Integrity] request started");

        } catch (Throwable t) {
            sCachedToken = "";
            sInFlight = false;
            Log.e(TAG, "[Integrity] prefetch exception", t);
        }
    }

    /**
     * Looks up a public no-argument getErrorCode on the runtime class and returns its value only
     * when invoke yields an Integer; a missing method or any reflection failure gives -1.
     */
    private static int tryGetErrorCode(Exception e) {
        try {
            Method m = e.getClass().getMethod("getErrorCode");
            Object v = m.invoke(e);
            if (v instanceof Integer) return (Integer) v;
        } catch (Throwable ignored) {}
        return -1;
    }
}
