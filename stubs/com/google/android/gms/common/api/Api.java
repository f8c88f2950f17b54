/*
 * STAND-IN: Google Play services' API descriptor (Games.API, Auth.GOOGLE_SIGN_IN_API), which a
 * GoogleApiClient is built with. requiresSignIn marks an API that connects only for a signed-in
 * account (Games).
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
            private NoOptions() {}
        }
    }

    private final String name;
    private final boolean requiresSignIn;

    public Api(String name, boolean requiresSignIn) {
        this.name = name;
        this.requiresSignIn = requiresSignIn;
    }

    public String getName() {
        return name;
    }

    public boolean requiresSignIn() {
        return requiresSignIn;
    }

    @Override
    public String toString() {
        return name;
    }
}
