/*
 * STAND-IN: Google Play Games' result codes of its screens (leaderboards, achievements, ...).
 * RESULT_RECONNECT_REQUIRED is what a Games screen answers when the account is no longer signed in
 * to the app, so the app must reconnect.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {}
}
