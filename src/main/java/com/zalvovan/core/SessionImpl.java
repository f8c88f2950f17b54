/*
 * Holds the process-wide SDK session: identifiers (player ID, device key, tracking ID, region,
 * world, country codes, client IP), sign-in results (game token, cipher key list, HMAC list,
 * player JSON) and the constants map fetched by initialize. Most getters load a null field from
 * SessionDataManager and keep the result, while setters change memory only unless the caller also
 * persists. initialize moves sessionStatus from INITIALIZING to INITIALIZED, or back to NONE, when
 * the constants arrive, and then drains the queue. A signIn made before that point is parked in
 * the queue and replayed with isRetry true. Registered SessionCallback objects hear about
 * creation, initialization, sign-in and updates.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.log.LogManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.AttributionNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionImpl {
    static final String TAG = SessionImpl.class.getName();

    /**
     * Initialization-on-demand holder: the class loader builds the single instance on the first
     * getInstance call and publishes it safely to every thread, with no explicit locking.
     */
    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    private SessionImpl() {
    }

    /**
     * Parked sign-in retries, added by checkSessionStatus while the status is NONE or
     * INITIALIZING. The constants callback drains them in FIFO order on the thread that delivers
     * it, after both success and failure.
     */
    private volatile Queue<Runnable> queue = new LinkedList<>();
    /**
     * Starts as NONE. initialize sets INITIALIZING before fetching constants. A good fetch sets
     * INITIALIZED, and a failed fetch or missing required URLs puts it back to NONE.
     */
    private volatile SessionStatus sessionStatus = SessionStatus.NONE;
    /**
     * Marks a sign-in as in flight so that a second non-retry signIn is refused.
     * checkSessionStatus sets it, and every response path of doSignIn's callback clears it again.
     */
    private volatile boolean isCalledSignIn = false;
    /**
     * Token from the sign-in response. The OTP APIs treat a null or empty value as not
     * authenticated, and resetSession and a successful OTP copy set it to null.
     */
    private String gameToken;
    /**
     * The keyInfos container from the sign-in resultData, scanned by getCipherDataAtCipherKeyList.
     * Null before sign-in or after a reset.
     */
    private JSONObject cipherKeyList;
    private JSONObject hmacInfoList;
    /**
     * Player object from the sign-in response. Assign it through setPlayer so that
     * connectedChannelsByAuthServer is rebuilt alongside it.
     */
    private volatile JSONObject player;
    private String region;
    private String world;
    private String playerID;
    private String trackingID;
    private String deviceKey;
    /**
     * Channel-to-user JSON sent as NMChannelUserID. It is null before initialize and "{}" right
     * after it, and it is rebuilt from ChannelManager by onSigned and by update types 3, 4 and 5.
     */
    private String channelUserIDJsonString;
    private String city;
    private String countryCode;
    private String joinedCountryCode;
    private String clientIP;
    /**
     * Channel user IDs taken from the player's "...Key" fields. It follows player through
     * setPlayer, and getConnectedChannelsByAuthServer reports null as "{}".
     */
    private volatile JSONObject connectedChannelsByAuthServer;
    /**
     * Notified in registration order. ArrayList allows duplicates, so adding the same callback
     * twice makes it fire twice.
     */
    private List<SessionCallback> sessionCallbacks = new ArrayList<SessionCallback>();
    /**
     * Constants map from SessionNetwork.getConstants, read through getUrl. onGet stores the map
     * before checking it, while onRefreshed stores a map only after checkConstants accepts it.
     */
    private volatile Map<String, String> gmc2Constants = new HashMap<String, String>();

    /**
     * An empty ID clears the stored and cached world, then fires update type 1 only if a game
     * token exists. A non-empty ID longer than 10 characters is rejected with no change. Otherwise
     * the ID is lowercased, and when it differs from getWorld it is persisted and cached, with
     * update type 1 fired only if both playerID and gameToken are set. Example: "Asia1" is stored
     * as "asia1", and a later "ASIA1" equals the current world, so storage and callbacks are
     * skipped.
     */
    public void setWorld(String worldID) {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        if (TextUtils.isEmpty(worldID)) {
            Log.i(TAG, "worldID is null");

            SessionDataManager.setWorld(context, null);
            this.world = null;

            if (TextUtils.isEmpty(gameToken)) {
                Log.v(TAG, "gameToken is null or empty");
                return;
            }
            onUpdated(1);
        } else {
            if (worldID.length() > 10) {
                Log.e(TAG, "worldID's length can not be over 10");
                return;
            }

            // Lowercasing happens before the comparison so that IDs differing only in case count
            // as the same world.
            final String lowerWorldID = worldID.toLowerCase();

            if (!lowerWorldID.equals(getWorld())) {
                SessionDataManager.setWorld(context, lowerWorldID);
                this.world = lowerWorldID;
                if (TextUtils.isEmpty(this.playerID)) {
                    Log.v(TAG, "playerID is null or empty");
                    return;
                }
                if (TextUtils.isEmpty(gameToken)) {
                    Log.v(TAG, "gameToken is null or empty");
                    return;
                }
                onUpdated(1);
            }

            // Reached when the world was unchanged or after the update fired, so the early returns
            // above skip this log. The runnable reads session.world when it runs, not the value at
            // scheduling time.
            final SessionImpl session = this;
            ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    ZalvovanLog.sendSetWorldLog(session.world);
                }
            });
        }
    }

    /**
     * Clears the world in storage and memory without firing callbacks or sending a log, unlike
     * removeWorld.
     */
    void resetWorld() {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        SessionDataManager.setWorld(context, null);
        this.world = null;
    }

    /**
     * Works from the persisted world rather than the cached field, so nothing happens when storage
     * holds none. savedWorld is captured for the log before the world is cleared. Update type 2
     * then goes to the SessionCallbacks and, together with the worldID, to PushImpl.
     */
    public void removeWorld() {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String savedWorld = SessionDataManager.getWorld(context);
        if (TextUtils.isEmpty(savedWorld)) {
            Log.v(TAG, "worldID is null");
            return;
        }

        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ZalvovanLog.sendRemoveWorldLog(savedWorld);
            }
        });

        SessionDataManager.setWorld(context, null);
        this.world = null;

        Map<String, Object> info = new HashMap<String, Object>();
        info.put("worldID", savedWorld);
        onUpdated(2);
        onUpdated(2, info);
    }

    public SessionStatus getStatus() {
        return sessionStatus;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    /**
     * Reads SessionDataManager only while the field is null. Any non-null result, even an empty
     * string, is kept until setClientIP replaces it. The city and country-code getters below
     * follow the same pattern.
     */
    public String getClientIP() {
        if (this.clientIP != null) {
            return this.clientIP;
        }

        this.clientIP = SessionDataManager.getClientIP(ActivityManager.getInstance().getApplicationContext());
        return this.clientIP;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        if (city != null) {
            return city;
        }

        this.city = SessionDataManager.getCity(ActivityManager.getInstance().getApplicationContext());
        return this.city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        if (countryCode != null) {
            return countryCode;
        }

        this.countryCode = SessionDataManager.getCountryCode(ActivityManager.getInstance().getApplicationContext());
        return this.countryCode;
    }

    void setJoinedCountryCode(String joinedCountryCode) {
        this.joinedCountryCode = joinedCountryCode;
    }

    /**
     * doSignIn sets and persists this value from the player's joinedCountryCode. Before that, it
     * comes from storage the first time it is read.
     */
    public String getJoinedCountryCode() {
        if (joinedCountryCode != null) {
            return joinedCountryCode;
        }

        this.joinedCountryCode = SessionDataManager.getJoinedCountryCode(ActivityManager.getInstance().getApplicationContext());
        return this.joinedCountryCode;
    }

    /**
     * Adds one entry keyed by the channel's code, whose value is the stored connected user ID or
     * an empty string when none is stored, so every channel key appears in the JSON. getChannel
     * must return a channel for every key it is given.
     */
    private void makeChannelUserIDJsonObject(JSONObject channelDataJson, String channelKey) {
        String userID = ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channelKey);
        try {
            ChannelManager cm = ChannelManager.getInstance();
            String key;
            if (TextUtils.isEmpty(userID)) {
                key = cm.getChannel(channelKey).getCode();
                userID = new String();
            } else {
                key = cm.getChannel(channelKey).getCode();
            }
            channelDataJson.put(key, userID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects player fields whose names contain "Key" and whose values are non-empty, then
     * removes every "Key" occurrence from the name. Example:
     * {"googleKey":"123","fooKey":"","gameRegion":"kr"} yields {"google":"123"}. A null player
     * yields {}.
     */
    private JSONObject makeConnectedChannelsByAuthServer(JSONObject playerJson) {
        JSONObject channelsJson = new JSONObject();

        if (playerJson == null) {
            return channelsJson;
        }

        Iterator<String> keys = playerJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!TextUtils.isEmpty(key) && key.contains("Key")) {
                String channelUserID = playerJson.optString(key);
                if (!TextUtils.isEmpty(channelUserID)) {
                    try {
                        channelsJson.put(key.replace("Key", ""), channelUserID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return channelsJson;
    }


    /**
     * Checks the static settings in order: Session.OTP_LENGTH must be 8 to 16, OTP_LIFE_CYCLE must
     * be 180 to 86400, and OTP_HISTORY_PERIOD must be at least 1. A game token is then required.
     * Each failed check answers the listener synchronously with an empty code and an empty
     * history. Otherwise the request goes to authUrl with player, device keys, game code and the
     * three settings, and the listener receives the code and history only when the server returns
     * resultCode 200.
     */
    public void issueOTP(final Session.IssueOTPListener listener) {

        if(Session.OTP_LENGTH < 8 || 16 < Session.OTP_LENGTH) {
            listener.onIssue(new Result(196610, -106100,
                    "Session.OTP_LENGTH is invalid(8~16) : " + Session.OTP_LENGTH), new String(), new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        if(Session.OTP_LIFE_CYCLE < 180 || 86400 < Session.OTP_LIFE_CYCLE) {
            listener.onIssue(new Result(196610, -106101,
                    "Session.OTP_LIFE_CYCLE is invalid(180 ~ 86400) : " + Session.OTP_LIFE_CYCLE), new String(), new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        if(Session.OTP_HISTORY_PERIOD < 1) {
            listener.onIssue(new Result(196610, -106102,
                    "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + Session.OTP_HISTORY_PERIOD), new String(), new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            listener.onIssue(new Result(196609, -106001, "Not authenticated"), new String(), new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener callback = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseBody) {
                // the response body carries the issued OTP, so it is not logged
                Log.d(TAG, "OTPIssue onReceived" + result);
                // A transport failure passes through unchanged. The body is parsed only after the
                // request itself succeeded.
                if (!result.isSuccess()) {
                    listener.onIssue(result, new String(), new ArrayList<Session.OTPAuthenticationHistory>());
                    return;
                }

                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    int zalvovanResultCode = responseJson.optInt("resultCode", -1);
                    String zalvovanResultMessage = responseJson.optString("resultMessage");
                    // The server's own resultCode decides success. A body without one reads as -1
                    // and fails here with the server message.
                    if (200 != zalvovanResultCode) {
                        String errorMessage = "Zalvovan auth server is fail errorCode : " + zalvovanResultCode + " ,errorMessage : " + zalvovanResultMessage;

                        Result outResult = new Result(65538, zalvovanResultCode, errorMessage);
                        listener.onIssue(outResult, new String(), new ArrayList<Session.OTPAuthenticationHistory>());
                        return;
                    }

                    // getJSONObject throws when resultData is absent, which lands in the catch
                    // block and produces a JSON error result.
                    JSONObject zalvovanData = responseJson.getJSONObject("resultData");

                    String otpCode = zalvovanData.optString("otpCode");
                    JSONArray jsonArray = zalvovanData.optJSONArray("otpAuthenticationHistories");
                    List<Session.OTPAuthenticationHistory> history = new ArrayList<Session.OTPAuthenticationHistory>();
                    // A missing history array produces an empty list rather than an error.
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String historyGameCode = jsonObject.optString("gameCode");
                        String otpAuthPlayerId = jsonObject.optString("otpAuthPlayerId");
                        String creationDate = jsonObject.optString("creationDate");

                        Session.OTPAuthenticationHistory otpAuthenticationHistory =
                                new Session.OTPAuthenticationHistory(historyGameCode, otpAuthPlayerId, creationDate);
                        history.add(otpAuthenticationHistory);
                    }

                    // On success the listener receives the original transport result, not a newly
                    // built one.
                    listener.onIssue(result, otpCode, history);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onIssue(new Result(196613, -106004, e.getMessage()), new String(), new ArrayList<Session.OTPAuthenticationHistory>());
                }
            }
        };

        Context context = ActivityManager.getInstance().getApplicationContext();
        // getUrl returns null when the constants lack authUrl. The null is passed straight to
        // SessionNetwork.
        String url = getUrl("authUrl");
        SessionNetwork.OTPIssueInfos otpInfo = new SessionNetwork.OTPIssueInfos();
        otpInfo.playerId = playerID;
        otpInfo.deviceKey = getDeviceKey();
        otpInfo.gameCode = ConfigurationImpl.getInstance().getGameCode();
        otpInfo.gameToken = gameToken;
        otpInfo.otpLength = Session.OTP_LENGTH;
        otpInfo.otpLifeCycle = Session.OTP_LIFE_CYCLE;
        otpInfo.period = Session.OTP_HISTORY_PERIOD;
        otpInfo.nmDeviceKey = Utils.getAndroidID(context);

        SessionNetwork.otpIssue(url, otpInfo, callback);

    }

    /**
     * Validates in order: the history period, then the game token, then an empty OTP, then its
     * length, then the character pattern. Each failure answers the listener synchronously with an
     * empty OTPInfo and RestrictOTPInput. A valid OTP is sent to authUrl, and the listener
     * receives the OTP's player, region and history.
     */
    public void requestOTPInfo (final String OTP, final Session.RequestOTPInfoListener listener) {

        if(Session.OTP_HISTORY_PERIOD < 1) {
            listener.onReceived(new Result(196610, -107103,
                    "Session.OTP_HISTORY_PERIOD is invalid. use 0 < : " + Session.OTP_HISTORY_PERIOD), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            listener.onReceived(new Result(196609, -107001, "Not authenticated"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        if(TextUtils.isEmpty(OTP)) {
            listener.onReceived(new Result(393217, -107100, "wrong OTP(null or empty)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        int length = OTP.length();
        if (8 > length || 16 < length) {
            listener.onReceived(new Result(393217, -107101, "wrong OTP(length)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        // Pattern.matches must match the whole input, so only ASCII letters and digits pass.
        // Example: "abcd-123" has length 8 and passes the length check, but it is rejected here.
        if(!Pattern.matches("^[a-zA-Z0-9]{8,16}", OTP)) {
            listener.onReceived(new Result(393217, -107102, "wrong OTP(not maches)"), new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener callback = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseBody) {
                Log.d(TAG, "OTPIssue onReceived" + result + ", response : " + responseBody);
                if (!result.isSuccess()) {
                    listener.onReceived(result, new Session.OTPInfo(), new Session.RestrictOTPInput());
                    return;
                }

                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    int zalvovanResultCode = responseJson.optInt("resultCode", -1);
                    String zalvovanResultMessage = responseJson.optString("resultMessage");
                    if (200 != zalvovanResultCode) {
                        String errorMessage = "Zalvovan auth server is fail errorCode : " + zalvovanResultCode + " ,errorMessage : " + zalvovanResultMessage;

                        // Code 2001 is the only failure that reads resultData. The fail count (-1
                        // when absent) and the retry time go into RestrictOTPInput for the caller.
                        if (2001 == zalvovanResultCode) {
                            Result outResult = new Result(393219, -105101, errorMessage);
                            JSONObject zalvovanData = responseJson.getJSONObject("resultData");
                            int mOtpAuthenticationFailCount = zalvovanData.optInt("otpAuthenticationFailCount", -1);
                            String mRetryDatetime = zalvovanData.optString("retryDatetime");
                            Session.RestrictOTPInput input = new Session.RestrictOTPInput(mOtpAuthenticationFailCount, mRetryDatetime);
                            listener.onReceived(outResult, new Session.OTPInfo(), input);
                            return;
                        }

                        Result outResult;
                        // 404 and 1001 share one mapping and 1002 has its own. Any other code is
                        // reported with the server's code as the detail.
                        if (404 == zalvovanResultCode || 1001 == zalvovanResultCode) {
                            outResult = new Result(393217, -105102, errorMessage);
                        } else if (1002 == zalvovanResultCode) {
                            outResult = new Result(393218, -105100, errorMessage);
                        } else {
                            outResult = new Result(65538, zalvovanResultCode, errorMessage);
                        }
                        listener.onReceived(outResult, new Session.OTPInfo(), new Session.RestrictOTPInput());
                        return;
                    }

                    JSONObject zalvovanData = responseJson.getJSONObject("resultData");

                    String playerId = zalvovanData.optString("playerId");
                    String gameRegion = zalvovanData.optString("gameRegion");

                    JSONArray jsonArray = zalvovanData.optJSONArray("otpAuthenticationHistories");
                    List<Session.OTPAuthenticationHistory> history = new ArrayList<Session.OTPAuthenticationHistory>();
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String historyGameCode = jsonObject.optString("gameCode");
                        String otpAuthPlayerId = jsonObject.optString("otpAuthPlayerId");
                        String creationDate = jsonObject.optString("creationDate");

                        Session.OTPAuthenticationHistory otpAuthenticationHistory =
                                new Session.OTPAuthenticationHistory(historyGameCode, otpAuthPlayerId, creationDate);
                        history.add(otpAuthenticationHistory);
                    }

                    // OTPInfo echoes the OTP that was requested, together with the player ID,
                    // region and history from the server.
                    Session.OTPInfo otpInfo = new Session.OTPInfo(OTP, playerId, gameRegion, history);
                    listener.onReceived(result, otpInfo, new Session.RestrictOTPInput());
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onReceived(new Result(196613, -107004, e.getMessage()), new Session.OTPInfo(), new Session.RestrictOTPInput());
                }
            }
        };

        Context context = ActivityManager.getInstance().getApplicationContext();
        String url = getUrl("authUrl");
        SessionNetwork.OTPRequestInfos otpInfo = new SessionNetwork.OTPRequestInfos();
        otpInfo.playerId = playerID;
        otpInfo.deviceKey = getDeviceKey();
        otpInfo.gameCode = Configuration.getGameCode();
        otpInfo.gameToken = gameToken;
        otpInfo.otpCode = OTP;
        otpInfo.period = Session.OTP_HISTORY_PERIOD;
        otpInfo.nmDeviceKey = Utils.getAndroidID(context);
        SessionNetwork.requestOTPInfo(url, otpInfo, callback);
    }

    /**
     * Uses the same token, empty, length and pattern checks as requestOTPInfo, but no
     * history-period check. On verification success the device adopts the OTP's player. The region
     * (when returned) and the player ID are persisted and cached. Token, cipher keys, HMAC list
     * and player are cleared, leaving the session unauthenticated until the next sign-in. The
     * listener is answered and onInitialized then notifies the callbacks.
     */
    public void copyPlayerIDWithOTP (String OTP, final Session.CopyPlayerIDWithOTPListener listener) {

        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            listener.onCopy(new Result(196609, -108001, "Not authenticated"), new Session.RestrictOTPInput());
            return;
        }

        if(TextUtils.isEmpty(OTP)) {
            listener.onCopy(new Result(393217, -108100, "wrong OTP(null or empty)"), new Session.RestrictOTPInput());
            return;
        }

        int length = OTP.length();
        if (8 > length || 16 < length) {
            listener.onCopy(new Result(393217, -108101, "wrong OTP(length)"), new Session.RestrictOTPInput());
            return;
        }

        if(!Pattern.matches("^[a-zA-Z0-9]{8,16}", OTP)) {
            listener.onCopy(new Result(393217, -108102, "wrong OTP(not maches)"), new Session.RestrictOTPInput());
            return;
        }

        final SessionImpl session = this;
        HttpAsyncTask.HttpAsyncTaskListener callback = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseBody) {
                Log.d(TAG, "OTPVerify onReceived" + result + ", response : " + responseBody);
                if (!result.isSuccess()) {
                    listener.onCopy(result, new Session.RestrictOTPInput());
                    return;
                }

                try {
                    JSONObject responseJson = new JSONObject(responseBody);
                    int zalvovanResultCode = responseJson.optInt("resultCode", -1);
                    String zalvovanResultMessage = responseJson.optString("resultMessage");
                    if (200 != zalvovanResultCode) {
                        String errorMessage = "Zalvovan auth server is fail errorCode : " + zalvovanResultCode + " ,errorMessage : " + zalvovanResultMessage;

                        if (2001 == zalvovanResultCode) {
                            Result outResult = new Result(393219, -105101, errorMessage);
                            JSONObject zalvovanData = responseJson.getJSONObject("resultData");
                            int mOtpAuthenticationFailCount = zalvovanData.optInt("otpAuthenticationFailCount", -1);
                            String mRetryDatetime = zalvovanData.optString("retryDatetime");
                            Session.RestrictOTPInput input = new Session.RestrictOTPInput(mOtpAuthenticationFailCount, mRetryDatetime);
                            listener.onCopy(outResult, input);
                            return;
                        }

                        Result outResult;
                        if (404 == zalvovanResultCode || 1001 == zalvovanResultCode) {
                            outResult = new Result(393217, -105102, errorMessage);
                        } else if (1002 == zalvovanResultCode) {
                            outResult = new Result(393218, -105100, errorMessage);
                        } else {
                            outResult = new Result(65538, zalvovanResultCode, errorMessage);
                        }
                        listener.onCopy(outResult, new Session.RestrictOTPInput());
                        return;
                    }

                    JSONObject zalvovanData = responseJson.getJSONObject("resultData");

                    String otpAuthPlayerId = zalvovanData.optString("playerId");
                    // An empty player ID counts as a failure before any session state is changed.
                    if(TextUtils.isEmpty(otpAuthPlayerId)) {
                        Result outResult = new Result(65538, -108103, "response OTPVerify. but playerID is null");
                        listener.onCopy(outResult, new Session.RestrictOTPInput());
                        return;
                    }
                    String gameRegion = zalvovanData.optString("gameRegion");

                    Context context = ActivityManager.getInstance().getApplicationContext();

                    // An empty region leaves the stored and cached region as they were. Only a
                    // returned value replaces it.
                    if (!TextUtils.isEmpty(gameRegion)) {
                        Log.d(TAG, "update region");
                        SessionDataManager.setRegion(context, gameRegion);
                        session.setRegion(gameRegion);
                    }

                    SessionDataManager.setPlayerID(context, otpAuthPlayerId);
                    session.setPlayerID(otpAuthPlayerId);

                    session.setGameToken(null);
                    session.setCipherKeyList(null);
                    session.setHmacInfoList(null);
                    session.setPlayer(null);

                    // The listener is answered before onInitialized runs, and it already sees the
                    // new player ID and the cleared token.
                    listener.onCopy(result, new Session.RestrictOTPInput());

                    session.onInitialized();
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onCopy(new Result(196613, -108004, e.getMessage()), new Session.RestrictOTPInput());
                }
            }
        };

        String url = getUrl("authUrl");
        Context context = ActivityManager.getInstance().getApplicationContext();
        SessionNetwork.OTPVerifyInfos otpInfo = new SessionNetwork.OTPVerifyInfos();
        otpInfo.deviceKey = getDeviceKey();
        otpInfo.gameCode = Configuration.getGameCode();
        otpInfo.gameToken = gameToken;
        otpInfo.otpCode = OTP;
        otpInfo.playerId = playerID;
        otpInfo.nmDeviceKey = Utils.getAndroidID(context);
        SessionNetwork.otpVerify(url, otpInfo, callback);
    }

    /**
     * Builds the JSON from the current channel data and returns it; onSigned and onUpdated store
     * it as the channelUserIDJsonString (the NMChannelUserID header).
     */
    public String reloadChannelUserIDJsonString() {
        JSONObject channelDataJson = new JSONObject();
        // Every channel key from ChannelManager gets an entry. With no channels the result is
        // "{}".
        for (String key : ChannelManager.getInstance().getChannelKeys()) {
            makeChannelUserIDJsonObject(channelDataJson, key);
        }
        Log.v(TAG, "getChanneluserIDJsonString : " + channelDataJson);
        return channelDataJson.toString();
    }

    public String getChannelUserIDJsonString() {
        return this.channelUserIDJsonString;
    }

    /**
     * Starts from the device-info map and adds NMGameToken. It then copies each non-empty entry
     * from NetworkExtensionCache, so a cache key with the same name overrides the device-info
     * value.
     */
    public Map<String, String> getCommonCookies() {

        Map<String, String> zalvovanSDeviceInfo = getZalvovanSDeviceInfo();
        String NMgameToken = getGameToken();
        zalvovanSDeviceInfo.put("NMGameToken", NMgameToken);

        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        if (keySet != null) {
            for (String key : keySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                if (!TextUtils.isEmpty(value)) {
                    zalvovanSDeviceInfo.put(key, value);
                }
            }
        }

        return zalvovanSDeviceInfo;
    }

    /**
     * Builds a fresh map on each call. NS_Lang/NMLanguage and NS_Region/NMRegion carry the same
     * values. Several getters used here load from storage or generate values on first use, and
     * NMChannelUserID is whatever initialize, onSigned or onUpdated last stored.
     */
    public Map<String, String> getZalvovanSDeviceInfo() {
        Map<String, String> infoMap = new HashMap<String, String>();
        final String NS_Lang = java.util.Locale.getDefault().toString();
        final String NS_Region = getRegion();

        infoMap.put("NS_Lang", NS_Lang);
        infoMap.put("NS_Region", NS_Region);

        infoMap.put("NMLanguage", NS_Lang);
        infoMap.put("NMDeviceLanguage", ConfigurationImpl.getInstance().getDefaultLanguage());
        infoMap.put("NMRegion", NS_Region);
        infoMap.put("NMOSVersion", Build.VERSION.RELEASE);
        infoMap.put("NMPlatform", "Android");
        infoMap.put("NMSDKVersion", Configuration.getSDKVersion());
        infoMap.put("NMPlayerID", getPlayerID());
        infoMap.put("NMCountryCode", getCountryCode());
        infoMap.put("NMJoinedCountryCode", getJoinedCountryCode());
        infoMap.put("NMTimeZone", Utils.getTimeZoneOnLog());
        infoMap.put("NMMarketType", Configuration.getMarket());
        infoMap.put("NMGameCode", Configuration.getGameCode());
        infoMap.put("NMChannelUserID", getChannelUserIDJsonString());
        infoMap.put("NMDeviceModel", Utils.getDeviceModelName());
        infoMap.put("NMWorld", getWorld());
        infoMap.put("NMLocalizedLevel", Configuration.getLocalizedLevel());
        infoMap.put("NMCity", getCity());

        infoMap.put("NMModel", Build.MODEL);
        infoMap.put("NMManufacturer", Build.MANUFACTURER);

        final Context context = ActivityManager.getInstance().getApplicationContext();
        infoMap.put("NMDeviceKey", Utils.getAndroidID(context));
        infoMap.put("NMScreenSize", Utils.getScreenSize(context));
        infoMap.put("NMNetworkStatus", Utils.getNetwork(context));

        return infoMap;
    }

    /**
     * Region and game token fall back to an empty string when null or empty. The player ID goes
     * under three key spellings unchanged, and channelingCode is always "100".
     */
    public Map<String, String> getCookieForPromotionView() {
        String gameCode = Configuration.getGameCode();
        String market = Configuration.getMarket();
        String timeZone = Utils.getTimeZone();

        Map<String, String> cookie = new HashMap<String, String>();
        cookie.put("gameCode", gameCode);
        cookie.put("channelingCode", "100");
        cookie.put("timeZone", timeZone);
        cookie.put("marketType", market);
        cookie.put("NS_Lang", java.util.Locale.getDefault().toString());

        final String region = getRegion();
        cookie.put("NS_Region", TextUtils.isEmpty(region) ? new String() : region);

        final String playerID = getPlayerID();
        cookie.put("userId", playerID);
        cookie.put("playerID", playerID);
        cookie.put("playerId", playerID);

        final String gameToken = getGameToken();
        cookie.put("gameToken", TextUtils.isEmpty(gameToken) ? new String() : gameToken);

        // only the keys are logged, the values include the game token
        Log.v(TAG, "cookie : " + cookie.keySet());

        return cookie;
    }

    void addSessionCallback(SessionCallback callback) {
        this.sessionCallbacks.add(callback);
    }

    void removeSessionCallback(SessionCallback callback) {
        this.sessionCallbacks.remove(callback);
    }

    /**
     * Resolves playerID, initializes channels, requests the advertising ID without a callback,
     * sets the channel user JSON to "{}" and records the market once. It then sets INITIALIZING
     * and fetches constants. Everything that depends on success happens in onGet: the game start
     * log, install, launch, toasts, localized level, INITIALIZED, onCreated and doInitialize.
     */
    public void initialize() {
        playerID = checkPlayerID();

        ChannelManager.getInstance().initialize();

        initAdvertisingId();

        this.channelUserIDJsonString = "{}";

        final String market = Configuration.getMarket();
        // The market is written only when the cache has no I_NMMarket yet, so an existing value
        // wins.
        if (!TextUtils.isEmpty(market)
                && TextUtils.isEmpty(LogExtensionCache.getInstance().get("I_NMMarket"))) {
            LogExtensionCache.getInstance().put("I_NMMarket", market);
        }

        String gameCode = Configuration.getGameCode();
        String zone = Configuration.getZone();

        final Context context = ActivityManager.getInstance().getApplicationContext();
        final SessionImpl session = this;
        SessionNetwork.GetConstantsV2Listener getConstantsCallback = new SessionNetwork.GetConstantsV2Listener() {
            @Override
            public void onGet(Result result, Map<String, String> constants) {
                Log.v(TAG, "onGetGMC2" + result);

                // On a failed fetch the status returns to NONE, and the queued retries drained
                // below run against that status.
                if (!result.isSuccess()) {
                    session.sessionStatus = SessionStatus.NONE;
                    Log.e(TAG, "Fail to get zalvovanS constants");
                } else {
                    // The map is stored before checkConstants, so it is kept even when the check
                    // below rejects it.
                    session.gmc2Constants = constants;
                    Log.v(TAG, "get saved constants, check required urls");
                    if (!SessionNetwork.checkConstants(session.gmc2Constants, "netmarbles")) {
                        Log.e(TAG, "Initialize fail. Required Url is not contained");
                        session.sessionStatus = SessionStatus.NONE;

                        // On the missing-URL path the queue is drained here and the method
                        // returns, which skips the shared drain at the end.
                        while (session.queue.peek() != null) {
                            Log.d(TAG, "queue poll...");
                            Runnable task = session.queue.poll();
                            if (task != null) {
                                task.run();
                            }
                        }
                        return;
                    }

                    ZalvovanLog.gameStart();
                    session.sendInstall();
                    session.sendAppLaunch();

                    session.notifySettingInfo();
                    session.setLocalizedLevel();

                    Log.v(TAG, "initialize succeed");
                    // INITIALIZED is set after install, launch, toasts and the localized level,
                    // and before onCreated and the queue drain. The replayed sign-ins therefore
                    // pass checkSessionStatus.
                    session.sessionStatus = SessionStatus.INITIALIZED;
                    session.onCreated();
                    session.doInitialize();
                }

                // Runs after success and after a fetch failure alike. Each parked task calls
                // signIn with isRetry true, which re-enters checkSessionStatus.
                while (session.queue.peek() != null) {
                    Log.d(TAG, "queue poll...");
                    Runnable task = session.queue.poll();
                    if (task != null) {
                        task.run();
                    }
                }
            }

            @Override
            public void onRefreshed(Result result, Map<String, String> constants) {
                Log.v(TAG, "get constants refreshed, check required urls");
                if (result.isSuccess()) {
                    if (!SessionNetwork.checkConstants(constants, "netmarbles")) {
                        return;
                    }
                    session.gmc2Constants = constants;
                }
            }
        };

        // The status is set before getConstants so that a callback delivered during the call is
        // not overwritten afterwards. A signIn arriving meanwhile queues instead of calling
        // initialize again.
        this.sessionStatus = SessionStatus.INITIALIZING;
        SessionNetwork.getConstants(context, gameCode, zone, getConstantsCallback, true);

        LogManager.getInstance().makeLogTimer();
    }

    /**
     * Replaces player ID and device key with either fixed values (an MD5 of the Android ID and
     * game code) or random UUIDs. It resets channels, clears token, keys and player in memory, and
     * clears region and world in both storage and memory. Callbacks get onInitialized only when
     * the status is INITIALIZED or SIGNIN_COMPLETE.
     */
    public void resetSession() {
        final Context context = ActivityManager.getInstance().getApplicationContext();

        // playerID & deviceKey
        if (Configuration.getUseFixedPlayerID()) {

            String playerID = getFixedPlayerID(context);
            SessionDataManager.setPlayerID(context, playerID);
            Log.d(TAG, "generate fixedPlayerID : " + playerID);
            this.setPlayerID(playerID);

            String deviceKey = getFixedDeviceKey(context);
            SessionDataManager.setDeviceKey(context, deviceKey);
            Log.d(TAG, "generate fixedDeviceKey : " + deviceKey);
            this.setDeviceKey(deviceKey);
        } else {

            // Removing the dashes from a UUID leaves 32 hex digits. Example:
            // 123e4567-e89b-12d3-a456-426614174000 becomes 123E4567E89B12D3A456426614174000, and
            // Locale.ENGLISH keeps the uppercasing independent of the device locale.
            String newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            SessionDataManager.setPlayerID(context, newPlayerID);
            Log.d(TAG, "generate new PlayerID : " + newPlayerID);
            this.setPlayerID(newPlayerID);

            String newDeviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            SessionDataManager.setDeviceKey(context, newDeviceKey);
            this.setDeviceKey(newDeviceKey);
            Log.d(TAG, "generate new DeviceKey : " + newDeviceKey);
        }

        // channeling
        ChannelManager.getInstance().resetChannel();

        // zalvovanS
        this.setGameToken(null);
        this.setCipherKeyList(null);
        this.setHmacInfoList(null);
        this.setPlayer(null);

        // region
        SessionDataManager.setRegion(context, null);
        this.region = null;

        // world
        SessionDataManager.setWorld(context, null);
        this.world = null;

        if (SessionStatus.INITIALIZED == this.sessionStatus || SessionStatus.SIGNIN_COMPLETE == this.sessionStatus) {
            this.onInitialized();
        }
    }

    /**
     * Needs a current Activity, since toasts are posted to its UI thread. The dev zone always
     * shows a toast, the real zone shows one only when logging is enabled, and other zones show
     * nothing.
     */
    private void notifySettingInfo() {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is null");
            return;
        }

        String zone = Configuration.getZone();
        if (!TextUtils.isEmpty(zone)) {
            if (zone.equalsIgnoreCase("dev")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Configuration{zone=dev}", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (zone.equalsIgnoreCase("real")) {
                if (Configuration.getUseLog()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Configuration{UseLog=true}", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else {
            Log.e(TAG, "zone is null or empty");
        }
    }

    /**
     * Passes the value stored under "localizedLevel" in the constants to ConfigurationImpl, only
     * when that key is present.
     */
    private void setLocalizedLevel() {
        String url = getUrl("localizedLevel");
        if ( url != null )
        {
            ConfigurationImpl.getInstance().setLocalizedLevel( url );
        }
    }

    /**
     * The null callback means the result is not used here. The call only starts the advertising-ID
     * lookup early.
     */
    private void initAdvertisingId() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAdvertisingId(context, null);
    }

    /**
     * Sends the new-version log before notifying the callbacks. Because isNewVersion updates the
     * stored version, the log goes out once per SDK version.
     */
    void onCreated() {
        Log.d(TAG, "Session onCreated");

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            String type = "Core";
            String version = Configuration.getSDKVersion();
            String gameCode = Configuration.getGameCode();

            ZalvovanLog.sendNewVersion(type, version, gameCode);
        }

        for (SessionCallback callback : this.sessionCallbacks) {
            callback.onCreatedSession();
        }
    }

    /**
     * Has a side effect: when the stored core version differs from the SDK version, the SDK
     * version is saved, so the next call returns false. getCoreVersion must not return null here.
     */
    boolean isNewVersion(Context context) {
        String coreVersion = SessionDataManager.getCoreVersion(context);
        String sdkVersion = Configuration.getSDKVersion();
        if (!coreVersion.equals(sdkVersion)) {
            SessionDataManager.setCoreVersion(context, sdkVersion);
            return true;
        }

        return false;
    }

    /**
     * Reached from doInitialize, resetSession, copyPlayerIDWithOTP and DelayedInitTask, so
     * callbacks may hear this more than once per process.
     */
    void onInitialized() {
        Log.d(TAG, "Session onInitialized");
        for (SessionCallback callback : this.sessionCallbacks) {
            callback.onInitializedSession();
        }
    }

    /**
     * The channel JSON is rebuilt before the callbacks run, so they read the signed-in channel
     * IDs.
     */
    void onSigned() {
        Log.d(TAG, "Session onSigned");

        this.channelUserIDJsonString = reloadChannelUserIDJsonString();

        for (SessionCallback callback : this.sessionCallbacks) {
            callback.onSignedSession();
        }
    }

    /**
     * For types 3, 4 and 5 the channel JSON is rebuilt before the callbacks fire, so they see the
     * new channel IDs.
     */
    void onUpdated(int updateType) {
        Log.d(TAG, "Session onUpdated: " + updateType);
        // authorized tokens
        if (updateType == 3
                || updateType == 4
                || updateType == 5) {
            this.channelUserIDJsonString = reloadChannelUserIDJsonString();
        }

        for (SessionCallback callback : this.sessionCallbacks) {
            callback.onUpdatedSession(updateType);
        }
    }

    /**
     * Only forwards to PushImpl and skips both the SessionCallbacks and the channel rebuild.
     * removeWorld calls both overloads.
     */
    void onUpdated(int updateType, Map<String, Object> info) {
        PushImpl.getInstance().onUpdateSession(updateType, info);
    }

    /**
     * Returns null when the constants map is missing or lacks the key. Callers such as doSignIn's
     * authUrl lookup receive that null.
     */
    public String getUrl(String key) {
        if (gmc2Constants == null) {
            return null;
        }

        if (gmc2Constants.containsKey(key)) {
            return gmc2Constants.get(key);
        }

        return null;
    }

    /**
     * A null field is filled by checkPlayerID, which can generate and persist a new ID when
     * storage has none.
     */
    public String getPlayerID() {
        if (this.playerID == null) {
            this.playerID = checkPlayerID();
        }

        return this.playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    /**
     * Looks in the cache, then in storage, then generates a fixed MD5 key or a random 32-digit hex
     * key and persists it. A fixed key that cannot be derived leaves the field null, so the next
     * call tries again.
     */
    public String getDeviceKey() {
        if (this.deviceKey != null) {
            return this.deviceKey;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        this.deviceKey = SessionDataManager.getDeviceKey(context);
        if (TextUtils.isEmpty(this.deviceKey)) {
            if (ConfigurationImpl.getInstance().getUseFixedPlayerID()) {
                this.deviceKey = getFixedDeviceKey(context);

                Log.d(TAG, "fixedDeviceKey generate : " + this.deviceKey);
            } else {
                this.deviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
                Log.d(TAG, "deviceKey generate: " + this.deviceKey);
            }
            SessionDataManager.setDeviceKey(context, this.deviceKey);
            Log.d(TAG, "fixedDeviceKey generate : " + this.deviceKey);
        }

        return this.deviceKey;
    }

    void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getGameToken() {
        return this.gameToken;
    }

    void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    /**
     * A null type is logged and returns null. Otherwise the result comes from the cipher key list
     * received at sign-in.
     */
    public Cipher getCipherData(CipherType cipherType) {
        if (cipherType == null) {
            Log.e(TAG, "cipherType is null");
            return null;
        }

        return getCipherDataAtCipherKeyList(cipherType);
    }

    public String getRegion() {
        if (this.region != null) {
            return this.region;
        }

        this.region = SessionDataManager.getRegion(
                ActivityManager.getInstance().getApplicationContext());

        return this.region;
    }

    void setRegion(String region) {
        this.region = region;
    }

    public String getWorld() {
        if (this.world != null) {
            return this.world;
        }

        this.world = SessionDataManager.getWorld(
                ActivityManager.getInstance().getApplicationContext());

        return this.world;
    }

    /**
     * Generated once when storage is empty and persisted. Unlike player ID and device key,
     * resetSession does not change it.
     */
    public String getTrackingID() {
        if (this.trackingID != null) {
            return this.trackingID;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        this.trackingID = SessionDataManager.getTrackingID(context);
        if (TextUtils.isEmpty(this.trackingID)) {
            this.trackingID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            SessionDataManager.setTrackingID(context, this.trackingID);
        }

        return this.trackingID;
    }

    public JSONObject getPlayer() {
        return this.player;
    }

    /**
     * A null player produces an empty channel map rather than null, so the two fields stay
     * consistent.
     */
    void setPlayer(JSONObject player) {
        this.player = player;
        setConnectedChannelsByAuthServer(makeConnectedChannelsByAuthServer(player));
    }

    void setHmacInfoList(JSONObject hmacInfoList) {
        this.hmacInfoList = hmacInfoList;
    }

    void setCipherKeyList(JSONObject cipherKeyList) {
        this.cipherKeyList = cipherKeyList;
    }

    public void setConnectedChannelsByAuthServer(JSONObject connectedChannelsByAuthServer) {
        this.connectedChannelsByAuthServer = connectedChannelsByAuthServer;
    }

    public String getConnectedChannelsByAuthServer() {
        if (this.connectedChannelsByAuthServer == null) {
            return new JSONObject().toString();
        }
        return this.connectedChannelsByAuthServer.toString();
    }

    /**
     * Returns the live queue, not a copy. Tasks added through it are drained with the parked
     * sign-ins.
     */
    public Queue<Runnable> getQueue() {
        return queue;
    }

    /**
     * Holds the instance lock while checking the stored ad key. A missing key or one that is not
     * all digits skips the install log. A digit string beyond int range makes Integer.valueOf
     * throw NumberFormatException.
     */
    public void sendInstall() {
        synchronized (this) {
            Log.v(TAG, "sendInstall. start");

            final Context context = ActivityManager.getInstance().getApplicationContext();
            final String adKey = SessionDataManager.getAdKey(context);
            if (!TextUtils.isEmpty(adKey)) {
                if (!TextUtils.isDigitsOnly(adKey)) {
                    Log.w(TAG, "try to sendInstall. but adKey is not digit. return");
                    return;
                }

                ZalvovanLog.install(context,
                        Integer.valueOf(adKey), Configuration.getGameCode(), playerID);
            } else {
                Log.v(TAG, "try to sendInstall. but adKey is null. return");
            }
        }
    }

    /**
     * The sent flag is set only after the attribution request succeeds, so a failed or unanswered
     * request is tried again at the next initialize. The lock covers only the check and the
     * scheduling, and the advertising-ID callback and the response run later outside it.
     */
    private void sendAppLaunch() {
        synchronized (this) {
            Log.v(TAG, "sendAppLaunch. start");

            final Context context = ActivityManager.getInstance().getApplicationContext();
            if (!SessionDataManager.getSendLaunch(context)) {
                final String gameCode = Configuration.getGameCode();

                Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
                    @Override
                    public void onReceived(String adID) {

                        AttributionNetwork.AttributionData data = new AttributionNetwork.AttributionData();
                        data.deviceKey = Utils.getAndroidID(context);
                        data.gameCode = gameCode;
                        data.platformAdId = Utils.getAdvertisingId(context, null);
                        data.channelUserId = playerID;

                        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
                            @Override
                            public void onReceive(Result result, String responseBody) {
                                Log.d(TAG, "launch onReceived result : " + result + ", response : " + responseBody);
                                if (result.isSuccess()) {
                                    SessionDataManager.setSendLaunch(context, true);
                                    ZalvovanLog.launch(context, gameCode, playerID);
                                }
                            }
                        };

                        String url = getUrl("attributionUrl");
                        AttributionNetwork.launch(context, url, data, listener);
                    }
                });
            } else {
                Log.v(TAG, "try to sendAppLaunch. but alreay sent");
            }
        }
    }

    /**
     * Applies the locale before onInitialized so that callbacks run under the configured language.
     */
    private void doInitialize() {

        ConfigurationImpl.getInstance().changeApplicationLocale();

        this.onInitialized();
    }

    /**
     * Yields the same ID for the same Android ID and game code, so it survives reinstalls. Returns
     * null when the context, Android ID or game code is missing. The salt differs from the device
     * key's, so the two values never match.
     */
    private String getFixedPlayerID(Context context) {
        if (null == context) {
            Log.e(TAG, "context is null");
            return null;
        }

        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            Log.e(TAG, "androidID is null or empty");
            return null;
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null or empty");
            return null;
        }

        return Utils.getMD5Digest(androidID + "_fixedPlayerID_" + gameCode);
    }

    /**
     * Same derivation as getFixedPlayerID but with a different salt, so the device key differs
     * from the fixed player ID.
     */
    private String getFixedDeviceKey(Context context) {
        if (null == context) {
            Log.e(TAG, "context is null");
            return null;
        }
        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            Log.e(TAG, "androidID is null or empty");
            return null;
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null or empty");
            return null;
        }

        return Utils.getMD5Digest(androidID + "_fixedDeviceKey_" + gameCode);
    }

    /**
     * latencyUrlChance works as a percentage. nextInt(100) + 1 draws 1 to 100, and the GET fires
     * when the draw is at or below the chance. Example: a chance of 25 fires for 25 of the 100
     * draws, a chance of 100 or more always fires, and 0, a missing value or a non-digit value
     * never fires.
     */
    private void checkGlobalLatency() {

        if (null == gmc2Constants) {
            return;
        }

        String latencyUrl = gmc2Constants.get("latencyUrl");
        String latencyUrlChance = gmc2Constants.get("latencyUrlChance");

        if (TextUtils.isEmpty(latencyUrl)) {
            return;
        }

        if (TextUtils.isEmpty(latencyUrlChance) || !TextUtils.isDigitsOnly(latencyUrlChance)) {
            return;
        }

        if (0 == Integer.valueOf(latencyUrlChance)) {
            return;
        }

        int randomNum = new Random().nextInt(100) + 1;
        if (randomNum <= Integer.valueOf(latencyUrlChance)) {
            HttpAsyncTask task = new HttpAsyncTask(latencyUrl, "GET");
            task.execute(null);
        }
    }


    /*
        방어로직
     */
    private String checkPlayerID() {
        // Returns the stored player ID. When storage is empty it generates a fixed or random ID
        // and persists it. A failed fixed derivation returns and stores null.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        String playerID = SessionDataManager.getPlayerID(context);
        if (TextUtils.isEmpty(playerID)) {

            if (Configuration.getUseFixedPlayerID()) {
                playerID = getFixedPlayerID(context);
                SessionDataManager.setPlayerID(context, playerID);
                Log.d(TAG, "not saved. generate fixedPlayerID : " + playerID);
            } else {
                playerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
                SessionDataManager.setPlayerID(context, playerID);
                Log.d(TAG, "not saved. generate playerID : " + playerID);
            }
        }

        return playerID;
    }

    /**
     * Decides whether doSignIn may run now. First a retry is rejected if initialization did not
     * succeed, then a fresh call is rejected while another is in flight. Next the in-flight flag
     * is set, and the call is parked while the status is NONE, which also starts initialize, or
     * INITIALIZING, which only waits. Returns true only when the status is neither NONE nor
     * INITIALIZING.
     */
    private boolean checkSessionStatus(final Session.SignInListener listener, boolean isRetry) {
        // A retry arriving while compare ranks the status below INITIALIZED means the constants
        // fetch failed. The retry fails and clears the in-flight flag.
        if (true == isRetry && this.sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            Result result = new Result(65538, -101101,
                    "Fail to get Zalvovan constants");

            responseOnSignIn(listener, result);
            this.isCalledSignIn = false;
            return false;
        }

        // A fresh call during an active sign-in is refused without touching the flag, so the first
        // call still owns it.
        if (!isRetry && true == this.isCalledSignIn) {
            Result result = new Result(196614, -101100,
                    "Already API called : signIn");
            responseOnSignIn(listener, result);
            return false;
        }

        // The flag is set before parking, so another fresh signIn made while this one waits is
        // refused.
        this.isCalledSignIn = true;

        final SessionImpl session = this;
        if (SessionStatus.NONE == this.sessionStatus) {
            Log.d(TAG, "not initialized. waiting...");

            Runnable retryTask = new Runnable() {
                @Override
                public void run() {
                    session.signIn(listener, true);
                }
            };

            queue.add(retryTask);
            // initialize runs only from the NONE state. The parked retry runs once its constants
            // callback arrives.
            initialize();
            return false;
        }

        if (SessionStatus.INITIALIZING == this.sessionStatus) {
            Log.d(TAG, "session initialing.. waiting...");

            Runnable retryTask = new Runnable() {
                @Override
                public void run() {
                    session.signIn(listener, true);
                }
            };

            queue.add(retryTask);
            return false;
        }

        return true;
    }

    public void signIn(final Session.SignInListener listener) {
        signIn(listener, false);
    }

    public void signIn(final Session.SignInListener listener, boolean isRetry) {

        Log.v(TAG, "API called : signIn 1");

        if (false == checkSessionStatus(listener, isRetry)) {
            return;
        }

        doSignIn(listener);
    }

    /**
     * Waits for the advertising ID, then posts to authUrl with game code, device keys, player ID,
     * stored country code and ad ID. The callback maps transport, JSON and server failures to
     * listener results. On resultCode 200 with resultData it stores token, keys and player,
     * persists region and joined country, and runs onSigned. It then answers the listener, starts
     * channel auto sign-in and sends the sign-in log.
     */
    private void doSignIn(final Session.SignInListener listener) {

        Log.v(TAG, "API called : signIn 2");

        final SessionImpl session = this;
        final HttpAsyncTask.HttpAsyncTaskListener callback = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseBody) {

                if (result.isSuccess()) {

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result newResult = new Result(
                                196613,
                                -101004,
                                e.getMessage());
                        session.responseOnSignIn(listener, newResult);
                        session.isCalledSignIn = false;
                        return;
                    }

                    final int resultCode = jsonObject.optInt("resultCode", -1);
                    final String resultMessage = jsonObject.optString("resultMessage");

                    if (200 != resultCode) {
                        // A 401 with a non-zero statusCode shows sanctionReason in a dialog whose
                        // OK button kills the process. The listener is not called when the dialog is shown.
                        if (401 == resultCode) {
                            JSONObject player = jsonObject.optJSONObject("player");
                            if (player != null && 0 != player.optInt("statusCode")) {
                                final Activity activity = ActivityManager.getInstance().getActivity();
                                final String blockMessage = player.optString("sanctionReason");
                                if (activity == null) {
                                    Log.e(TAG, "activity is null");
                                    session.responseOnSignIn(listener, new Result(65538, resultCode, blockMessage));
                                    session.isCalledSignIn = false;
                                    return;
                                }
                                final String okButtonString = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setPositiveButton(okButtonString, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        });

                                        builder.setMessage(blockMessage);
                                        builder.show();
                                    }
                                });
                            } else {
                                // A 401 whose player has statusCode 0, or no player at all, is
                                // reported to the listener as an error instead of showing the
                                // dialog.
                                Log.e(TAG, "expected not 0. but statusCode 0");
                                Result newResult = new Result(65538, resultCode, "expected not 0. but statusCode 0");
                                session.responseOnSignIn(listener, newResult);
                            }

                            session.isCalledSignIn = false;
                            return;
                        } else if (resultCode == 1006) {
                            final String errorMessage = resultMessage;
                            Result newResult = new Result(-101104, -101104, errorMessage);
                            session.responseOnSignIn(listener, newResult);
                            session.isCalledSignIn = false;
                            return;
                        } else {
                            String errorMessage = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;

                            Result newResult = new Result(65538, resultCode, errorMessage);
                            session.responseOnSignIn(listener, newResult);
                            session.isCalledSignIn = false;
                            return;
                        }
                    }

                    // A success code without resultData fails, and the whole body is placed in the
                    // message.
                    JSONObject resultData = jsonObject.optJSONObject("resultData");
                    if (resultData == null) {
                        String invalid = jsonObject.toString();
                        Result newResult = new Result(65538, resultCode, "resultData is null : " + invalid);
                        session.responseOnSignIn(listener, newResult);
                        session.isCalledSignIn = false;
                        return;
                    }

                    // token and key lists are secrets, so only their presence is logged
                    String gameToken = resultData.optString("gameToken", "");
                    session.setGameToken(gameToken);
                    Log.d(TAG, "gameToken : " + (TextUtils.isEmpty(session.gameToken) ? "empty" : "received"));

                    JSONObject cipherKeyList = resultData.optJSONObject("cipherKeyList");
                    session.setCipherKeyList(cipherKeyList);
                    Log.d(TAG, "cipherKeyList : " + (session.cipherKeyList == null ? "null" : "received"));

                    JSONObject hmacInfoList = resultData.optJSONObject("hmacInfoList");
                    session.setHmacInfoList(hmacInfoList);
                    Log.d(TAG, "hmacInfoList : " + (session.hmacInfoList == null ? "null" : "received"));

                    JSONObject player = jsonObject.optJSONObject("player");
                    session.setPlayer(player);
                    Log.d(TAG, "player : " + session.getPlayer());

                    {
                        final Context context = ActivityManager.getInstance().getApplicationContext();

                        // Region and joined country code are persisted only when a player object
                        // came back. Without one, the previous values remain.
                        if (null != session.getPlayer()) {
                            String region = session.getPlayer().optString("gameRegion");
                            Log.d(TAG, "set region : " + region);
                            SessionDataManager.setRegion(context, region);
                            session.setRegion(region);

                            String joinedCountryCode = session.getPlayer().optString("joinedCountryCode");
                            Log.d(TAG, "set joinedCountryCode : " + joinedCountryCode);
                            SessionDataManager.setJoinedCountryCode(context, joinedCountryCode);
                            session.setJoinedCountryCode(joinedCountryCode);
                        }
                    }

                    // onSigned runs before the listener is answered, so the channel JSON is
                    // already rebuilt when the app reacts.
                    session.onSigned();

                    session.responseOnSignIn(listener, result);

                    // Channel auto sign-in starts only after the listener has the result. The
                    // in-flight flag is cleared right after, so a new signIn is accepted from here
                    // on.
                    ChannelManager.getInstance().channelAutoSignIn();

                    session.isCalledSignIn = false;

                    ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            ZalvovanLog.signIn(ActivityManager
                                    .getInstance().getApplicationContext());
                        }
                    });

                } else {
                    session.responseOnSignIn(listener, result);
                    session.isCalledSignIn = false;
                }

                // Runs after a transport failure or a full success. The early returns in the
                // success branch skip it.
                session.checkGlobalLatency();
            }
        };

        final Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adID) {
                // Reads the constants map directly, so a missing authUrl is passed to
                // SessionNetwork as null.
                String authUrl = gmc2Constants.get("authUrl");

                SessionNetwork.SignInInfos info = new SessionNetwork.SignInInfos();
                info.gameCode = Configuration.getGameCode();
                info.deviceKey = getDeviceKey();
                info.playerId = SessionImpl.this.playerID;
                info.nmDeviceKey = Utils.getAndroidID(context);
                info.countryCode = SessionDataManager.getCountryCode(context);
                info.adId = adID;

                SessionNetwork.signIn(authUrl, info, callback);
            }
        });
    }

    /**
     * A null listener drops the result. With an Activity the listener is called on the UI thread,
     * and without one it is called directly on the current thread.
     */
    private void responseOnSignIn(final Session.SignInListener listener, final Result result) {
        if (listener == null) {
            Log.v(TAG, "responseOnSignIn. listener is null");
            return;
        }

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "responseOnSignIn. activity is null");
            listener.onSignIn(result);
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSignIn(result);
            }
        });
    }

    /**
     * Scans keyInfos in order and returns a Cipher for the first entry whose cipherType string
     * contains type.getValue(). The match is by substring, not equality. Its secret key and IV are
     * null when absent. A missing list, a missing keyInfos array or a malformed entry returns
     * null.
     */
    private Cipher getCipherDataAtCipherKeyList(CipherType type) {
        Log.v(TAG, "getCipherDataAtCipherKeyList. cipherType : " + type);
        JSONObject cipherKeyListJson = this.cipherKeyList;
        if (cipherKeyListJson == null) {
            Log.v(TAG, "cipherKeyList is null");
            return null;
        }

        try {
            JSONArray jsonArray = cipherKeyListJson.getJSONArray("keyInfos");
            // the entries hold secret keys, so only the count is logged
            Log.v(TAG, "getCipherDataAtCipherKeyList. jsonArray length : " + jsonArray.length());

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String cipherTypeInCipherKeyList = jsonObject.optString("cipherType", null);
                String secretKeyInCipherKeyList = jsonObject.optString("secretKey", null);
                String aesInitVecInCipherKeyList = jsonObject.optString("aesInitVec", null);

                if (cipherTypeInCipherKeyList != null && cipherTypeInCipherKeyList.contains(type.getValue())) {
                    return new Cipher(type, secretKeyInCipherKeyList, aesInitVecInCipherKeyList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
