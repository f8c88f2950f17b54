/*
 * STAND-IN: Google Play services' Auth entry point (the class GooglePlusImpl probes for): the
 * sign-in API descriptor and the GoogleSignInApi, answered by the local Play services stand-in.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.LocalGoogleSignInApi;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API", false);
    public static final GoogleSignInApi GoogleSignInApi = new LocalGoogleSignInApi();

    private Auth() {}
}
