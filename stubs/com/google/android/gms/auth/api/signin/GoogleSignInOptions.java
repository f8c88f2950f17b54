/*
 * STAND-IN: Google Play services' sign-in options: which extras the app asks for (a server auth
 * code for its web client id, the account id).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public final class GoogleSignInOptions implements Api.ApiOptions {
    /**
     * Asks for no scopes here, unlike Play services' games default.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String serverClientId;
    private final boolean idRequested;

    private GoogleSignInOptions(String serverClientId, boolean idRequested) {
        this.serverClientId = serverClientId;
        this.idRequested = idRequested;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public boolean isIdRequested() {
        return idRequested;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean idRequested;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.idRequested = options.idRequested;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            // A second, different client id replaces the first here; Play services throws.
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestId() {
            this.idRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, idRequested);
        }
    }
}
