/*
 * STAND-IN: Google Play services' GoogleApiClient (the legacy connection to Play services). The
 * Builder makes a LocalGoogleApiClient, which connects to the local Play services stand-in
 * (common.api.internal.LocalPlayServices) instead of the Play services app.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.LocalGoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class GoogleApiClient {
    public static final int SIGN_IN_MODE_REQUIRED = 1;
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract void connect(int signInMode);

    public abstract void disconnect();

    public abstract boolean hasConnectedApi(Api<?> api);

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<Api<?>, Object>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NoOptions> api) {
            apis.put(api, null);
            return this;
        }

        public <O extends Api.ApiOptions> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        /** The local Play services grants every scope with the account, so none is kept. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Unlike the Play services builder, which refuses to build a client before any API is
         * added, this stub builds one even when no API was added.
         */
        public GoogleApiClient build() {
            return new LocalGoogleApiClient(context, apis, callbacks, failedListeners);
        }
    }
}
