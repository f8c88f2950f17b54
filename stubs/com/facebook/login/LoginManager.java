/*
 * STAND-IN: the Facebook SDK's login manager. logInWithReadPermissions starts the login screen
 * (FacebookActivity) for a result; the host forwards that result to the CallbackManager, which
 * hands it here: the token becomes the current one and the registered callback is told.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LoginManager {
    private static LoginManager instance;

    LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).unregisterCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        for (String permission : permissions) {
            if (permission.startsWith("publish") || permission.startsWith("manage")) {
                throw new FacebookException("Cannot pass a publish or manage permission (" + permission
                        + ") to a request for read authorization");
            }
        }
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId());
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Clears only the current token here; the Facebook SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
            if (callback != null) {
                callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
            }
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(FacebookActivity.EXTRA_TOKEN)) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        List<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        AccessToken token = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                data.getStringExtra(FacebookActivity.EXTRA_APPLICATION_ID),
                data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                granted != null ? granted : Collections.<String>emptyList());
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            Set<String> grantedSet = new LinkedHashSet<String>(token.getPermissions());
            // The denied set is always empty here; the Facebook SDK lists the requested
            // permissions that the new token lacks.
            callback.onSuccess(new LoginResult(token, grantedSet, Collections.<String>emptySet()));
        }
        return true;
    }
}
