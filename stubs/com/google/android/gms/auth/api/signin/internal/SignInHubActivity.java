/*
 * STAND-IN: Play services' sign-in screen. The device has one account, so once the screen is
 * shown it signs that account in to the calling app and finishes with RESULT_OK and the account;
 * backing out before that finishes with RESULT_CANCELED and status 12501 (cancelled by the user).
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.internal.LocalPlayServices;

public class SignInHubActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        Intent request = getIntent();
        LocalPlayServices.signIn(getPackageName());
        GoogleSignInAccount account = LocalGoogleSignInApi.account(
                request.getStringExtra(LocalGoogleSignInApi.EXTRA_SERVER_CLIENT_ID),
                request.getBooleanExtra(LocalGoogleSignInApi.EXTRA_ID_REQUESTED, false));
        Bundle extras = new Bundle();
        extras.putString("id", account.getId());
        extras.putString("email", account.getEmail());
        extras.putString("displayName", account.getDisplayName());
        extras.putString("serverAuthCode", account.getServerAuthCode());
        Intent data = new Intent();
        data.putExtra(LocalGoogleSignInApi.EXTRA_STATUS, 0);
        data.putExtra(LocalGoogleSignInApi.EXTRA_ACCOUNT, extras);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(LocalGoogleSignInApi.EXTRA_STATUS, 12501);
        data.putExtra(LocalGoogleSignInApi.EXTRA_STATUS + ".message", "Sign in cancelled");
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
