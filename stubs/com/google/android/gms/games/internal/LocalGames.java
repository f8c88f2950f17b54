/*
 * STAND-IN: what the local Play Games keeps for the signed-in account (LocalPlayServices'
 * player): its best score per leaderboard and its unlocked achievements; and the checks and
 * screens the Games parts share.
 */
package com.google.android.gms.games.internal;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalGoogleApiClient;
import com.google.android.gms.common.api.internal.LocalPlayServices;

final class LocalGames {
    /** Games' STATUS_CLIENT_RECONNECT_REQUIRED: the account is no longer signed in to the app. */
    static final Status RECONNECT_REQUIRED = new Status(2, "STATUS_CLIENT_RECONNECT_REQUIRED");

    private LocalGames() {}

    /** Play services refuses a call on a client that is null or not connected. */
    static LocalGoogleApiClient checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocalGoogleApiClient) client;
    }

    /** The player id of the account signed in to the client's app, or null when none is. */
    static String player(GoogleApiClient client) {
        LocalGoogleApiClient local = checkConnected(client);
        return LocalPlayServices.isSignedIn(local.getPackageName()) ? LocalPlayServices.PLAYER_ID : null;
    }

    /** The intent of a Play Games screen, which the Play services app shows. */
    static Intent screen(GoogleApiClient client, String action) {
        LocalGoogleApiClient.checkSignedIn(client);
        return new Intent(action).setPackage("com.google.android.gms");
    }
}
