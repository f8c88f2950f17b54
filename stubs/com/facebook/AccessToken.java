/*
 * STAND-IN: the Facebook SDK's access token (the class FacebookImpl probes for). The current
 * token is the one the last login gave; a refresh asks the local Facebook account
 * (internal.LocalFacebookAccount) whether the token is still valid, and answers on the main
 * thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.LocalFacebookAccount;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Collection;

public final class AccessToken {
    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * In this stub the token is only kept in this field, unlike the Facebook SDK, which also
     * caches it and broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    /**
     * This stub checks the token with LocalFacebookAccount, unlike the Facebook SDK, which asks
     * the Graph API.
     */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        final AccessToken token = getCurrentAccessToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
                } else if (!LocalFacebookAccount.isValid(token.getToken())) {
                    callback.OnTokenRefreshFailed(new FacebookException("Error validating access token: the session is invalid"));
                } else {
                    callback.OnTokenRefreshed(token);
                }
            }
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "{AccessToken token:ACCESS_TOKEN_REMOVED permissions:" + permissions + "}";
    }
}
