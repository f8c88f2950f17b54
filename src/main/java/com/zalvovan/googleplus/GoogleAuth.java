/*
 * Signs a player into the Google sign-in and Games APIs through one GoogleApiClient and reports
 * each outcome to a GoogleAuthListener. A caller starts with signIn, which stores the request code
 * and listener, moves state from INIT to CONNECTING and connects. The client's callbacks
 * onConnected and onConnectionFailed then try a silent sign-in, launch the interactive sign-in
 * Intent or launch a resolution activity. The host Activity must forward its results to
 * onActivityResult, so that handleSignInResult or handleResolutionResult can finish the attempt. A
 * finished attempt sets state, stores a signed-in flag in SharedPreferences and runs one signIn
 * call that was queued while the attempt was running.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.zalvovan.util.Utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both the connection callback and the failure listener of the client it builds, so
 * every connection outcome arrives on this object.
 */
public class GoogleAuth implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Receives the outcome of an attempt; requestCode echoes the value given to the signIn call
     * being answered, so callers can match replies.
     */
    public interface GoogleAuthListener {
        void onConnected(int requestCode, Bundle connectionHint, String gamerId, String authCode, String googleUserId);
        void onConnectionFailed(int requestCode, int errorCode, String reason);
    }

    static final String TAG = GoogleAuth.class.getSimpleName();

    /**
     * Private preferences file that holds the signed-in flag under GOOGLE_IS_SIGNED.
     */
    final static String GOOGLE_PREF_FILE_KEY = "ZalvovanS.Google.Auth";
    final static String GOOGLE_IS_SIGNED = "isSigned";
    /**
     * Manifest meta-data key that getClientID reads to get the server client ID.
     */
    final static String GOOGLE_CLIENT_ID = "google.client.id";
    /**
     * Request code for resolution activities. onActivityResult checks the signIn request code
     * first, so a caller that passes this same value to signIn has its results routed to
     * handleSignInResult.
     */
    final static int RC_SIGN_IN = 9001;

    /**
     * Values of state: INIT when idle or after a failure, CONNECTING while an attempt runs, and
     * CONNECTED after a successful sign-in.
     */
    final static int INIT = 0;
    final static int CONNECTING = 1;
    final static int CONNECTED = 2;

    Activity activity;

    /**
     * Connection hint from the last onConnected, passed to the listener on success.
     */
    Bundle bundle;
    volatile int state = INIT;
    /**
     * Identifiers from the last successful sign-in. They are reset to empty strings when a new
     * attempt starts and on signOut.
     */
    String authCode = "";
    String googleUserId = "";
    String gamerId = "";
    GoogleAuthListener googleAuthListener;
    GoogleApiClient googleApiClient;

    /**
     * Request code and listener of the latest signIn that was not queued; every outcome is
     * reported with these.
     */
    int requestCode;
    SharedPreferences sharedPref;

    /**
     * Holds signIn calls deferred while CONNECTING. Each one is replayed later by runQueue.
     */
    volatile Queue<Runnable> queue;

    /**
     * Builds the client with the Games and sign-in APIs but does not connect; signIn does that.
     * With addPlusScopes the options call requestId, so the account also carries a Google user ID.
     */
    public GoogleAuth(Activity activity, boolean addPlusScopes) {
        this.activity = activity;

        this.state = GoogleAuth.INIT;
        this.authCode = "";
        this.googleUserId = "";
        this.gamerId = "";
        this.bundle = null;
        this.queue = new LinkedList<Runnable>();

        // Uses the default games sign-in and asks for a server auth code for the manifest client
        // ID, or an empty ID if none is set.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getClientID(activity));
        Log.i("Zalvovan-Google", "addPlusScope " + addPlusScopes);
        if (addPlusScopes) {
            builder.requestId();
        }
        GoogleSignInOptions signInOption = builder.build();

        googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOption)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        this.sharedPref = activity.getSharedPreferences(GOOGLE_PREF_FILE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Finishes a resolution activity started under RC_SIGN_IN. On RESULT_OK it reconnects and
     * returns at once, leaving state, flag and queue to the connection callbacks. Any other code
     * resets to INIT, reports the failure, clears the flag and runs the queue.
     */
    private void handleResolutionResult(int responseCode) {
        switch (responseCode) {
            case Activity.RESULT_OK:
                // Reconnect only if no connection is running, so two connects don't overlap. A
                // connected client is dropped first so onConnected runs the sign-in again.
                if (!googleApiClient.isConnecting()) {
                    if (googleApiClient.isConnected()) {
                        googleApiClient.disconnect();
                    }
                    googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                }
                return;

            // Reported with the fixed code 131073, the same code handleSignInResult uses for a
            // sign-in the user cancelled.
            case Activity.RESULT_CANCELED:
                com.zalvovan.Log.d(TAG, "Try googlePlus login, but user canceled.");
                state = INIT;
                googleAuthListener.onConnectionFailed(requestCode, 131073, "Try googlePlus login, but user canceled.");
                break;

            // Any other code is passed to the listener unchanged as the error code.
            default:
                com.zalvovan.Log.e(TAG, "see https://developer.android.com/reference/com/google/android/gms/games/GamesActivityResultCodes.html\n" +
                        "\n" +
                        "RESULT_APP_MISCONFIGURED(10004 (0x00002714))\n" +
                        "Result code sent back to the calling Activity when the game is not properly configured to access the Games service. Developers should check the logs for more details.\n" +
                        "RESULT_LICENSE_FAILED(10003 (0x00002713))\n" +
                        "Result code sent back to the calling Activity when the game is not licensed to the user.\n" +
                        "RESULT_NETWORK_FAILURE(10006 (0x00002716))\n" +
                        "Result code sent back to the calling Activity when the server request resulted in a network error.\n" +
                        "RESULT_RECONNECT_REQUIRED(10001 (0x00002711))\n" +
                        "Result code sent back to the calling Activity when a reconnect is required.\n" +
                        "\n" +
                        "The GoogleApiClient is in an inconsistent state and must reconnect to the service to resolve the issue. Further calls to the service using the current connection are unlikely to succeed.\n" +
                        "RESULT_SIGN_IN_FAILED(10002 (0x00002712))\n" +
                        "Result code sent back to the calling Activity when the server request resulted in a network error."
                );
                state = INIT;
                googleAuthListener.onConnectionFailed(requestCode, responseCode, "see https://developer.android.com/reference/com/google/android/gms/games/GamesActivityResultCodes.html\n" +
                        "\n" +
                        "RESULT_APP_MISCONFIGURED(10004 (0x00002714))\n" +
                        "Result code sent back to the calling Activity when the game is not properly configured to access the Games service. Developers should check the logs for more details.\n" +
                        "RESULT_LICENSE_FAILED(10003 (0x00002713))\n" +
                        "Result code sent back to the calling Activity when the game is not licensed to the user.\n" +
                        "RESULT_NETWORK_FAILURE(10006 (0x00002716))\n" +
                        "Result code sent back to the calling Activity when the server request resulted in a network error.\n" +
                        "RESULT_RECONNECT_REQUIRED(10001 (0x00002711))\n" +
                        "Result code sent back to the calling Activity when a reconnect is required.\n" +
                        "\n" +
                        "The GoogleApiClient is in an inconsistent state and must reconnect to the service to resolve the issue. Further calls to the service using the current connection are unlikely to succeed.\n" +
                        "RESULT_SIGN_IN_FAILED(10002 (0x00002712))\n" +
                        "Result code sent back to the calling Activity when the server request resulted in a network error."
                );
                break;
        }
        // Reached only from the cancel and default cases, because RESULT_OK returns early.
        saveSignedFlag(false);
        runQueue();
    }

    /**
     * Ends an attempt from the silent sign-in or the interactive sign-in Intent. Success stores
     * the IDs, notifies the listener, sets the flag and moves to CONNECTED. A resolvable failure
     * launches the resolution and returns without running the queue. Any other failure, or a null
     * result, resets to INIT, reports, signs out of both APIs if Games is connected, disconnects
     * and clears the flag.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            com.zalvovan.Log.d(TAG, "Google handleSignInResult isSuccess: " + result.isSuccess());

            com.zalvovan.Log.d(TAG, "Google handleSignInResult status: " + result.getStatus());
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                this.googleUserId = acct.getId();
                this.authCode = acct.getServerAuthCode();
                // The player ID is read through the connected Games API, so the client must still
                // be connected here.
                this.gamerId = Games.Players.getCurrentPlayerId(googleApiClient);

                com.zalvovan.Log.d(TAG, "signInResult - google user ID: " + googleUserId);
                // Only whether the auth code is present is logged, not its value.
                com.zalvovan.Log.d(TAG, "signInResult - google auth code: " + (authCode != null ? "<redacted>" : "null"));
                com.zalvovan.Log.d(TAG, "signInResult - google gamer ID: " + gamerId);
                // The listener runs before state becomes CONNECTED. A signIn made from inside the
                // listener therefore sees CONNECTING and is queued; runQueue at the end then
                // replays it, and it is answered from the stored IDs.
                googleAuthListener.onConnected(requestCode, bundle, this.gamerId, authCode, googleUserId);
                saveSignedFlag(true);
                state = CONNECTED;
            } else {
                if (result.getStatus().hasResolution()) {
                    try {
                        // The outcome comes back through onActivityResult with RC_SIGN_IN and goes
                        // to handleResolutionResult.
                        result.getStatus().startResolutionForResult(activity, RC_SIGN_IN);
                        return;
                    } catch (IntentSender.SendIntentException e) {
                        // If the resolution can't be launched, a fresh connect repeats the whole
                        // attempt while state stays CONNECTING.
                        if (this.googleApiClient.isConnected()) {
                            this.googleApiClient.disconnect();
                        }
                        this.googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                        return;
                    }
                } else {
                    state = INIT;
                    Status status = result.getStatus();
                    // 12501: sign-in cancelled by the user
                    if (status.getStatusCode() == 12501) {
                        googleAuthListener.onConnectionFailed(requestCode, 131073, "user canceled.");
                    } else {
                        googleAuthListener.onConnectionFailed(requestCode, status.getStatusCode(), status.getStatusMessage());
                    }
                    // Signs out only when the Games API is connected. A SecurityException from
                    // Games.signOut is printed and ignored, so the account sign-out still runs.
                    if (this.googleApiClient.hasConnectedApi(Games.API)) {
                        try {
                            Games.signOut(this.googleApiClient);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        Auth.GoogleSignInApi.signOut(this.googleApiClient);
                    }
                    if (this.googleApiClient.isConnected()) {
                        this.googleApiClient.disconnect();
                    }
                    saveSignedFlag(false);
                }
            }
        } else {
            // A null result is treated like a failure that has no resolution and is reported with
            // code 65537.
            state = INIT;
            googleAuthListener.onConnectionFailed(requestCode, 65537, "googleSignInResult is null");
            if (this.googleApiClient.hasConnectedApi(Games.API)) {
                try {
                    Games.signOut(this.googleApiClient);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                Auth.GoogleSignInApi.signOut(this.googleApiClient);
            }
            if (this.googleApiClient.isConnected()) {
                this.googleApiClient.disconnect();
            }
            saveSignedFlag(false);
        }
        // Runs one queued call for each finished attempt. Resolution paths return earlier, so the
        // queue waits for their outcome.
        runQueue();
    }

    /**
     * Runs at most one queued Runnable per call. A replayed signIn that is answered from the
     * stored CONNECTED result calls runQueue again itself, so several waiting calls can drain in a
     * chain.
     */
    private void runQueue() {
        if (queue.peek() != null) {
            Runnable r = queue.poll();
            if (r != null) {
                r.run();
            }
        }
    }

    /**
     * Returns the manifest meta-data value, or an empty string when the context or the value is
     * null, so the options builder gets a non-null ID.
     */
    String getClientID(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return "";
        }
        String clientId = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        if (clientId == null) {
            return "";
        }
        return clientId;
    }

    public GoogleApiClient getGoogleApiClient() {
        return this.googleApiClient;
    }

    /**
     * Returns false when the flag has never been written.
     */
    boolean loadSignedFlag() {
        return sharedPref.getBoolean(GOOGLE_IS_SIGNED, false);
    }

    /**
     * The host Activity must forward its results here. A code equal to the last signIn request
     * carries the sign-in Intent, RC_SIGN_IN carries a resolution result, and any other code is
     * ignored.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (this.requestCode == requestCode) {
            com.zalvovan.Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ", responseCode = " + responseCode);
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == RC_SIGN_IN) {
            com.zalvovan.Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ", responseCode = " + responseCode);
            handleResolutionResult(responseCode);
        }
    }

    /**
     * Called after connect succeeds. With Games connected it tries a silent sign-in. Without
     * Games, the stored flag decides: if not signed, it launches the interactive sign-in; if
     * signed, it reports a failure and clears the flag, so the next signIn takes the interactive
     * path.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        com.zalvovan.Log.d(TAG, "Google connected");
        // Stored so that a later signIn answered from the CONNECTED state can pass the same hint.
        this.bundle = connectionHint;
        if (googleApiClient.isConnected()) {
            com.zalvovan.Log.d(TAG, "Google connected success");
            if (Games.Players == null) {
                state = INIT;
                googleAuthListener.onConnectionFailed(requestCode, 65537, "Games.Players is null");
                saveSignedFlag(false);
                runQueue();
            } else {
                if (googleApiClient.hasConnectedApi(Games.API)) {
                    OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
                    // isDone is true when the sign-in result is available at once; otherwise the
                    // callback waits up to 15 seconds.
                    if (opr.isDone()) {
                        handleSignInResult(opr.get());
                    } else {
                        opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                            @Override
                            public void onResult(GoogleSignInResult googleSignInResult) {
                                handleSignInResult(googleSignInResult);
                            }
                        }, 15, TimeUnit.SECONDS);
                    }
                    // Returns without runQueue; handleSignInResult runs the queue when the result
                    // arrives.
                    return;
                } else {
                    com.zalvovan.Log.d(TAG, "Google connected success, but game is not connected");
                    boolean signed = loadSignedFlag();
                    if (!signed) {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        // The result returns through onActivityResult under requestCode, and state
                        // stays CONNECTING until then.
                        activity.startActivityForResult(signInIntent, requestCode);
                    } else {
                        state = INIT;
                        if (googleApiClient.isConnected()) {
                            googleApiClient.disconnect();
                        }
                        googleAuthListener.onConnectionFailed(requestCode, 65537, "googleApiClient.hasConnectedApi(Games.API) is false");
                        saveSignedFlag(false);
                        runQueue();
                    }
                }
            }
        } else {
            // Reached when the callback fires but the client no longer reports being connected; it
            // signs out, disconnects and reports code 65537.
            com.zalvovan.Log.d(TAG, "Google connected failure");
            state = INIT;
            if (this.googleApiClient.hasConnectedApi(Games.API)) {
                try {
                    Games.signOut(this.googleApiClient);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                Auth.GoogleSignInApi.signOut(this.googleApiClient);
            }
            if (this.googleApiClient.isConnected()) {
                this.googleApiClient.disconnect();
            }
            googleAuthListener.onConnectionFailed(requestCode, 65537, "googleApiClient is not connected");
            saveSignedFlag(false);
            runQueue();
        }
    }

    /**
     * A resolvable failure starts the resolution activity under RC_SIGN_IN and leaves state
     * CONNECTING; if it can't start, the client connects again. An unresolvable failure resets to
     * INIT, reports the client's error code and message, clears the flag and runs the queue.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        com.zalvovan.Log.d(TAG, "Google connection failed. request connect " + connectionResult);


        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(activity, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        } else {
            state = INIT;
            googleAuthListener.onConnectionFailed(requestCode, connectionResult.getErrorCode(), connectionResult.getErrorMessage());
            saveSignedFlag(false);
            runQueue();
        }
    }

    /**
     * Only logs; state, flag and queue are unchanged.
     */
    @Override
    public void onConnectionSuspended(int i) {
        com.zalvovan.Log.d(TAG, "Google connection is suspended : " + i);
    }

    /**
     * commit writes synchronously on the calling thread before returning.
     */
    void saveSignedFlag(boolean isSigned) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GOOGLE_IS_SIGNED, isSigned);
        editor.commit();
    }

    /**
     * Main entry point. While CONNECTING, the call is queued with its own requestCode and
     * listener. When CONNECTED and still connected, it answers at once with the stored IDs.
     * Otherwise it clears the IDs, sets CONNECTING and connects.
     */
    public void signIn(final int requestCode, final GoogleAuthListener listener) {
        com.zalvovan.Log.d(TAG, "current google auth state : " + state);
        if (state == CONNECTING) {
            // a sign-in is already in progress; retry once it finishes
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    signIn(requestCode, listener);
                }
            };
            queue.add(r);
        } else {
            this.requestCode = requestCode;
            this.googleAuthListener = listener;
            if (state == CONNECTED) {
                if (googleApiClient.isConnected()) {
                    googleAuthListener.onConnected(this.requestCode, bundle, gamerId, authCode, googleUserId);
                    runQueue();
                    return;
                }

                // In this branch state says CONNECTED but the client has dropped. It signs out and
                // clears the flag, so that onConnected launches the interactive sign-in instead of
                // reporting the stale flag as a failure.
                if (this.googleApiClient.hasConnectedApi(Games.API)) {
                    try {
                        Games.signOut(this.googleApiClient);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    Auth.GoogleSignInApi.signOut(this.googleApiClient);
                }
                if (this.googleApiClient.isConnected()) {
                    this.googleApiClient.disconnect();
                }
                state = CONNECTING;
                authCode = "";
                googleUserId = "";
                gamerId = "";
                bundle = null;
                saveSignedFlag(false);
            } else {
                // From INIT the stored flag is kept, so onConnected can still use it.
                state = CONNECTING;
                authCode = "";
                googleUserId = "";
                gamerId = "";
                bundle = null;
            }
            // SIGN_IN_MODE_OPTIONAL lets the connection succeed without a signed-in account.
            // onConnected then checks hasConnectedApi to choose between the silent and the
            // interactive sign-in.
            googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    /**
     * Signs out of both APIs when Games is connected, disconnects, resets to INIT with empty IDs,
     * clears the flag and runs one queued call. Because state is now INIT, that call starts a
     * fresh attempt.
     */
    public void signOut() {
        if (this.googleApiClient.hasConnectedApi(Games.API)) {
            try {
                Games.signOut(this.googleApiClient);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            Auth.GoogleSignInApi.signOut(this.googleApiClient);
        }
        if (this.googleApiClient.isConnected()) {
            this.googleApiClient.disconnect();
        }
        state = INIT;
        this.authCode = "";
        this.googleUserId = "";
        this.gamerId = "";
        this.bundle = null;
        saveSignedFlag(false);
        runQueue();
    }
}
