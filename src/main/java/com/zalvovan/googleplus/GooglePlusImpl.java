/*
 * Signs the player in through Google Play services, links the Google account to the game account
 * on an auth server, and clears that link on sign-out. The public entry points signIn, autoSignIn
 * and authenticate first send a one-time version log, then go through the private signIn or
 * straight to GoogleAuth. The private signIn checks the manifest meta-data, creates the shared
 * GoogleAuth on first use, and hands off to doSignIn (interactive) or doAutoSignIn (silent). Both
 * report through SignInCallback, and callers store the channel ID and token in ChannelDataManager,
 * where setChannel and doAutoSignIn later read them. mGoogleAuth and mConnectionHint live on the
 * single instance and are shared by every call, so profile and stats requests only work after a
 * sign-in or authenticate has created mGoogleAuth.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.zalvovan.GooglePlus;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Google channel of the plug-in system through IChannel. Its GoogleApiClient
 * connection callbacks here only log and change no state.
 */
public class GooglePlusImpl implements IChannel,
                                       GoogleApiClient.ConnectionCallbacks,
                                       GoogleApiClient.OnConnectionFailedListener {

    /**
     * The fully qualified class name is used as the log tag.
     */
    private static final String TAG = GooglePlusImpl.class.getName();
    // Plug-in Version
    private static final String VERSION = "1.1.1.4003.1";

    /**
     * This class name is probed with Utils.containsClass to tell whether the Google Play services
     * auth library is on the classpath. Sign-in, authenticate, sign-out, print and
     * checkConfiguration each stop early when it is absent.
     */
    private static final String PACKAGE_NAME = "com.google.android.gms.auth.api.Auth";
    /**
     * Manifest meta-data key read by getClientID; signIn prints it in its setup hint when the
     * value is empty.
     */
    public static final String GOOGLE_CLIENT_ID = "google.client.id";
    /**
     * Manifest meta-data key read by getClientSecret; also sent to the auth server by setChannel.
     */
    public static final String GOOGLE_CLIENT_SECRET = "google.client.secret";
    /**
     * Request code for the authenticate flow. onActivityResult passes request codes back to
     * GoogleAuth so it can match a returned activity result to the flow that started it.
     */
    public static final int AUTHENTICATE = 4270;
    /**
     * Request code for the interactive flow in doSignIn.
     */
    public static final int CONNECT_TO_CHANNEL = 4271;
    /**
     * Request code for the silent flow in doAutoSignIn.
     */
    public static final int SILENT_SIGN_IN = 4272;

    /**
     * Null until the first sign-in or authenticate calls createGoogleAuth, then reused for every
     * later flow. signOut calls GoogleAuth.signOut but keeps the object.
     */
    private GoogleAuth mGoogleAuth;
    /**
     * Holds the connection hint from the most recent successful doSignIn or doAutoSignIn. It stays
     * null before then and is never cleared here.
     */
    private Bundle mConnectionHint;

    /**
     * Holder idiom: the JVM initializes this nested class only on the first getInstance call. That
     * gives lazy, thread-safe creation of the one instance without locking.
     */
    private static class GooglePlusImplHolder {
        static final GooglePlusImpl instance = new GooglePlusImpl();
    }

    public static GooglePlusImpl getInstance() {
        return GooglePlusImplHolder.instance;
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain the object. Its one
     * side effect is logging the plug-in version once.
     */
    private GooglePlusImpl() {
        Log.i(TAG, "[Plug-in Version] GooglePlus : " + VERSION);
    }

    public Bundle getConnectionHint() {
        return mConnectionHint;
    }

    /**
     * Returns null until a sign-in or authenticate has created mGoogleAuth; checkPlayerStats
     * checks for this before using the client.
     */
    public GoogleApiClient getGooglePlusClient() {
        if (mGoogleAuth == null) {
            return null;
        }
        return mGoogleAuth.getGoogleApiClient();
    }

    /**
     * Compares the stored version with VERSION and writes VERSION back on a mismatch. Only the
     * first call after the stored value changes returns true, and later calls return false, so the
     * new-version log is sent once per upgrade.
     */
    boolean isNewVersion(Context context) {
        String currentVersion = GooglePlusDataManager.getVersion(context);
        if(!currentVersion.equals(VERSION)) {
            GooglePlusDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    @Override
    public void initialize() {}

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Delegates to GoogleAuth so it can finish any sign-in or resolution activity it launched.
        // Results arriving before mGoogleAuth exists are dropped.
        com.zalvovan.Log.v(TAG, "onActivityResult. resultCode : " + responseCode);
        if (mGoogleAuth != null) {
            mGoogleAuth.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        // The new-version log is skipped when there is no current activity, and the version marker
        // is then left unchanged for a later call.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            GooglePlusLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
        // false selects the interactive doSignIn path.
        signIn(activity, false, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String channelID, String channelToken) {
                if (result.isSuccess()) {
                    // The ID and token are stored before the player-info request. setChannel later
                    // reads these same stored values to build its auth-server request.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), channelID);
                    ChannelDataManager.setChannelToken(activity, getName(), channelToken);
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(
                            getName(),
                            channelID,
                            listener
                    );
                    // Fire-and-forget: the stats result is only logged and forwarded to
                    // GooglePlusLog and never reaches the listener.
                    checkPlayerStats();
                } else {
                    // On failure the listener gets the sign-in error with an empty player list,
                    // and nothing is stored.
                    listener.onConnect(result, new ArrayList<>());
                }
            }
        });
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener listener) {
        com.zalvovan.Log.v(TAG, "googlePlusAutoSignIn");

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            GooglePlusLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
        // true selects the silent doAutoSignIn path, which only succeeds if Google returns the
        // same user ID saved by an earlier sign-in.
        signIn(activity, true, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String channelID, String channelToken) {
                if (result.isSuccess()) {
                    com.zalvovan.Log.d(TAG, "GooglePlus, autoSignIn is succeed.");
                    // The activity is fetched again when the callback runs; this local shadows the
                    // outer one. Only the channel ID is saved on this path, not the token.
                    Activity activity = ActivityManager.getInstance().getActivity();
                    ChannelDataManager.setConnectedChannelID(activity, getName(), channelID);
                    checkPlayerStats();
                } else {
                    com.zalvovan.Log.d(TAG, "GooglePlus, auto signIn is failed.");
                }
                // Runs on both success and failure, so the listener is called exactly once for
                // each autoSignIn.
                listener.onChannelSignIn(result, getName());
            }
        });
    }

    @Override
    public void setChannel(String channelID, String channelToken, String allowChannels, final Session.ConnectToChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String googleAuthCode = ChannelDataManager.getChannelToken(context, getName());
        String googleUserId = ChannelDataManager.getConnectedChannelID(context, getName());

        Map<String, String> channelData = new HashMap<>();
        channelData.put("googleAuthCode", googleAuthCode);
        channelData.put("googleUserId", googleUserId);
        // These three values come from manifest meta-data and are empty strings when missing,
        // never null.
        channelData.put("googleClientId", getClientID(context));
        channelData.put("googleClientSercret", getClientSecret(context));
        channelData.put("googleAppId", getAppID(context));

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result channelResult, String response) {
                Result result = channelResult;
                // Only a successful transport result is parsed. A failed one reaches the listener
                // unchanged.
                if (result.isSuccess()) {
                    // response handling
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // getInt and getString throw when a field is missing, so a response
                        // lacking resultCode, resultMessage or errorCode becomes result 196613,
                        // even if resultCode is 200.
                        int code = responseObject.getInt("resultCode");
                        String resultMessage = responseObject.getString("resultMessage");
                        int errorCode = responseObject.getInt("errorCode");

                        // Any resultCode other than 200 becomes code 65538 with all three server
                        // fields in the message. For example, resultCode 400 and errorCode 7
                        // produce "... errorCode : 7, resultCode : 400, resultMessage : ...".
                        if (200 == code) {
                            result = new Result(0, "Success");
                        } else {
                            result = new Result(65538,
                                    "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + code + ", resultMessage : " + resultMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }
                // The listener always receives an empty list here, on success or failure.
                listener.onConnect(result, new ArrayList<>());
            }
        };

        // The auth URL and device key come from the session; "authUrl" is also the key used by
        // requestGoogleMapping.
        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String androidID = Utils.getAndroidID(context);

        ChannelNetwork.setChannel(channelData, authUrl, getCode(), allowChannels,
                gameCode, channelID, deviceKey, channelToken, androidID, httpAsyncTaskListener);
    }

    /**
     * Returns "" rather than null for a null context or missing meta-data, so callers can test
     * every credential with TextUtils.isEmpty.
     */
    public String getAppID(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return "";
        }
        String appID = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID");
        if (appID == null) {
            return "";
        }
        return appID;
    }

    /**
     * Same null handling as getAppID, for the google.client.id meta-data.
     */
    public String getClientID(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return "";
        }
        String clientID = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        if (clientID == null) {
            return "";
        }
        return clientID;
    }

    /**
     * Same null handling as getAppID, for the google.client.secret meta-data.
     */
    public String getClientSecret(Context context) {
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return "";
        }
        String clientID = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET);
        if (clientID == null) {
            return "";
        }
        return clientID;
    }

    @Override
    public String getIdKey() {
        return "googleKey";
    }

    @Override
    public String getCode() {
        // Channel code sent to the server by setChannel and logged by requestMyProfile.
        return "5";
    }

    @Override
    public String getName() {
        return "GooglePlus";
    }

    /**
     * Both option flags are fixed at true for this channel.
     */
    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    /**
     * Logs the Google Play services version compiled into the app's resources, and does nothing
     * when the library is absent.
     */
    @Override
    public void print() {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        int google_play_service_version =
                Utils.getResourceId(context, "integer", "google_play_services_version");
        // Android never assigns resource ID 0, so 0 means the google_play_services_version
        // resource was not found and the log line is skipped.
        if (google_play_service_version != 0) {
            String version = context.getResources().getInteger(google_play_service_version) + "";
            Log.i(TAG, "GooglePlayService SDK version " + version);
        }
    }

    /**
     * Returns false when the library is missing or the manifest lacks
     * com.google.android.gms.version. A value of 0 is treated as missing, and the error log shows
     * the meta-data entry to add.
     */
    @Override
    public boolean checkConfiguration() {
        if(!Utils.containsClass(PACKAGE_NAME))
        {
            com.zalvovan.Log.w(TAG, "google-play-services-library not included");
            return false;
        }
        int google_play_services_version =
                Utils.getMetaDataInteger(ActivityManager.getInstance().getApplicationContext(),
                                         "com.google.android.gms.version"
                                        );
        com.zalvovan.Log.v(TAG, "com.google.android.gms.version : " + google_play_services_version);
        if(google_play_services_version == 0)
        {
            String error_msg = "com.google.android.gms.version not found\n" +
                    "please check your AndroidManifest.xml\n" +
                    "<meta-data\n" +
                    "android:name=\"com.google.android.gms.version\"\n" +
                    "android:value=\"@integer/google_play_services_version\"/>" +
                    "\n";

            com.zalvovan.Log.e(TAG, error_msg);
            return false;
        }
        return true;
    }

    /**
     * Connection callbacks only log; sign-in results reach callers through
     * GoogleAuth.GoogleAuthListener.
     */
    @Override
    public void onConnected(Bundle bundle) {
        com.zalvovan.Log.d(TAG, "Google connected");
    }

    @Override
    public void onConnectionSuspended(int status) {
        com.zalvovan.Log.d(TAG, "Google connection is suspended : " + status);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        com.zalvovan.Log.d(TAG, "Google connection failed. request connect " + connectionResult);
    }

    /**
     * Checks run in order: an empty game token fails with 196609, a missing library with 196611,
     * and only then is GoogleAuth created if needed. Success reports only a Result: the IDs, hint
     * and stored channel data are not touched.
     */
    public void authenticate(final Activity activity, final GooglePlus.AuthenticateListener authenticateListener) {
        if (activity != null && isNewVersion(activity.getApplicationContext())) {
            GooglePlusLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            authenticateListener.onAuthenticated(
                    new Result(196609, "not authenticated: playerId")
            );
            return;
        }

        if (!Utils.containsClass(PACKAGE_NAME)) {
            authenticateListener.onAuthenticated(
                    new Result(196611, "GooglePlayService is not included.")
            );
            return;
        }

        if (mGoogleAuth == null) {
            createGoogleAuth(activity);
        }

        mGoogleAuth.signIn(AUTHENTICATE, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, Bundle connectionHint,
                                    String gamerID, String token, String serverAuthCode) {
                Result result = new Result(0, "Success");
                authenticateListener.onAuthenticated(result);
            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorMsg) {
                Result result;
                // Error mapping shared with doSignIn and doAutoSignIn: codes 131073 and 65537 pass
                // through with the default domain, and any other code is wrapped in the
                // GOOGLEPLUS_DOMAIN domain with the original message.
                if (errorCode == 131073) {
                    result = new Result(131073, errorMsg);
                } else if (errorCode == 65537) {
                    result = new Result(65537, errorMsg);
                } else {
                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorMsg);
                }
                authenticateListener.onAuthenticated(result);
            }
        });
    }

    /**
     * Replies at once with code 196611 and two empty lists; no request is made.
     */
    @Deprecated
    public void requestFriends(Context context, final GooglePlus.RequestFriendsListener requestFriendsListener) {
        com.zalvovan.Log.v(TAG, "requestFriends");
        requestFriendsListener.onReceived(
                new Result(196611, "This api is deprecated."),
                new ArrayList<>(),
                new ArrayList<>());
    }

    /**
     * Three checks in order: Play services availability, then whether mGoogleAuth exists, then
     * whether its client is connected. Every branch calls the listener exactly once, with a null
     * profile on failure.
     */
    public void requestMyProfile(Context context, final GooglePlus.RequestMyProfileListener myProfileListener) {
        com.zalvovan.Log.v(TAG, "requestMyProfile");

        Result result;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int apiAvailabilityCheckStatus = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (apiAvailabilityCheckStatus != ConnectionResult.SUCCESS) {
            com.zalvovan.Log.e(TAG, "isGooglePlayServicesAvailable : " + apiAvailabilityCheckStatus);
            // Shows the system notification for the availability problem. The message then lists
            // the ConnectionResult constants so the returned code can be compared against them.
            googleApiAvailability.showErrorNotification(context, apiAvailabilityCheckStatus);
            result = new Result(
                    "GOOGLEPLUS_DOMAIN",
                    apiAvailabilityCheckStatus,
                    new StringBuffer()
                            .append("SERVICE_MISSING ").append(ConnectionResult.SERVICE_MISSING).append("\n")
                            .append("SERVICE_VERSION_UPDATE_REQUIRED ").append(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED).append("\n")
                            .append("SERVICE_DISABLED ").append(ConnectionResult.SERVICE_DISABLED).append("\n")
                            .append("SERVICE_INVALID ").append(ConnectionResult.SERVICE_INVALID).append("\n")
                            .append("GooglePlayServices is not available : ").append(apiAvailabilityCheckStatus)
                            .toString()
            );
            myProfileListener.onReceived(result, null);
        } else if (mGoogleAuth == null) {
            com.zalvovan.Log.d(TAG, "google is not logined");
            result = new Result(196609, "google is not logined");
            myProfileListener.onReceived(result, null);
        } else {
            GoogleApiClient googleAPIClient = mGoogleAuth.getGoogleApiClient();
            if (googleAPIClient.isConnected()) {
                Player player = Games.Players.getCurrentPlayer(googleAPIClient);
                com.zalvovan.Log.v(TAG, "player : " + player);
                Result profileResult = new Result(0, "Success");
                GooglePlus.GooglePlusProfile profile = new GooglePlus.GooglePlusProfile(player);
                // The profile's player ID is overwritten with the session's player ID, not the
                // Google player's ID.
                profile.setPlayerID(SessionImpl.getInstance().getPlayerID());
                GooglePlusLog.getMyProfile(getCode());
                myProfileListener.onReceived(profileResult, profile);
            } else {
                com.zalvovan.Log.e(TAG, "googleAPIClient is not connected");
                myProfileListener.onReceived(
                        new Result(196609, "googleAPIClient is not connected" ),
                        null );
            }
        }
    }

    @Override
    public void signOut(final Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        // With the library missing, stored channel data is left unchanged and the listener, if
        // given, receives 196611.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            com.zalvovan.Log.e(TAG, "GooglePlus SDK not found");
            if (disconnectFromChannelListener != null) {
                disconnectFromChannelListener.onDisconnect(
                        new Result(196611, "GooglePlus SDK not found" ) );
            }
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();
        // The stored ID and token are cleared before disconnecting. A later autoSignIn therefore
        // fails with "channel user id is null" until an interactive signIn stores them again.
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        // The private signOut reports success unconditionally, so the listener here never sees a
        // failure from GoogleAuth.
        signOut(new SignOutListener() {
            @Override
            public void onSignOut(Result result) {
                if (disconnectFromChannelListener != null) {
                    disconnectFromChannelListener.onDisconnect(result);
                }
            }
        });
    }

    /**
     * Sends the server auth code and Google user ID along with the session's player ID, game code
     * and game token. On success the mapping is cached locally so later sign-ins with the same ID
     * skip this request.
     */
    public void requestGoogleMapping(final Context context, String authCode, final String gameId, final GoogleMappingCallback gcb) {
        SessionImpl session = SessionImpl.getInstance();

        GooglePlusNetworkManager.googleMapping(session.getUrl("authUrl")
                , session.getPlayerID()
                , com.zalvovan.Configuration.getGameCode()
                , session.getGameToken()
                , authCode
                , gameId
                , new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String response) {
                        if (result.isSuccess()) {
                            // response handling
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                // optInt defaults to -1, so a missing resultCode goes to the error
                                // branch rather than throwing. A missing resultMessage still
                                // throws and becomes code 196613.
                                int code = responseObject.optInt("resultCode", -1);
                                String resultMessage = responseObject.getString("resultMessage");

                                // A 200 response also needs a resultData object; without one
                                // getJSONObject throws and the mapping is not saved.
                                if (200 == code) {
                                    // a missing "resultData" is treated as a JSON error
                                    responseObject.getJSONObject("resultData");

                                    // Saves the mapping for gameId and sets the auto-sign flag;
                                    // doSignIn and doAutoSignIn read both through
                                    // GoogleMappingDataManager.
                                    GoogleMappingDataManager.saveMapping(context, gameId);
                                    GoogleMappingDataManager.saveAutoSignCheck(context);
                                    result = new Result(0, "Success");
                                } else {
                                    String errorMessage = "auth server error. resultCode : " + code + ", resultMessage : " + resultMessage;
                                    // The early return keeps gcb from being called a second time
                                    // at the end. For example, resultCode 403 yields code 65538
                                    // with "auth server error. resultCode : 403, ...".
                                    gcb.onReceived(new Result(65538, errorMessage));
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = new Result(196613, e.getMessage());

                            }
                        }
                        // A failed transport result, or a JSON error result, reaches gcb here.
                        gcb.onReceived(result);
                    }
                });
    }

    /**
     * The ADD_PLUS_SCOPE flag passed here also decides, in both sign-in paths, whether the server
     * auth code is mapped.
     */
    private void createGoogleAuth(Activity activity) {
        mGoogleAuth = new GoogleAuth(activity, GooglePlus.ADD_PLUS_SCOPE);
    }

    /**
     * Shared gate for both sign-in paths. Each failure returns through the callback with null ID
     * and token, so callers must check the Result before using them.
     */
    private void signIn(Activity activity, boolean isAutoLogin, final SignInCallback listener) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            listener.onSignIn(
                    new Result(196611, "GooglePlus SDK is not included."),
                    null,
                    null);
            return;
        }

        // A null activity fails with 196610 before any credentials are read.
        if(activity == null) {
            listener.onSignIn(
                    new Result(196610, "Activity is null"),
                    null,
                    null);
            return;
        }

        String clientID = getClientID(activity);
        String clientSecret = getClientSecret(activity);
        String appID = getAppID(activity);

        boolean bClientID = !TextUtils.isEmpty(clientID);
        boolean bClientSecret = !TextUtils.isEmpty(clientSecret);
        boolean bAppID = !TextUtils.isEmpty(appID);

        // All missing credentials go into one message, each with its meta-data snippet. For
        // example, a missing client ID and app ID give two blocks, and the secret block is left
        // out.
        if (bClientID == false || bClientSecret == false || bAppID == false) {
            StringBuilder strbuf = new StringBuilder();
            strbuf.append(
                    "please check your AndroidManifest.xml\n");

            if (bClientID == false) {
                strbuf.append("clientID not found\n\n");
                strbuf.append("<meta-data\n");
                strbuf.append("    android:name=\"google.client.id\"\n");
                strbuf.append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />\n");
            }

            if (bClientSecret == false) {
                strbuf.append("clientSecret not found\n\n");
                strbuf.append("<meta-data\n");
                strbuf.append("    android:name=\"google.client.secret\"\n");
                strbuf.append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />\n");
            }

            if (bAppID == false) {
                strbuf.append("appID not found\n\n");
                strbuf.append("<meta-data\n");
                strbuf.append("    android:name=\"com.google.android.gms.games.APP_ID\"\n");
                strbuf.append("    android:value=\"@string/gms_app_id\" />\n");
            }

            String errorMsg = strbuf.toString();
            com.zalvovan.Log.e(TAG, errorMsg);
            // Missing configuration returns code 65538 under its own domain string, not
            // GOOGLEPLUS_DOMAIN.
            listener.onSignIn(
                    new Result("NETMARBLES_DOMAIN"
                            , 65538
                            , errorMsg),
                    null,
                    null);
            return;
        }

        // Created only on first use; after that both paths share the same GoogleAuth.
        if (mGoogleAuth == null) {
            createGoogleAuth(activity);
        }

        if (isAutoLogin) {
            doAutoSignIn(activity, listener);
        } else {
            doSignIn(activity, listener);
        }
    }

    private void doSignIn(final Activity activity, final SignInCallback listener) {
        mGoogleAuth.signIn(CONNECT_TO_CHANNEL, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, Bundle connectionHint,
                                    final String channelID, final String channelToken, String serverAuthCode) {
                // The hint is stored before any mapping request, so it is set even if mapping
                // later fails.
                mConnectionHint = connectionHint;
                com.zalvovan.Log.d(TAG, "set connectionHint : " + mConnectionHint);

                Result result;
                // Mapping only happens when Google returned a server auth code and ADD_PLUS_SCOPE
                // is on. Otherwise sign-in succeeds with the returned ID and token.
                if (TextUtils.isEmpty(serverAuthCode) == false && GooglePlus.ADD_PLUS_SCOPE) {
                    // An unmapped ID triggers requestGoogleMapping. The return leaves the single
                    // call to listener inside that callback.
                    if (GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), channelID) == false) {
                        requestGoogleMapping(activity, serverAuthCode, channelID, new GoogleMappingCallback() {
                            @Override
                            public void onReceived(Result result) {
                                if (result.isSuccess()) {
                                    com.zalvovan.Log.d(TAG, "requestGoogleMapping success");
                                    listener.onSignIn(result, channelID, channelToken);
                                } else {
                                    // When mapping fails, Google is signed out and the listener
                                    // gets the mapping error with null ID and token. The empty
                                    // sign-out listener only satisfies the signature, because the
                                    // private signOut always reports success.
                                    signOut(new SignOutListener() {
                                        @Override
                                        public void onSignOut(Result result) {

                                        }
                                    });
                                    listener.onSignIn(result, null, null);
                                }
                            }
                        });
                        return;
                    }

                    com.zalvovan.Log.d(TAG, channelID + " is already mapped");
                    // For an ID mapped earlier, the auto-sign flag is set if absent, so the state
                    // matches a fresh mapping.
                    if (GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext()) == false) {
                        GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                    }
                    result = new Result(0, "Success");
                } else {
                    result = new Result(0, "Success");
                }

                listener.onSignIn(result, channelID, channelToken);
            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorMsg) {
                Result result;
                if (errorCode == 131073) {
                    result = new Result(131073, errorMsg);
                } else if (errorCode == 65537) {
                    result = new Result(65537, errorMsg);
                } else {
                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorMsg);
                }
                listener.onSignIn(result, null, null);
            }
        });
    }

    /**
     * Silent sign-in only succeeds when Google's user ID equals the ID stored by an earlier
     * interactive signIn. After that check the mapping logic is the same as in doSignIn.
     */
    private void doAutoSignIn(final Activity activity, final SignInCallback listener) {
        mGoogleAuth.signIn(SILENT_SIGN_IN, new GoogleAuth.GoogleAuthListener() {
            @Override
            public void onConnected(int requestCode, Bundle connectionHint, final String channelID, final String channelToken, final String serverAuthCode) {
                mConnectionHint = connectionHint;
                com.zalvovan.Log.d(TAG, "set connectionHint : " + mConnectionHint);

                String googleUserId = ChannelDataManager.getConnectedChannelID(activity, getName());
                Result result;
                // Both IDs must be non-empty and equal. For example, stored "A" with Google
                // returning "A" continues; stored "A" with "B" signs out with 65537 "GooglePlus
                // channel user id is not matched"; no stored ID signs out with "GooglePlus channel
                // user id is null".
                if (TextUtils.isEmpty(googleUserId) == false && TextUtils.isEmpty(channelID) == false) {
                    if (googleUserId.equals(channelID)) {
                        if (TextUtils.isEmpty(serverAuthCode) == false && GooglePlus.ADD_PLUS_SCOPE) {
                            if (GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), channelID) == false) {
                                // As in doSignIn, an unmapped ID sends the listener call into the
                                // mapping callback, and a mapping failure signs out of Google.
                                requestGoogleMapping(activity, serverAuthCode, channelID, new GoogleMappingCallback() {
                                    @Override
                                    public void onReceived(Result result) {
                                        if (result.isSuccess()) {
                                            com.zalvovan.Log.d(TAG, "requestGoogleMapping success");
                                            listener.onSignIn(result, channelID, channelToken);
                                        } else {
                                            signOut(new SignOutListener() {
                                                @Override
                                                public void onSignOut(Result result) {
                                                }
                                            });
                                            listener.onSignIn(result, null, null);
                                        }
                                    }
                                });
                                return;
                            }

                            com.zalvovan.Log.d(TAG, channelID + " is already mapped");
                            if (GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext()) == false) {
                                GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                            }
                            result = new Result(0, "Success");
                        } else {
                            result = new Result(0, "Success");
                        }
                        // The return skips the shared failure call below.
                        listener.onSignIn(result, channelID, channelToken);
                        return;
                    } else {
                        signOut(new SignOutListener() {
                            @Override
                            public void onSignOut(Result result) {
                            }
                        });

                        result = new Result(
                                65537,
                                getName() + " channel user id is not matched"
                                );
                    }
                } else {
                    signOut(new SignOutListener() {
                        @Override
                        public void onSignOut(Result result) {
                        }
                    });

                    result = new Result(
                            65537,
                            getName() + " channel user id is null"
                            );
                }
                // Reached only by the mismatch and missing-ID branches, each of which has already
                // signed out of Google.
                listener.onSignIn(result, null, null);
            }

            @Override
            public void onConnectionFailed(int requestCode, int errorCode, String errorMsg) {
                Result result;
                if (errorCode == 131073) {
                    result = new Result(131073, errorMsg);
                } else if(errorCode == 65537) {
                    result = new Result(65537, errorMsg);
                } else {
                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorMsg);
                }
                listener.onSignIn(result, null, null);
            }
        });
    }

    /**
     * Works without a GoogleAuth and with a null listener. It calls the listener synchronously
     * with success, whatever GoogleAuth.signOut does.
     */
    private void signOut(SignOutListener signOutListener) {
        if (mGoogleAuth != null) {
            mGoogleAuth.signOut();
        }

        if (signOutListener != null) {
            Result result = new Result(0, "Success");
            signOutListener.onSignOut(result);
        }
    }

    /**
     * Requires mGoogleAuth to exist. false asks for stats without forcing a reload.
     */
    private void checkPlayerStats() {
        if (mGoogleAuth == null) {
            com.zalvovan.Log.d(TAG, "getGoogleAPIClient is null");
            return;
        }

        Games.Stats.loadPlayerStats(getGooglePlusClient(), false).setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
            @Override
            public void onResult(final Stats.LoadPlayerStatsResult loadPlayerStatsResult) {
                Status status = loadPlayerStatsResult.getStatus();
                // The three threshold checks only log. GooglePlusLog.playerStats is the only place
                // the stats leave this method.
                if (status.isSuccess()) {
                    PlayerStats playerStats = loadPlayerStatsResult.getPlayerStats();
                    com.zalvovan.Log.e(TAG, "stats " + playerStats);
                    if (playerStats != null) {

                        int daysSinceLastPlayed = playerStats.getDaysSinceLastPlayed();
                        com.zalvovan.Log.d(TAG, "Player stats loaded " + daysSinceLastPlayed);

                        // The threshold checks read the getters again instead of reusing the
                        // logged local.
                        if (playerStats.getDaysSinceLastPlayed() > 7) {
                            com.zalvovan.Log.d(TAG, "It's been longer than a week");
                        }

                        if (playerStats.getNumberOfSessions() > 1000) {
                            com.zalvovan.Log.d(TAG, "Veteran player");
                        }

                        // Exact float comparison: only a churn probability of exactly 1 is logged.
                        if (playerStats.getChurnProbability() == 1f) {
                            com.zalvovan.Log.d(TAG, "Player is at high risk of churn");
                        }

                        GooglePlusLog.playerStats(playerStats);
                    }
                } else {
                    com.zalvovan.Log.d(TAG, "Failed to fetch Stats Data status: " + status.getStatusMessage());
                }
            }
        });
    }

    /**
     * One-shot result of requestGoogleMapping, called once per request.
     */
    public interface GoogleMappingCallback {
        void onReceived(Result result);
    }

    /**
     * Callback for the private signOut, which always passes a success Result.
     */
    public interface SignOutListener {
        void onSignOut(Result result);
    }

    /**
     * channelId and channelToken are null whenever the Result is a failure.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String channelId, String channelToken);
    }
}
