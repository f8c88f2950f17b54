/*
 * Implements the EveryZalvovan login channel as an IChannel singleton. It signs the user in, keeps
 * the channel ID and token in ChannelDataManager, links the channel to the auth server, signs out,
 * and fetches the user's own profile and friend lists. Sign-in first tries to exchange a stored
 * persistent token through applicationSignIn; when there is no token or the exchange fails, it
 * launches LoginActivity and resumes in onActivityResult through the pending signInCallback field.
 * A successful sign-in ends in accessToServer, which calls the profile endpoint with a PublicToken
 * cookie. Profile and friend requests first fetch an AES key and IV into the shared option field,
 * then decrypt responses with it; profile and friend results are posted to the UI thread when an
 * activity exists.
 */
package com.zalvovan.everynetmarble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.EveryZalvovan;
import com.zalvovan.LoginActivity;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.CipherOption;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.SimpleCrypto;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one instance, reached through getInstance. Its two mutable fields, signInCallback and
 * option, are shared by every caller, so overlapping sign-ins or requests see the same values.
 */
public class EveryZalvovanImpl implements IChannel {

    private static final String TAG = EveryZalvovanImpl.class.getName();
    private static final String PACKAGE_NAME = "com.zalvovan.EveryZalvovan";
    /**
     * isNewVersion compares this value with the version stored by EveryZalvovanDataManager. A
     * stored value that differs triggers one new-version log, and the stored value is then
     * overwritten.
     */
    private static final String VERSION = "1.1.0.4000";

    /**
     * Used with the key and IV from getCipherOption to build the CipherOption that decrypts
     * profile and buddy-list responses.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    /**
     * startActivityForResult uses this code to launch LoginActivity, and onActivityResult uses it
     * to recognise the reply. Other request codes fall through the switch and are ignored.
     */
    private final int REQUEST_CODE_EVERYNETMARBLE_LOGIN = 40724;
    /**
     * Holds the caller waiting for LoginActivity. It is set just before each launch. Only the
     * cancel and unrecognised-code branches of onActivityResult reset it to null after reporting.
     * On RESULT_OK it is handed to accessToServer instead.
     */
    private SignInCallback signInCallback;

    /**
     * Stays null until getCipherOption succeeds. The only assignment in this class is in that
     * success path, so once set, the same key and IV serve every later decryption.
     */
    private CipherOption option;

    /**
     * On failure, implementations in this class are called with null for both the ID and the
     * token.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String everyZalvovanID, String everyZalvovanToken);
    }

    /**
     * Reports only whether a usable key and IV were stored in option.
     */
    private interface GetCipherOptionListener {
        void onGetCipherOption(boolean success);
    }

    /**
     * Holder idiom: the JVM initialises this nested class only when getInstance first touches it,
     * so the instance is created once, lazily, with no explicit locking.
     */
    private static class EveryZalvovanImplHolder {
        static final EveryZalvovanImpl instance = new EveryZalvovanImpl();
    }
    public static EveryZalvovanImpl getInstance() { return EveryZalvovanImplHolder.instance; }
    /**
     * Private, so the holder creates the only instance. Logging the plug-in version here means it
     * appears once per process.
     */
    private EveryZalvovanImpl() {
        Log.i(TAG, "[Plug-in Version] EveryZalvovan : " + VERSION);
    }

    /**
     * Used as the storage key for ChannelDataManager and as the channel name passed to listeners
     * and to ChannelManager lookups.
     */
    @Override
    public String getName() {
        return "EveryZalvovan";
    }

    /**
     * Sent as the channel code to the auth server in setChannel and requestProfiles, and to
     * ZalvovanLog when reporting buddy counts.
     */
    @Override
    public String getCode() {
        return "0";
    }

    /**
     * Names the field read from each player object in the requestProfiles response to match
     * players against EveryZalvovan IDs.
     */
    @Override
    public String getIdKey() {
        return "emailIdKey";
    }

    @Override
    public void initialize() {
    }


    @Override
    public boolean checkConfiguration() {
        return true;
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public void print() {

    }

    /**
     * Finishes the LoginActivity path started by the private signIn. A cancel or an unrecognised
     * result code becomes a failure Result for the pending callback. RESULT_OK continues to
     * accessToServer with the ID and token then stored under getName().
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        com.zalvovan.Log.i(TAG, "[onActivityResult] requestCode: " + requestCode + " resultCode: " + resultCode);
        Result result;

        switch (requestCode) {
            case REQUEST_CODE_EVERYNETMARBLE_LOGIN:
                // If nobody is waiting, for example after an earlier result already cleared the
                // field, the failure is dropped without a report.
                if (Activity.RESULT_CANCELED == resultCode) {
                    result = new Result(131073, "User canceled EveryZalvovan logIn");
                    if (signInCallback == null) {
                        return;
                    }
                } else if (Activity.RESULT_OK == resultCode) {
                    // On success, nothing is read from the Intent. The ID and token come from
                    // ChannelDataManager under getName(), and accessToServer passes them, with the
                    // server's result, to the pending callback.
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    String id = ChannelDataManager.getConnectedChannelID(context, getName());
                    String token = ChannelDataManager.getChannelToken(context, getName());
                    accessToServer(signInCallback, id, token);
                    return;
                } else {
                    result = new Result(65537, "UnKnown");
                    if (signInCallback == null) {
                        return;
                    }
                }

                // Reached only when signInCallback is non-null. Clearing it afterwards stops a
                // later activity result from reporting to the same caller twice.
                signInCallback.onSignIn(result, null, null);
                signInCallback = null;
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Sign-in without user interaction, using only the stored persistent token. On success the
     * returned ID and token are saved under getName() before the listener runs, so
     * ChannelDataManager lookups made inside the listener already see them.
     */
    @Override
    public void autoSignIn(Session.ChannelSignInListener channelSignInListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // isNewVersion writes the new version as a side effect. Because of the short-circuit it is
        // evaluated only when an activity exists, so without one the version is neither recorded
        // nor logged.
        if (activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())){
            EveryZalvovanLog.sendNewVersion("EveryZalvovan", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        autoSignIn(activity, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String everyZalvovanID, String everyZalvovanToken) {
                if (true == result.isSuccess()) {
                    com.zalvovan.Log.d(TAG, "EveryZalvovan, autoSignIn is succeed.");
                    ChannelDataManager.setConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), getName(), everyZalvovanID);
                    ChannelDataManager.setChannelToken(ActivityManager.getInstance().getApplicationContext(), getName(), everyZalvovanToken);
                } else {
                    com.zalvovan.Log.d(TAG, "EveryZalvovan, auto signIn is failed.");
                }

                // The listener is called on success and on failure alike; the Result tells them
                // apart.
                channelSignInListener.onChannelSignIn(result, getName());
            }
        });
    }

    /**
     * Returns true at most once per change of VERSION. For example, a stored value that differs
     * from VERSION is overwritten with VERSION and true is returned, and every later call finds
     * them equal and returns false.
     */
    boolean isNewVersion(Context context) {
        String beforeVersion = EveryZalvovanDataManager.getVersion(context);
        if (!beforeVersion.equals(VERSION)) {
            EveryZalvovanDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    /**
     * Interactive sign-in. It may show LoginActivity, so it needs a current activity; the private
     * signIn reads the persistent token through activity.getApplicationContext().
     */
    @Override
    public void signIn(Session.ConnectToChannelListener channelSignInListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())){
            EveryZalvovanLog.sendNewVersion("EveryZalvovan", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        signIn(activity, new SignInCallback() {
            @Override
            public void onSignIn(Result result, String everyZalvovanID, String everyZalvovanToken) {
                // After saving the ID and token, the player lookup by channel ID is handed to
                // ChannelManager, which reports to the listener. This method does not call
                // onConnect itself in this branch.
                if (true == result.isSuccess()) {
                    ChannelDataManager.setConnectedChannelID(activity, getName(), everyZalvovanID);
                    ChannelDataManager.setChannelToken(activity, getName(), everyZalvovanToken);
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), everyZalvovanID, channelSignInListener);

                } else {
                    // Failure reports an empty player list, never null.
                    channelSignInListener.onConnect(result, new ArrayList<>());
                }
            }
        });
    }

    /**
     * Links the signed-in channel account to the game account on the auth server. The stored
     * channel token goes in the query map as channelAccessToken, while the channelToken argument
     * is passed separately to ChannelNetwork. The listener always receives an empty list; only the
     * Result carries the outcome.
     */
    @Override
    public void setChannel(String channelToken, String queryMap, String channelID, final Session.ConnectToChannelListener connectToChannelListener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        String token = ChannelDataManager.getChannelToken(context, getName());
        HashMap<String, String> httpQueryMap = new HashMap<String, String>();
        httpQueryMap.put("channelAccessToken", token);
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                // A successful transport result is replaced according to the body. resultCode 200
                // becomes Result 0. Any other code becomes 65538 with the server's errorCode,
                // resultCode and resultMessage. A body missing any of the three fields, or not
                // JSON at all, becomes 196613 with the parser message.
                if (true == result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int resultCode = jsonObject.getInt("resultCode");
                        String resultMessage = jsonObject.getString("resultMessage");
                        int errorCode = jsonObject.getInt("errorCode");
                        if(200 == resultCode) {
                            result = new Result(0, "Success");
                        } else {
                            result = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }
                // On transport failure the original Result is passed through unchanged.
                connectToChannelListener.onConnect(result, new ArrayList<>());
            }
        };

        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode2 = Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String androidID = Utils.getAndroidID(context);
        ChannelNetwork.setChannel(httpQueryMap, authUrl, getCode(), channelID, gameCode2, channelToken,
                                  deviceKey, queryMap, androidID, listener);
    }

    /**
     * Clears the EveryZalvovan cookies, the stored channel ID and token, and the persistent token.
     * With no persistent token, the next interactive signIn goes straight to LoginActivity.
     * Success is reported synchronously, and a null listener is allowed.
     */
    @Override
    public void signOut(Session.DisconnectFromChannelListener channelSignOutListener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        Utils.clearEveryZalvovanCookies(activity);
        ChannelDataManager.setConnectedChannelID(activity, getName(), null);
        ChannelDataManager.setChannelToken(activity, getName(), null);

        EveryZalvovanDataManager.setPersistentToken(activity, null);
        com.zalvovan.Log.d(TAG, "everyZalvovan logout success");
        if (channelSignOutListener != null) {
            channelSignOutListener.onDisconnect(new Result(0, "Success"));
        }
    }


    /**
     * Exchanges the stored persistent token for fresh tokens. When no persistent token is stored
     * it reports a failure to the callback; signIn checks for the token itself before calling
     * here.
     */
    private void autoSignIn(final Activity activity, final SignInCallback callback) {
        com.zalvovan.Log.d(TAG, "Try everyZalvovan auto signIn");
        final Context context = ActivityManager.getInstance().getApplicationContext();
        String persistentToken = EveryZalvovanDataManager.getPersistentToken(context);
        if (TextUtils.isEmpty(persistentToken)) {
            com.zalvovan.Log.d(TAG, "EveryZalvovan persistentToken is null");
            if (callback != null) {
                callback.onSignIn(new Result(196609, "EveryZalvovan persistentToken is null"), null, null);
            }
            return;
        }

        // The request carries the game code, the device locale string and the persistent token,
        // and the response is handled asynchronously in onReceive.
        String applicationSignUrl = SessionImpl.getInstance().getUrl("applicationSignUrl");
        EveryZalvovanNetwork.applicationSignIn(applicationSignUrl, Configuration.getGameCode(),
                Locale.getDefault().toString(), persistentToken, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String data) {
                        if (result.isSuccess()) {
                            try {
                                // A body without a response object, or with a missing required
                                // field, throws JSONException and takes the catch branch below,
                                // which keeps the stored persistent token.
                                JSONObject response = new JSONObject(data).getJSONObject("response");
                                int errorCode = response.getInt("errorCode");
                                String errorMessage = response.getString("errorMessage");

                                if (errorCode == 0) {
                                    JSONObject cookies = response.getJSONObject("cookies");
                                    String publicToken = cookies.getString("PublicToken");
                                    // SecureToken is an object whose text sits under the "$" key.
                                    // optString yields an empty string rather than throwing when
                                    // that key is absent.
                                    String secureToken = cookies.getJSONObject("SecureToken").optString("$");

                                    JSONObject clients = response.getJSONObject("clients");
                                    String cn = clients.getString("cn");
                                    String displayCn = clients.getString("DisplayCn");
                                    boolean mobileVerification = clients.getBoolean("MobileVerification");
                                    String persistentSignToken = clients.getString("PersistentSignToken");
                                    // Replaces the stored persistent token with the one returned,
                                    // so the next auto sign-in sends the new value.
                                    EveryZalvovanDataManager.setPersistentToken(context, persistentSignToken);
                                    // getRequestCookie reads this stored token, so it must be
                                    // written before accessToServer builds its cookie.
                                    ChannelDataManager.setChannelToken(context, EveryZalvovanImpl.this.getName(), publicToken);

                                    // Every value set here comes from this response, including
                                    // MobileVerification converted to the text true or false.
                                    Map<String, String> cookieMap = new HashMap<>();
                                    cookieMap.put("PublicToken", publicToken);
                                    cookieMap.put("PersistentSignToken", persistentSignToken);
                                    cookieMap.put("cn", cn);
                                    cookieMap.put("DisplayCn", displayCn);
                                    cookieMap.put("MobileVerification", String.valueOf(mobileVerification));
                                    cookieMap.put("SecureToken", secureToken);
                                    CookieHelper.setZalvovanCookies(context, cookieMap);

                                    com.zalvovan.Log.d(TAG, "EveryZalvovan auto signIn success");
                                    // cn is what gets stored and reported as the EveryZalvovan
                                    // ID.
                                    accessToServer(callback, cn, publicToken);
                                } else {
                                    // A non-zero errorCode means the server rejected the
                                    // persistent token. Deleting it makes the next interactive
                                    // signIn skip this exchange and show LoginActivity.
                                    com.zalvovan.Log.d(TAG, "applicationSignIn errorCode : " + errorCode + ", errorMessage : " + errorMessage +
                                            "\napplicationSignIn fail. delete persistentToken");
                                    EveryZalvovanDataManager.setPersistentToken(context, null);
                                    if (callback != null) {
                                        // The callback gets 65538 with only the numeric errorCode;
                                        // the server's errorMessage goes only to the log.
                                        result = new Result(65538, "errorCode:" + errorCode);
                                        callback.onSignIn(result, null, null);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    result = new Result(196613, e.getMessage());
                                    callback.onSignIn(result, null, null);
                                }
                            }
                        } else {
                            // A transport failure is forwarded as is.
                            callback.onSignIn(result, null, null);
                        }
                    }
                });
    }

    /**
     * Calls the profile endpoint with the PublicToken cookie, then reports the transport Result
     * together with the ID and token it was given. The response body is not read, so any
     * successful HTTP result counts as a successful sign-in.
     */
    private void accessToServer(final SignInCallback callback, final String everyZalvovanID, final String everyZalvovanToken) {
        String profileUrl = SessionImpl.getInstance().getUrl("profileUrl");
        List<String> cookieList = getRequestCookie();
        EveryZalvovanNetwork.access(profileUrl, cookieList, Configuration.getGameCode(), new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String data) {
                        if (callback != null) {
                            callback.onSignIn(result, everyZalvovanID, everyZalvovanToken);
                        }
                    }
                }
        );

    }


    /**
     * If no persistent token is stored, it goes straight to LoginActivity. Otherwise it tries
     * autoSignIn first and falls back to LoginActivity only when that fails. Either way the caller
     * is answered later, through accessToServer or onActivityResult.
     */
    private void signIn(Activity activity, SignInCallback callback) {
        String persistentToken = EveryZalvovanDataManager.getPersistentToken(activity.getApplicationContext());
        if (TextUtils.isEmpty(persistentToken)) {
            // Must be set before the activity starts, because onActivityResult finds the caller
            // only through this field.
            signInCallback = callback;
            Context context = activity.getApplicationContext();
            Intent everyZalvovanActivityIntent = new Intent(context, LoginActivity.class);

            activity.startActivityForResult(everyZalvovanActivityIntent, REQUEST_CODE_EVERYNETMARBLE_LOGIN);
        } else {
            autoSignIn(activity, new SignInCallback() {
                @Override
                public void onSignIn(Result result, String everyZalvovanID, String everyZalvovanToken) {
                    if (result.isSuccess()) {
                        // Success forwards the ID and token from autoSignIn to accessToServer with
                        // the caller's callback.
                        accessToServer(callback, everyZalvovanID, everyZalvovanToken);
                    } else {
                        // Any auto sign-in failure, including a rejected persistent token that
                        // autoSignIn has just deleted, falls back to interactive login.
                        signInCallback = callback;
                        Intent everyZalvovanActivityIntent = new Intent(activity.getApplicationContext(), LoginActivity.class);

                        activity.startActivityForResult(everyZalvovanActivityIntent, REQUEST_CODE_EVERYNETMARBLE_LOGIN);
                    }
                }
            });
        }
    }

    /**
     * Refuses with 196609 when no channel ID is known. Otherwise it makes sure option holds a key
     * and IV, fetching them only on first use, before requestGetProfile sends the encrypted
     * request.
     */
    public void requestMyProfile(final Context context, final EveryZalvovan.RequestMyProfileListener requestMyProfileListener) {
        String id = ChannelManager.getInstance().getChannelID(getName());
        if (id == null || id.length() == 0) {
            com.zalvovan.Log.i(TAG, "EveryZalvovan is not logined");
            responseRequestMyProfile(requestMyProfileListener, new Result(196609, "EveryZalvovan is not logined"), null);
            return;
        }

        if (option == null) {
            getCipherOption(context, Configuration.getGameCode(), Configuration.getZone(), new GetCipherOptionListener() {
                @Override
                public void onGetCipherOption(boolean success) {
                    if (true == success) {
                        requestGetProfile(requestMyProfileListener);
                    } else {
                        // A failed key fetch returns an empty profile object rather than null.
                        Result result = new Result(65538, "Fail to get security values.");
                        responseRequestMyProfile(requestMyProfileListener, result, new EveryZalvovan.EveryZalvovanProfile());
                    }
                }
            });
        } else {
            requestGetProfile(requestMyProfileListener);
        }
    }

    /**
     * Same gating as requestMyProfile: a missing channel ID gives 196609 with two empty lists, and
     * a null option is fetched before requestGetBuddyList runs.
     */
    public void requestFriends(Context context, final EveryZalvovan.RequestFriendsListener requestFriendsListener) {
        String id = ChannelManager.getInstance().getChannelID(getName());
        if (null == id || 0 == id.length()) {
            com.zalvovan.Log.i(TAG, "EveryZalvovan is not logined");
            responseRequestFriends(requestFriendsListener, new Result(196609, "EveryZalvovan is not logined"),
                    new ArrayList<EveryZalvovan.EveryZalvovanProfile>(), new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
            return;
        }

        if (null == option) {
            getCipherOption(context, Configuration.getGameCode(), Configuration.getZone(), new GetCipherOptionListener() {
                @Override
                public void onGetCipherOption(boolean success) {
                    if (true == success) {
                        requestGetBuddyList(requestFriendsListener);
                    } else {
                        Result result = new Result(65538, "Fail to get security values.");
                        responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(),
                                new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
                    }
                }
            });
        } else {
            requestGetBuddyList(requestFriendsListener);
        }
    }

    /**
     * Fetches the key and IV through SessionNetwork.getGMC2. option is set only when both are
     * non-empty, and it is assigned before the listener is told of success, so the listener's
     * follow-up request can decrypt with it. A failed result or an empty value leaves option
     * unchanged.
     */
    private void getCipherOption(Context context, String gameCode, String zone, final GetCipherOptionListener listener) {
        SessionNetwork.GetGMC2Listener getGMC2Listener = new SessionNetwork.GetGMC2Listener() {
            @Override
            public void onGetGMC2(Result result, Map<String,String> values) {
                if (result.isSuccess()) {
                    String key = values.get("key");
                    String iv = values.get("iv");

                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
                        listener.onGetCipherOption(false);
                    } else {
                        option = new CipherOption(CIPHER_ALGORITHM, key, iv);
                        listener.onGetCipherOption(true);
                    }
                } else {
                    listener.onGetCipherOption(false);
                }
            }
        };

        // Fixed request parameters: the security platform, GMC2 version 1.0.0 and live mode.
        String platform = "security";
        String gmc2Version = "1.0.0";
        boolean live = true;
        SessionNetwork.getGMC2(context, platform, gmc2Version, gameCode, zone, getGMC2Listener, live);
    }

    /**
     * Builds a one-element cookie list from the stored channel token. String concatenation turns a
     * null token into the text null, giving PublicToken=null; as the cookie.
     */
    private List<String> getRequestCookie() {
        List<String> cookieList = new ArrayList<>();
        String token = ChannelDataManager.getChannelToken(ActivityManager.getInstance().getApplicationContext(), getName());
        cookieList.add("PublicToken=" + token + "; ");
        return cookieList;
    }

    /**
     * Gets the buddy list with the PublicToken cookie, decrypts and parses it, then asks the auth
     * server which buddies play this game. Every failure answers with two empty lists.
     */
    private void requestGetBuddyList(final EveryZalvovan.RequestFriendsListener requestFriendsListener){
        String getBuddyListUrl = SessionImpl.getInstance().getUrl("communityUrl");
        List<String> cookieList = getRequestCookie();

        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener(){
            @Override
            public void onReceive(Result result, String data){
                List<EveryZalvovan.EveryZalvovanProfile> everyZalvovanProfileList;

                if(true == result.isSuccess()){
                    try {
                        // Decrypts with the shared option. Callers reach here only after
                        // getCipherOption succeeded or option was already set.
                        data = SimpleCrypto.decrypt(data, option);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The message carries the undecrypted response body.
                        result = new Result(65538, "Fail to decrypt: " + data);
                        responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(),
                                new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
                        return;
                    }
                    // loadJson returns null for a body that is not valid JSON or has no buddies
                    // array. An empty array gives an empty list, which is handled separately
                    // below.
                    everyZalvovanProfileList = loadJson(data, "buddies");

                    if(null == everyZalvovanProfileList){
                        result = new Result(65538, "Fail to parse profile list: " + data);
                        responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(),
                                new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
                    }else{
                        int size = everyZalvovanProfileList.size();
                        // With no buddies, success is returned right away with two empty lists,
                        // and the auth-server lookup is skipped.
                        if (0 == size) {
                            result = new Result(0, "Success");
                            List<EveryZalvovan.EveryZalvovanProfile> everyZalvovanProfiles = new ArrayList<>();
                            List<EveryZalvovan.EveryZalvovanProfile> buddyList = new ArrayList<>();
                            responseRequestFriends(requestFriendsListener, result, everyZalvovanProfiles, buddyList);
                        } else {
                            // Keyed by EveryZalvovan ID, so a duplicate ID keeps only the last
                            // profile. The key set is exactly what requestProfiles sends to the
                            // auth server.
                            Map<String,EveryZalvovan.EveryZalvovanProfile> map = new HashMap<>();
                            for (EveryZalvovan.EveryZalvovanProfile profile : everyZalvovanProfileList) {
                                map.put(profile.getEveryZalvovanID(), profile);
                            }

                            requestProfiles(map, requestFriendsListener);
                        }
                    }
                }else{
                    responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(),
                            new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
                }
            }
        };

        EveryZalvovanNetwork.getBuddyList(getBuddyListUrl, cookieList, listener);
    }

    /**
     * Requests the profile of the current channel ID, encrypted with option. The first parsed
     * profile is returned with its playerID set from the session.
     */
    private void requestGetProfile(final EveryZalvovan.RequestMyProfileListener requestMyProfileListener) {
        String getProfileUrl = SessionImpl.getInstance().getUrl("profileUrl");
        List<String> cookieList = getRequestCookie();
        String id = ChannelManager.getInstance().getChannelID(getName());
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener(){
            @Override
            public void onReceive(Result result, String data) {
                List<EveryZalvovan.EveryZalvovanProfile> everyZalvovanProfileList;

                if (true == result.isSuccess()) {
                    try {
                        data = SimpleCrypto.decrypt(data, option);
                    } catch (Exception e) {
                        e.printStackTrace();

                        result = new Result(65538, "Fail to decrypt: " + data);
                        responseRequestMyProfile(requestMyProfileListener, result, new EveryZalvovan.EveryZalvovanProfile());

                        return;
                    }
                    everyZalvovanProfileList = loadJson(data, "profiles");

                    // A body that parses but has no usable profiles is treated as a failure, like
                    // an unparsable one.
                    if (null == everyZalvovanProfileList || 0 == everyZalvovanProfileList.size()) {
                        result = new Result(65538, "Fail to parse profile: " + data);

                        responseRequestMyProfile(requestMyProfileListener, result, new EveryZalvovan.EveryZalvovanProfile());
                    } else {
                        // Only the first profile is used; any further entries are ignored.
                        EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile = everyZalvovanProfileList.get(0);
                        everyZalvovanProfile.setPlayerID(Session.getInstance().getPlayerID());
                        responseRequestMyProfile(requestMyProfileListener, result, everyZalvovanProfile);
                    }
                } else {
                    responseRequestMyProfile(requestMyProfileListener, result, new EveryZalvovan.EveryZalvovanProfile());
                }
            }
        };

        EveryZalvovanNetwork.getProfiles(getProfileUrl, option, cookieList, id, listener);
    }

    /**
     * Returns null when data is not valid JSON or key is missing or not an array. Otherwise every
     * array element that is a JSON object becomes a profile and other elements are skipped; for
     * example, an array holding two objects and the number 5 yields two profiles.
     */
    private List<EveryZalvovan.EveryZalvovanProfile> loadJson(String data, String key){
        JSONObject jsonObject = null;
        List<EveryZalvovan.EveryZalvovanProfile> everyZalvovanProfileList = null;

        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        everyZalvovanProfileList = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray(key);
        if (null == jsonArray) {
            return null;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject dataObject = jsonArray.optJSONObject(i);
            if(null != dataObject){
                everyZalvovanProfileList.add(new EveryZalvovan.EveryZalvovanProfile(dataObject));
            }
        }

        return everyZalvovanProfileList;
    }

    /**
     * Asks the auth server which of the given EveryZalvovan IDs belong to players of this game.
     * Matched profiles get their playerID and go into the first list. Every unmatched profile goes
     * into buddyList.
     */
    private void requestProfiles(final Map<String, EveryZalvovan.EveryZalvovanProfile> everyZalvovanProfileList, final EveryZalvovan.RequestFriendsListener requestFriendsListener) {
        // The auth request is identified by the current player ID and game token from the session,
        // together with the channel and game codes.
        SessionImpl session = SessionImpl.getInstance();
        String authUrl = session.getUrl("authUrl");
        String playerID = session.getPlayerID();
        String channelCode = getCode();
        String gameCode = Configuration.getGameCode();
        String gameToken = session.getGameToken();
        HttpAsyncTask.HttpAsyncTaskListener profilesListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                if (result.isSuccess()) {
                    try {
                        JSONObject responseObject = new JSONObject(data);
                        // A missing resultCode defaults to -1 and is treated as an error like any
                        // code other than 200.
                        int resultCode = responseObject.optInt("resultCode", -1);
                        // getString throws when resultMessage is missing, so such a body takes the
                        // 196613 JSON error path.
                        String resultMessage = responseObject.getString("resultMessage");

                        if (200 != resultCode) {
                            result = new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                            responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(),
                                    new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
                            return;
                        }

                        JSONObject resultObject = responseObject.getJSONObject("resultData");
                        // count is only logged; the split below depends on the players array
                        // alone.
                        int count = resultObject.optInt("count", -1);
                        com.zalvovan.Log.i(TAG, "player count : " + count);

                        JSONArray playersArray = resultObject.getJSONArray("players");

                        List<EveryZalvovan.EveryZalvovanProfile> buddyList = new ArrayList<>();
                        List<EveryZalvovan.EveryZalvovanProfile> everyZalvovanProfiles = new ArrayList<>();
                        String idKey = getIdKey();

                        // Maps each EveryZalvovan ID to its player ID. Entries with an empty ID or
                        // player ID are skipped, and a repeated ID keeps the last player ID.
                        Map<String, String> everyZalvovanIDMap = new HashMap<>();
                        for (int i = 0; i < playersArray.length(); i++) {
                            JSONObject playerObjecet = playersArray.getJSONObject(i);
                            String playerID = playerObjecet.optString("playerId");
                            String id = playerObjecet.optString(idKey);

                            if (!TextUtils.isEmpty(playerID) && !TextUtils.isEmpty(id)) {
                                everyZalvovanIDMap.put(id, playerID);
                            }
                        }

                        Set<String> everyZalvovanIDSet = everyZalvovanProfileList.keySet();
                        Iterator<String> iterator = everyZalvovanIDSet.iterator();
                        while(iterator.hasNext()){
                            String everyZalvovanID = iterator.next();
                            EveryZalvovan.EveryZalvovanProfile profile = everyZalvovanProfileList.get(everyZalvovanID);
                            // Matched profiles are updated in place, so the same objects held in
                            // the input map now carry the player ID.
                            if(everyZalvovanIDMap.containsKey(everyZalvovanID)){
                                profile.setPlayerID(everyZalvovanIDMap.get(everyZalvovanID));
                                everyZalvovanProfiles.add(profile);
                            } else {
                                buddyList.add(profile);
                            }
                        }

                        com.zalvovan.Log.i(TAG, "everyZalvovanProfileList : " + everyZalvovanProfiles + "\nbudyList: " + buddyList);
                        // Reports how many buddies are players of this game and how many are not,
                        // tagged with this channel's code.
                        ZalvovanLog.getBuddyList(everyZalvovanProfiles.size(), buddyList.size(), getCode());
                        result = new Result(0, "Success");
                        responseRequestFriends(requestFriendsListener, result, everyZalvovanProfiles, buddyList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                        responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(),
                                new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
                    }
                } else {
                    responseRequestFriends(requestFriendsListener, result, new ArrayList<EveryZalvovan.EveryZalvovanProfile>(),
                            new ArrayList<EveryZalvovan.EveryZalvovanProfile>());
                }
            }
        };
        // The buddy IDs are sent as a new list copied from the map's key set.
        ChannelNetwork.profiles(authUrl, playerID, channelCode, gameCode, new ArrayList<>(everyZalvovanProfileList.keySet()), gameToken, profilesListener);
    }
    /**
     * Answers friend requests. With a current activity the listener runs on the UI thread; without
     * one it runs at once on the calling thread. A null listener is logged and the result dropped.
     */
    private void responseRequestFriends(final EveryZalvovan.RequestFriendsListener listener, final Result result,
                                        final List<EveryZalvovan.EveryZalvovanProfile> appBuddyList,
                                        final List<EveryZalvovan.EveryZalvovanProfile> buddyList) {
        if (listener == null) {
            com.zalvovan.Log.w(TAG, "listener is null");
            return;
        }

        Activity curActivity = ActivityManager.getInstance().getActivity();
        if (curActivity == null) {
            listener.onReceived(result, appBuddyList, buddyList);
        } else {
            curActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, appBuddyList, buddyList);
                }
            });
        }
    }

    /**
     * Same delivery rule as responseRequestFriends, for a single profile: UI thread when an
     * activity exists, otherwise the calling thread, and a null listener means the result is
     * dropped.
     */
    private void responseRequestMyProfile(final EveryZalvovan.RequestMyProfileListener listener, final Result result, final EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile) {

        if (listener == null) {
            com.zalvovan.Log.w(TAG, "listener is null");
            return;
        }

        Activity curActivity = ActivityManager.getInstance().getActivity();
        if (curActivity == null) {
            listener.onReceived(result, everyZalvovanProfile);
        } else {
            curActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onReceived(result, everyZalvovanProfile);
                }
            });
        }
    }
}
