/*
 * STAND-IN: the Facebook SDK's login screen. Once shown, the local Facebook account accepts the
 * app's request and the screen finishes with RESULT_OK and the new token; without an app id
 * (com.facebook.sdk.ApplicationId) it finishes with an error; backing out before that finishes
 * with RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.LocalFacebookAccount;

import java.util.ArrayList;

public class FacebookActivity extends Activity {
    public static final String EXTRA_APPLICATION_ID = "com.facebook.applicationId";
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_TOKEN = "com.facebook.token";
    public static final String EXTRA_USER_ID = "com.facebook.userId";
    public static final String EXTRA_ERROR = "com.facebook.error";

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        String applicationId = getIntent().getStringExtra(EXTRA_APPLICATION_ID);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        Intent data = new Intent();
        if (applicationId == null || applicationId.isEmpty()) {
            data.putExtra(EXTRA_ERROR, "No Facebook application id: set the meta-data com.facebook.sdk.ApplicationId");
            setResult(RESULT_CANCELED, data);
        } else {
            AccessToken token = LocalFacebookAccount.logIn(applicationId, permissions != null ? permissions : new ArrayList<String>());
            data.putExtra(EXTRA_APPLICATION_ID, applicationId);
            data.putExtra(EXTRA_TOKEN, token.getToken());
            data.putExtra(EXTRA_USER_ID, token.getUserId());
            data.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(token.getPermissions()));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
