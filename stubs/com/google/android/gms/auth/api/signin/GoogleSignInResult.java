/*
 * STAND-IN: Google Play services' sign-in result: a status and, on success, the account.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult implements Result {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
