/*
 * STAND-IN: the sign-in API of the local Play services. The sign-in intent opens
 * SignInHubActivity (the account chooser); silent sign-in answers from the account when it is
 * signed in to this app, and SIGN_IN_REQUIRED (4) otherwise; sign-out signs the account out of
 * this app.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalGoogleApiClient;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.common.api.internal.LocalPlayServices;

public final class LocalGoogleSignInApi implements GoogleSignInApi {
    static final String EXTRA_SERVER_CLIENT_ID = "config.serverClientId";
    static final String EXTRA_ID_REQUESTED = "config.idRequested";
    static final String EXTRA_STATUS = "googleSignInStatus";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
        LocalGoogleApiClient local = (LocalGoogleApiClient) client;
        GoogleSignInOptions options = options(local);
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setClassName(local.getContext(), SignInHubActivity.class.getName());
        intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        intent.putExtra(EXTRA_ID_REQUESTED, options.isIdRequested());
        return intent;
    }

    @Override
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        LocalGoogleApiClient local = (LocalGoogleApiClient) client;
        if (!LocalPlayServices.isSignedIn(local.getPackageName())) {
            return new LocalPendingResult<GoogleSignInResult>(
                    new GoogleSignInResult(null, new Status(ConnectionResult.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
        }
        GoogleSignInOptions options = options(local);
        return new LocalPendingResult<GoogleSignInResult>(
                new GoogleSignInResult(account(options.getServerClientId(), options.isIdRequested()), Status.RESULT_SUCCESS));
    }

    @Override
    public PendingResult<Status> signOut(GoogleApiClient client) {
        LocalPlayServices.signOut(((LocalGoogleApiClient) client).getPackageName());
        return new LocalPendingResult<Status>(Status.RESULT_SUCCESS);
    }

    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        Status status = new Status(data.getIntExtra(EXTRA_STATUS, 8), data.getStringExtra(EXTRA_STATUS + ".message"));
        Bundle account = data.getBundleExtra(EXTRA_ACCOUNT);
        if (!status.isSuccess() || account == null) {
            return new GoogleSignInResult(null, status);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(account.getString("id"), account.getString("email"),
                account.getString("displayName"), account.getString("serverAuthCode")), status);
    }

    /** The account as the options ask for it: the id only if requested, a code only for a client id. */
    static GoogleSignInAccount account(String serverClientId, boolean idRequested) {
        String code = serverClientId == null || serverClientId.isEmpty() ? null : LocalPlayServices.newServerAuthCode(serverClientId);
        // Email and display name are always filled here; Play services gives them only when the
        // options asked for email and profile.
        return new GoogleSignInAccount(idRequested ? LocalPlayServices.ACCOUNT_ID : null,
                LocalPlayServices.ACCOUNT_EMAIL, LocalPlayServices.DISPLAY_NAME, code);
    }

    private static GoogleSignInOptions options(LocalGoogleApiClient client) {
        Object options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        // A client without sign-in options gets the games default here, while Play services throws
        // when the sign-in API was not added to the client.
        return options instanceof GoogleSignInOptions ? (GoogleSignInOptions) options : GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
    }
}
