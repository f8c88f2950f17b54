/*
 * STAND-IN: Google Play services' InstanceID (play-services-iid, not served here; on a device the
 * token comes from Google's servers through the Play services app). Here the registration token is
 * computed from the app (its package and its install's instance ID, kept in the app's
 * preferences like the real one) and the sender ID it is asked for: the same install and sender
 * always get the same token, another sender or another install another one.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The install's ID, made once and kept. */
    public synchronized String getId() {
        SharedPreferences preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String id = preferences.getString("|S|id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("|S|id", id).commit();
        }
        return id;
    }

    /** As on a device: no sender ID (authorizedEntity) or scope, no token. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String source = context.getPackageName() + "|" + getId() + "|" + authorizedEntity + "|" + scope;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            return getId().substring(0, 8) + ":APA91" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
