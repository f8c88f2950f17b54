/*
 * STAND-IN: Facebook's side of the one local Facebook account ("Local Player"), here in this
 * process: the tokens its logins were given, its app-scoped user id for each app (made from the
 * app id), and the Graph API answers for it: /me and /me/ids_for_business (this app and the
 * business's companion app). Nothing leaves the process.
 */
package com.facebook.internal;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalFacebookAccount {
    public static final String NAME = "Local Player";
    /** Another app of the same business, which the account also uses. */
    public static final String COMPANION_APP_ID = "3" + digits("app:companion", 14);

    private static final SecureRandom RANDOM = new SecureRandom();
    /** token -> app id of every token a login gave. */
    private static final Map<String, String> tokens = new HashMap<String, String>();

    private LocalFacebookAccount() {}

    /** The account's user id as the app with this id sees it (15 digits). */
    public static String appScopedId(String applicationId) {
        return "1" + digits("user:" + NAME + "@" + applicationId, 14);
    }

    /** The user accepted the login dialog of the app: a new token with the permissions asked for. */
    public static synchronized AccessToken logIn(String applicationId, Collection<String> permissions) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String token = "EAA" + new BigInteger(1, bytes).toString(36);
        tokens.put(token, applicationId);
        return new AccessToken(token, applicationId, appScopedId(applicationId), permissions);
    }

    public static synchronized boolean isValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** The Graph API's answer to a request made with one of the account's tokens. */
    public static GraphResponse answer(GraphRequest request) {
        try {
            AccessToken token = request.getAccessToken();
            if (token == null || !isValid(token.getToken())) {
                return new GraphResponse(request, null, error(190, "Invalid OAuth access token."));
            }
            String app = token.getApplicationId();
            String path = request.getGraphPath();
            if (request.getHttpMethod() == HttpMethod.GET && "/me".equals(path)) {
                return new GraphResponse(request, new JSONObject().put("id", appScopedId(app)).put("name", NAME), null);
            }
            if (request.getHttpMethod() == HttpMethod.GET && "/me/ids_for_business".equals(path)) {
                JSONArray data = new JSONArray();
                for (String appId : new String[]{COMPANION_APP_ID, app}) {
                    data.put(new JSONObject().put("id", appScopedId(appId)).put("app", new JSONObject().put("id", appId)));
                }
                return new GraphResponse(request, new JSONObject().put("data", data), null);
            }
            return new GraphResponse(request, null, error(2500, "Unknown path components: " + path));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
    }

    private static String digits(String seed, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return new BigInteger(1, hash).toString().substring(0, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
