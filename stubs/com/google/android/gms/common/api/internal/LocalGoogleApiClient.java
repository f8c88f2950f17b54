/*
 * STAND-IN: the GoogleApiClient that GoogleApiClient.Builder builds. connect() answers on the
 * main thread: it fails as Play services would when the Play services package is missing
 * (GoogleApiAvailability), and otherwise connects; an API that needs a signed-in account (Games)
 * is connected only while LocalPlayServices has the account signed in to this app, and in
 * SIGN_IN_MODE_REQUIRED its absence fails the connection (SIGN_IN_REQUIRED).
 */
package com.google.android.gms.common.api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalGoogleApiClient extends GoogleApiClient {
    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    public LocalGoogleApiClient(Context context, Map<Api<?>, Object> apis,
                                List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.apis = new LinkedHashMap<Api<?>, Object>(apis);
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    @Override
    public boolean isConnected() {
        return state == CONNECTED;
    }

    @Override
    public boolean isConnecting() {
        return state == CONNECTING;
    }

    @Override
    public void connect(final int signInMode) {
        if (state != DISCONNECTED) {
            return;
        }
        state = CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect(signInMode);
            }
        });
    }

    private void finishConnect(int signInMode) {
        if (state != CONNECTING) {
            return;
        }
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (availability != ConnectionResult.SUCCESS) {
            fail(new ConnectionResult(availability));
            return;
        }
        boolean needsSignIn = false;
        for (Api<?> api : apis.keySet()) {
            needsSignIn |= api.requiresSignIn();
        }
        boolean signedIn = LocalPlayServices.isSignedIn(getPackageName());
        if (needsSignIn && !signedIn && signInMode == SIGN_IN_MODE_REQUIRED) {
            fail(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null, "The account is not signed in to this app"));
            return;
        }
        state = CONNECTED;
        if (needsSignIn && signedIn) {
            LocalPlayServices.recordSession();
        }
        // Play services hands over a hint bundle; the local one carries no invitation or match.
        Bundle connectionHint = new Bundle();
        for (ConnectionCallbacks callback : new ArrayList<ConnectionCallbacks>(callbacks)) {
            callback.onConnected(connectionHint);
        }
    }

    private void fail(ConnectionResult result) {
        state = DISCONNECTED;
        for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
            listener.onConnectionFailed(result);
        }
    }

    @Override
    public void disconnect() {
        state = DISCONNECTED;
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        return state == CONNECTED && apis.containsKey(api)
                && (!api.requiresSignIn() || LocalPlayServices.isSignedIn(getPackageName()));
    }

    /** The options the client was built with for an API (GoogleSignInOptions for Auth), or null. */
    public Object getApiOptions(Api<?> api) {
        return apis.get(api);
    }

    public Context getContext() {
        return context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * The checks Play services makes before a Games call: a connected client
     * (IllegalStateException) and the account signed in to this app (SecurityException).
     */
    public static LocalGoogleApiClient checkSignedIn(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocalGoogleApiClient local = (LocalGoogleApiClient) client;
        if (!LocalPlayServices.isSignedIn(local.getPackageName())) {
            throw new SecurityException("Not signed in when calling API");
        }
        return local;
    }
}
