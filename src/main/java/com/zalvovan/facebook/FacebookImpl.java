/*
 * Connects the app to Facebook as a sign-in channel. Sign-in either refreshes the SDK's cached
 * access token or starts an interactive LoginManager login. After an interactive login, the Graph
 * endpoint /me/ids_for_business supplies an app-scoped ID. The channel ID and token are then
 * stored through ChannelDataManager, and ChannelManager looks up the matching player. An
 * interactive login spans several calls and shares two pieces of state: the pending
 * connectToChannelListener and the registration of facebookCallback on LoginManager. Both are set
 * before login(), and the result only arrives once the host forwards onActivityResult into
 * callbackManager. The class also links a channel to an account on the auth server, maps channel
 * IDs to player IDs, and reports deferred app-link campaign data; the remaining social calls only
 * answer with a fixed failure.
 */
package com.zalvovan.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalvovan.Configuration;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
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
import com.zalvovan.storage.UtilsDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single plugin instance, reached through getInstance(). The interactive-login listener and
 * callback registration live in its fields, so all sign-ins share one pending state at a time.
 */
public class FacebookImpl implements IChannel {

    private static final String TAG = FacebookImpl.class.getName();

    /**
     * Fully qualified SDK class name probed with Utils.containsClass. autoSignIn, signIn, signOut,
     * print and onActivityResult test it and return early when the class is absent. The link,
     * profile and app-link methods do not test it.
     */
    private static final String PACKAGE_NAME = "com.facebook.AccessToken";
    /**
     * Logged by the constructor and compared with the stored value in isNewVersion, so a one-time
     * report is sent after the plugin string changes.
     */
    private static final String VERSION = "1.2.0.4007.1";

    /**
     * Created once in the constructor. onActivityResult feeds it activity results, and it
     * dispatches them to facebookCallback while that callback is registered on LoginManager.
     */
    private CallbackManager callbackManager;

    /**
     * Pending listener for an interactive login. It is set just before login() and cleared right
     * after it has been reported to or passed on, so each sign-in reports at most once.
     */
    private Session.ConnectToChannelListener connectToChannelListener;
    /**
     * Receives the outcome of LoginManager logins. Cancel and error report failure straight away;
     * success does not report here but continues into the Graph business-ID lookup.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.v(TAG, "onSuccess : " + loginResult);

            // The LoginResult is only logged; requestIDsForBusiness reads the now-current
            // AccessToken itself and does the reporting and unregistering.
            FacebookImpl.this.requestIDsForBusiness();
        }

        @Override
        public void onCancel() {
            Log.v(TAG, "onCancel");

            // The listener may already be null, either because nothing was pending or because an
            // earlier outcome consumed it, so reporting is skipped in that case.
            if (FacebookImpl.this.connectToChannelListener != null) {
                Result result = new Result(131073, "onCancel");
                FacebookImpl.this.connectToChannelListener.onConnect(result, new ArrayList<>());
                // Clearing after the report keeps a later outcome from calling the same listener a
                // second time.
                FacebookImpl.this.connectToChannelListener = null;
            }

            // Unregisters on every terminal outcome; the next signIn registers the callback again
            // before logging in.
            FacebookImpl.this.removeFacebookCallback();
        }

        @Override
        public void onError(FacebookException e) {
            Log.w(TAG, "onError : " + e);

            if (FacebookImpl.this.connectToChannelListener != null) {
                // Errors carry a domain string, a fixed code and the SDK exception message, unlike
                // the cancel case, which uses a plain code.
                Result result = new Result("FACEBOOK_DOMAIN", 65538, e.getMessage());
                FacebookImpl.this.connectToChannelListener.onConnect(result, new ArrayList<>());
                FacebookImpl.this.connectToChannelListener = null;
            }

            FacebookImpl.this.removeFacebookCallback();
        }
    };

    /**
     * Only the holder class calls this, so the version log line and the callback manager creation
     * happen once per process.
     */
    private FacebookImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] Facebook : " + VERSION);

        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Holder idiom: the JVM runs FacebookImplHolder's static initializer on first access, so the
     * instance is built lazily and only once.
     */
    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }

    @Override
    public void initialize() {}

    @Override
    public String getName() {
        return "Facebook";
    }

    @Override
    public String getIdKey() {
        // JSON key used in requestProfiles to read each player's channel ID from the server
        // response.
        return "facebookKey";
    }

    @Override
    public String getCode() {
        // Channel code sent to ChannelNetwork by setChannel and requestProfiles.
        return "1";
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
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.e(TAG, "Facebook SDK not found");
            if (channelSignInListener != null) {
                Result result = new Result(196611, "Facebook SDK not found");
                channelSignInListener.onChannelSignIn(result, getName());
            }
            return;
        }

        // No cached token means no silent path, so the listener gets failure code 196609 and no
        // login is started.
        if (AccessToken.getCurrentAccessToken() == null) {
            if (channelSignInListener != null) {
                Result result = new Result(196609, "AccessToken is null");
                channelSignInListener.onChannelSignIn(result, getName());
            }
        } else {
            // The refresh is asynchronous, so the listener is called later from one of these two
            // callbacks rather than before autoSignIn returns.
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    String facebookChannelID = accessToken.getUserId();
                    String accessKey = accessToken.getToken();

                    Log.v(TAG, "facebookChannelID : " + facebookChannelID);
                    // The token value is masked in the log; only whether it exists is shown.
                    Log.v(TAG, "accessToken : " + (accessKey != null ? "***" : null));

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    // Stores the ID and token under this channel's name; setChannel later reads
                    // the token back from the same store.
                    ChannelDataManager.setConnectedChannelID(context, FacebookImpl.this.getName(), facebookChannelID);
                    ChannelDataManager.setChannelToken(context, FacebookImpl.this.getName(), accessKey);

                    if (channelSignInListener != null) {
                        Result result = new Result(0, "Success");
                        channelSignInListener.onChannelSignIn(result, FacebookImpl.this.getName());
                    }
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException e) {
                    Log.w(TAG, "OnTokenRefreshFailed : " + e);

                    if (channelSignInListener != null) {
                        // The exception may be null here, in which case the result message is an
                        // empty string.
                        String exceptionMsg = (e == null) ? "" : e.getMessage();
                        Result result = new Result("FACEBOOK_DOMAIN", 65537, exceptionMsg);
                        channelSignInListener.onChannelSignIn(result, FacebookImpl.this.getName());
                    }
                }
            });
        }
    }

    @Override
    public void signIn(Session.ConnectToChannelListener connectToChannelListener) {
        if (ActivityManager.getInstance().getActivity() != null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            // Needs a current activity. isNewVersion also writes the new value, so the version
            // report goes out once per change of VERSION.
            if (isNewVersion(context)) {
                // 새 버전으로 업데이트 시 한번만 전송
                String pluginName = getName();
                String pluginVersion = VERSION;
                String gameCode = ConfigurationImpl.getInstance().getGameCode();
                FacebookLog.sendNewVersion(pluginName, pluginVersion, gameCode);
            }
        }

        // Runs after the version report, so that report is sent even when the SDK class is
        // missing.
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.e(TAG, "Facebook SDK not found");
            Result result = new Result(196611, "Facebook SDK not found");
            connectToChannelListener.onConnect(result, new ArrayList<>());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            // The callback is registered and the listener stored before login(), so the result
            // later routed through onActivityResult finds both in place.
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
            this.connectToChannelListener = connectToChannelListener;
            this.login();
        } else {
            // The refresh failure path repeats the no-token steps exactly, so an expired or
            // revoked token leads to an interactive login.
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshFailed(FacebookException e) {
                    LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
                    FacebookImpl.this.connectToChannelListener = connectToChannelListener;
                    FacebookImpl.this.login();
                }

                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    String facebookChannelID = accessToken.getUserId();
                    String accessKey = accessToken.getToken();

                    Log.v(TAG, "facebookChannelID : " + facebookChannelID);
                    Log.v(TAG, "accessToken : " + (accessKey != null ? "***" : null));

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setConnectedChannelID(context, FacebookImpl.this.getName(), facebookChannelID);
                    ChannelDataManager.setChannelToken(context, FacebookImpl.this.getName(), accessKey);

                    // A successful refresh skips the Graph business lookup and the
                    // connectToChannelListener field. It uses the token's user ID and hands the
                    // caller's listener straight to ChannelManager.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(FacebookImpl.this.getName(), facebookChannelID, connectToChannelListener);
                }
            });
        }
    }

    /**
     * Returns true at most once per stored value. When the stored string differs from VERSION,
     * VERSION is written back before returning true, so the next call finds them equal and returns
     * false.
     */
    boolean isNewVersion(Context context) {
        String oldVersion = FacebookDataManager.getVersion(context);
        String version = VERSION;
        if (!oldVersion.equals(version)) {
            // 버전 저장
            FacebookDataManager.setVersion(context, version);
            return true;
        }

        return false;
    }

    /**
     * Starts the SDK login on the current activity with read permissions. The result returns only
     * through onActivityResult, then callbackManager, then facebookCallback.
     */
    private void login() {
        Activity activity = ActivityManager.getInstance().getActivity();

        // This is the shared static list, not a copy. Adding public_profile changes it in place,
        // so later logins find it already present.
        List<String> permissions = Facebook.facebookPermissions;
        if (permissions != null) {
            if (permissions.contains("public_profile")) {
                Log.v(TAG, "public_profile already included");
            } else {
                permissions.add("public_profile");
            }
        } else {
            Log.v(TAG, "facebookPermissions is null");
            // With no configured list, a fresh default of email plus public_profile is used, and
            // the shared field is left null.
            permissions = new ArrayList<>();
            permissions.add("email");
            permissions.add("public_profile");
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * 로그아웃에는 해당 라이브러리의 저장된 값을 초기화 하는 로직을 반드시 추가해야 함
     */
    @Override
    public void signOut(Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            if (disconnectFromChannelListener != null) {
                Result result = new Result(196611, "Facebook SDK not found");
                disconnectFromChannelListener.onDisconnect(result);
            }
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // After these nulls, setChannel sends a null channelAccessToken until a later sign-in
        // stores a new one.
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        ChannelDataManager.setChannelToken(context, getName(), null);

        LoginManager.getInstance().logOut();

        if (disconnectFromChannelListener != null) {
            Result result = new Result(0, "Success");
            disconnectFromChannelListener.onDisconnect(result);
        }
    }

    @Override
    public boolean checkConfiguration() {
        return true;
    }

    @Override
    public void print() {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            Log.i(TAG, "Not found Facebook SDK");
            return;
        }

        android.util.Log.i(TAG, "Facebook SDK version " + FacebookSdk.getSdkVersion());
    }

    @Override
    public void setChannel(String gameCode, String channelID, String age, Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Reads the token written by the sign-in paths; if none was stored, the map carries
        // whatever value the store returns for a missing key.
        String channelToken = ChannelDataManager.getChannelToken(context, getName());
        Map<String, String> channelData = new HashMap<>();
        channelData.put("channelAccessToken", channelToken);

        // An anonymous class cannot take constructor arguments, so init() copies the listener into
        // a field and returns this, letting the expression yield the configured instance.
        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {

            Session.ConnectToChannelListener connectToChannelListener;

            HttpAsyncTask.HttpAsyncTaskListener init(Session.ConnectToChannelListener connectToChannelListener) {
                this.connectToChannelListener = connectToChannelListener;
                return this;
            }

            @Override
            public void onReceive(Result result, String resultData) {
                // Only successful network results are parsed; a transport failure is passed to the
                // listener unchanged.
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(resultData);
                        int resultCode = json.getInt("resultCode");
                        String resultMessage = json.getString("resultMessage");
                        int errorCode = json.getInt("errorCode");
                        // resultCode, resultMessage and errorCode must all be present, or
                        // getInt/getString throws and the catch reports 196613. For example,
                        // resultCode 200 gives Success. resultCode 400 with errorCode 7 gives code
                        // 65538 and a reason naming all three values.
                        if (200 == resultCode) {
                            result = new Result(0, "Success");
                        } else {
                            String reason = "Examplesoft Auth Server " +
                                    "errorCode : " + errorCode + ", " +
                                    "resultCode : " + resultCode + ", " +
                                    "resultMessage : " + resultMessage;
                            result = new Result(65538, reason);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }
                // Called exactly once per reply, whether or not it parsed; the listener must be
                // non-null here.
                connectToChannelListener.onConnect(result, new ArrayList<>());
            }
        }.init(connectToChannelListener);

        // The auth URL comes from session configuration, with no fallback here, unlike
        // requestProfiles.
        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        String configurationGameCode = Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String deviceID = Utils.getAndroidID(context);
        ChannelNetwork.setChannel(channelData, authUrl, getCode(), age, configurationGameCode, gameCode, deviceKey, channelID, deviceID, httpAsyncTaskListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Utils.containsClass(PACKAGE_NAME)) {
            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission, configuration and lifecycle hooks of IChannel need no work for this channel
     * and are left empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * 유저를 초대합니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param title                  Dialog 에 보이는 제목
     * @param message                초대 메시지
     * @param inviteFriendsListener  결과 리스너
     */
    public void inviteFriends(String title, String message, Facebook.InviteFriendsListener inviteFriendsListener) {
        // Answers synchronously with code 196611 and an empty list; the title and message are
        // ignored and no request is made.
        if (inviteFriendsListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            inviteFriendsListener.onInvite(result, new ArrayList<>());
        }
    }

    /**
     * 내가 invite 한 결과 목록을 받아옵니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param requestInvitersListener 결과 리스너
     */
    public void requestInviters(Facebook.RequestInvitersListener requestInvitersListener) {
        // Same fixed failure as inviteFriends, with an empty list and no network call.
        if (requestInvitersListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            requestInvitersListener.onReceived(result, new ArrayList<>());
        }
    }

    /**
     * 내가 invite 한 결과를 삭제합니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param players                    삭제할 유저들 channelID
     * @param deleteInvitersListener     결과 리스너
     */
    public void deleteInviters(List<String> players, Facebook.DeleteInvitersListener deleteInvitersListener) {
        // The player list is not read; only the failure result is delivered.
        if (deleteInvitersListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            deleteInvitersListener.onDelete(result);
        }
    }

    /**
     * 유저의 타임라인에 메시지를 포스트 합니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param title                     Dialog 에 보이는 제목
     * @param caption                   Dialog 에서 제목 아래 영역에 보이는 텍스트
     * @param description               Dialog 에서 캡션 아래 영역에 보이는 텍스트
     * @param link                      포스트를 클릭할 때 이동 주소
     * @param mediaSrc                  포스트에 붙일 미디어 주소
     * @param message                   포스트 메시지
     * @param postStatusUpdateListener  결과 리스너
     */
    public void postStatusUpdate(String title, String caption, String description, String link, String mediaSrc, String message, Facebook.PostStatusUpdateListener postStatusUpdateListener) {
        // None of the post fields are used; the listener receives the fixed failure straight away.
        if (postStatusUpdateListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            postStatusUpdateListener.onPost(result);
        }
    }

    /**
     * 유저의 타임라인에 메시지를 포스트 합니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param title                     Dialog 에 보이는 제목
     * @param caption                   Dialog 에서 제목 아래 영역에 보이는 텍스트
     * @param description               Dialog 에서 캡션 아래 영역에 보이는 텍스트
     * @param link                      포스트를 클릭할 때 이동 주소
     * @param mediaSrc                  포스트에 붙일 미디어 주소
     * @param params                    파라미터
     * @param postStatusUpdateListener  결과 리스너
     */
    public void postStatusUpdate(String title, String caption, String description, String link, String mediaSrc, Map<String, String> params, Facebook.PostStatusUpdateListener postStatusUpdateListener) {
        // Map overload behaves identically to the string overload and ignores params.
        if (postStatusUpdateListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            postStatusUpdateListener.onPost(result);
        }
    }

    /**
     * 유저 타임라인에 사진을 포스트 합니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param title                     Dialog 에 보이는 제목
     * @param bitmap                    포스트할 이미지
     * @param postPhotoListener         결과 리스너
     */
    public void postPhoto(String title, final Bitmap bitmap, final Facebook.PostPhotoListener postPhotoListener) {
        // The bitmap is never read or posted.
        if (postPhotoListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            postPhotoListener.onPost(result);
        }
    }

    /**
     * 현재 유저의 정보를 가져옵니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param requestMyProfileListener   결과 리스너
     */
    public void requestMyProfile(Facebook.RequestMyProfileListener requestMyProfileListener) {
        if (requestMyProfileListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            // An empty profile object is passed alongside the failure, so callers receive a
            // non-null profile.
            Facebook.FacebookProfile fbProfile = new Facebook.FacebookProfile();
            requestMyProfileListener.onReceived(result, fbProfile);
        }
    }

    /**
     * FacebookChannelID 리스트에 대한 클라이언트 사용자 목록을 구합니다.
     *
     * @param channelIDList              channel ID 리스트
     * @param requestProfilesListener    결과 리스너
     */
    public void requestProfiles(List<String> channelIDList, Facebook.RequestProfilesListener requestProfilesListener) {
        SessionImpl session = SessionImpl.getInstance();
        String gameToken = session.getGameToken();
        // Without a game token the request is never sent; code 196609 is returned.
        if (TextUtils.isEmpty(gameToken)) {
            if (requestProfilesListener != null) {
                Result result = new Result(196609, "gameToken is null or empty");
                requestProfilesListener.onReceived(result, new HashMap<String, String>());
            }
            return;
        }

        // A null or empty list is refused with code 196610 before any network use.
        if (channelIDList == null || channelIDList.size() <= 0) {
            if (requestProfilesListener != null) {
                Result result = new Result(196610, "channelIDList is null or empty");
                requestProfilesListener.onReceived(result, new HashMap<String, String>());
            }
            return;
        }

        String authUrl = session.getUrl("authUrl");
        // When the session has no auth URL, a built-in default address is used and a warning is
        // logged.
        if (TextUtils.isEmpty(authUrl)) {
            Log.w(TAG, "authUrl is null or empty. set https://mobileauth.example");
            authUrl = "https://mobileauth.example";
        }

        ChannelNetwork.profiles(authUrl, session.getPlayerID(), getCode(), Configuration.getGameCode(),
                channelIDList, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {

                    Facebook.RequestProfilesListener requestProfilesListener;

                    HttpAsyncTask.HttpAsyncTaskListener init(Facebook.RequestProfilesListener requestProfilesListener) {
                        this.requestProfilesListener = requestProfilesListener;
                        return this;
                    }

                    @Override
                    public void onReceive(Result result, String resultData) {
                        // Transport failures reach the listener as-is with an empty map.
                        if (!result.isSuccess()) {
                            if (requestProfilesListener != null) {
                                requestProfilesListener.onReceived(result, new HashMap<String, String>());
                            }
                            return;
                        }

                        JSONArray resultPlayerArray;
                        try {
                            JSONObject resultJSONObject = new JSONObject(resultData);

                            int resultCode = resultJSONObject.getInt("resultCode");
                            // Any code other than 200 becomes code 65538 with the number in the
                            // message; for example, 500 gives "Result code : 500".
                            if (200 != resultCode) {
                                if (requestProfilesListener != null) {
                                    String message = "Result code : " + resultCode;
                                    Result networkResult = new Result(65538, message);
                                    requestProfilesListener.onReceived(networkResult, new HashMap<String, String>());
                                }
                                return;
                            }

                            // Expects resultData.players to be an array; a missing key or a wrong
                            // type throws and is reported as code 196613.
                            resultPlayerArray = resultJSONObject.getJSONObject("resultData").getJSONArray("players");
                        } catch (JSONException e) {
                            e.printStackTrace();

                            if (requestProfilesListener != null) {
                                Result resultException = new Result(196613, "No players data");
                                requestProfilesListener.onReceived(resultException, new HashMap<String, String>());
                            }
                            return;
                        }

                        Map<String, String> players = new HashMap<>();
                        // Entries that are not objects, or that lack playerId or the channel key,
                        // are skipped. A duplicate channel ID keeps the later player. For example,
                        // [{playerId:p1, facebookKey:c1}, {playerId:p2}] yields {c1=p1}.
                        for (int index = 0; index < resultPlayerArray.length(); index++) {
                            JSONObject playerObject = resultPlayerArray.optJSONObject(index);
                            if (playerObject == null) {
                                continue;
                            }

                            String playerID = playerObject.optString("playerId", null);
                            String channelID = playerObject.optString(FacebookImpl.this.getIdKey(), null);
                            if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(channelID)) {
                                continue;
                            }

                            players.put(channelID, playerID);
                        }

                        // Reported as success even if every entry was skipped and the map is
                        // empty.
                        Result requestResult = new Result(0, "Success");
                        if (requestProfilesListener != null) {
                            requestProfilesListener.onReceived(requestResult, players);
                        }
                    }
                }.init(requestProfilesListener)
        );
    }

    /**
     * Facebook 친구 목록을 구합니다.
     * Deprecated 되었습니다. 호출 시 FAIL을 리턴합니다.
     *
     * @param requestFriendsListener 결과 리스너
     */
    public void requestFBFriends(Facebook.RequestFriendsListener requestFriendsListener) {
        if (requestFriendsListener != null) {
            Result result = new Result(196611, "deprecated at 1.1.0");
            requestFriendsListener.onReceived(result, new ArrayList<>());
        }
    }


    /**
     * Facebook Referrer 분석을 위해 호출되어야 함
     */
    public void fetchDeferredAppLinkData() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // The application context is needed both for the SDK call and, through init(), inside the
        // callback.
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
            // The callback keeps its own reference to the context, passed through init(), for use
            // in sendLog.
            Context context;

            AppLinkData.CompletionHandler init(Context cxt) {
                this.context = cxt;
                return this;
            }

            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // With no link data or no target URI, nothing is recorded or sent.
                if (appLinkData == null) {
                    return;
                }

                Uri targetUri = appLinkData.getTargetUri();
                if (targetUri == null) return;

                // These static fields are overwritten on each fetch and read by sendLog; a
                // parameter absent from the URI becomes null.
                deepLink = targetUri.toString();
                // Android's Uri.getQueryParameter throws UnsupportedOperationException for
                // non-hierarchical URIs. Any field not yet assigned then keeps its earlier value,
                // and the log is still sent.
                try {
                    campaignName = targetUri.getQueryParameter("campaignName");
                    adSetName = targetUri.getQueryParameter("adSetName");
                    adName = targetUri.getQueryParameter("adName");
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }

                // 분석
                sendLog(context);
            }
        }.init(context));
    }

    /**
     * Shared between the app-link callback and sendLog; they hold the values from the most recent
     * fetch.
     */
    private static String campaignName;
    private static String adSetName;
    private static String adName;
    private static String deepLink;
    /**
     * Builds the deep-link report from the static fields plus app details. google_ad_tracking is 1
     * when the stored limit-ad-tracking flag is set and 0 otherwise.
     */
    private static void sendLog(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("Campaign_Name", campaignName);
        params.put("ADSet_Name", adSetName);
        params.put("AD_Name", adName);
        params.put("match_type", "DeepLink");
        params.put("app_version", Utils.getAppVersion(context));
        params.put("app_name", context.getPackageName());
        params.put("DeepLink", deepLink);
        params.put("src_sdk", "Facebook");
        params.put("google_ad_tracking", UtilsDataManager.getIsLimitAdTrackingEnabled(context) ? 1 : 0);

        FacebookLog.sendFacebookDeepLinkLog(params);
    }

    private void removeFacebookCallback() {
        // Pairs with each registerCallback call in signIn; every terminal outcome of an
        // interactive login reaches this.
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    /**
     * Runs after an interactive login succeeds. It finds the app-scoped user ID that belongs to
     * this application and stores it with the token. Then it either passes the pending listener to
     * ChannelManager or reports failure, and every exit unregisters facebookCallback.
     */
    private void requestIDsForBusiness() {
        GraphRequestBatch batch = new GraphRequestBatch();
        // The configured timeout is in seconds and the batch takes milliseconds, so 30 becomes
        // 30000.
        batch.setTimeout(Configuration.getHttpTimeOutSec() * 1000);

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Checked before building the request, because the Graph call needs the token; the failure
        // is reported with code 196609.
        if (accessToken == null) {
            if (connectToChannelListener != null) {
                Result result = new Result(196609, "AccessToken is null");
                connectToChannelListener.onConnect(result, new ArrayList<>());
                this.connectToChannelListener = null;
            }

            this.removeFacebookCallback();
            return;
        }

        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.d(TAG, "/me/ids_for_business callback " + response);

                // A missing response or body is reported as code 65538 without inspecting any
                // error field.
                if (response == null || response.getJSONObject() == null) {
                    if (connectToChannelListener != null) {
                        String message = "Facebook /me/ids_for_business's result is null";
                        Result result = new Result(65538, message);
                        connectToChannelListener.onConnect(result, new ArrayList<>());
                        connectToChannelListener = null;
                    }

                    removeFacebookCallback();
                    return;
                }

                JSONObject object = response.getJSONObject();
                // Matching is by this token's application ID, so only the ID scoped to the running
                // app is chosen.
                String applicationID = accessToken.getApplicationId();

                try {
                    // channelID 를 가져옴
                    if (object.has("data")) {
                        JSONArray array = object.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject element = array.getJSONObject(i);
                            JSONObject appObject = element.getJSONObject("app");
                            String appID = appObject.getString("id");

                            if (applicationID.equals(appID)) {
                                String channelID = element.getString("id");
                                String channelToken = accessToken.getToken();

                                Context context = ActivityManager.getInstance().getApplicationContext();
                                // channelID 저장
                                ChannelDataManager.setConnectedChannelID(context, getName(), channelID);
                                ChannelDataManager.setChannelToken(context, getName(), channelToken);

                                Log.d(TAG, "Facebook\nchannelID : " + channelID);

                                if (connectToChannelListener != null) {
                                    // ChannelManager now owns the reporting, so the field is
                                    // cleared to keep a late outcome from reusing it.
                                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), channelID, connectToChannelListener);
                                    connectToChannelListener = null;
                                }

                                removeFacebookCallback();
                                return;
                            }
                        }

                        // No entry matched this app, so the token's plain user ID is used instead,
                        // the same value the refresh paths store.
                        Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
                        Log.e(TAG, "//                                  ERROR                                   //");
                        Log.e(TAG, "// Your application is not set 'Business API'.                              //");
                        Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
                        Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");

                        String channelID = accessToken.getUserId();
                        String channelToken = accessToken.getToken();

                        Context context = ActivityManager.getInstance().getApplicationContext();
                        ChannelDataManager.setConnectedChannelID(context, getName(), channelID);
                        ChannelDataManager.setChannelToken(context, getName(), channelToken);

                        if (connectToChannelListener != null) {
                            ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), channelID, connectToChannelListener);
                            connectToChannelListener = null;
                        }

                        removeFacebookCallback();
                        return;

                    } else {
                        // A body without a data key is a failure; control then drops to the shared
                        // unregister below.
                        if (connectToChannelListener != null) {
                            String message = "Facebook error \"data\" is empty";
                            Result result = new Result(65538, message);
                            connectToChannelListener.onConnect(result, new ArrayList<>());
                            connectToChannelListener = null;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (connectToChannelListener != null) {
                        Result result = new Result(196613, "Fail to JSONException");
                        connectToChannelListener.onConnect(result, new ArrayList<>());
                        connectToChannelListener = null;
                    }
                }

                // Shared unregister for the no-data and exception paths; the match and fallback
                // paths unregister and return earlier.
                removeFacebookCallback();
            }
        };

        // A single request wrapped in a batch so the configured timeout applies; the callback runs
        // when the batch completes.
        GraphRequest request = new GraphRequest(accessToken, "/me/ids_for_business", null, HttpMethod.GET, callback);

        batch.add(request);
        batch.executeAsync();
    }

    /**
     * Holds the instance so it is constructed only on first use of getInstance.
     */
    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }
}
