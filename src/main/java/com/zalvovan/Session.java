/*
 * Provides the public session API that a host Android activity drives. createSession must run
 * first: it registers the activity with ActivityManager, reads and checks the configuration and
 * channel settings, and initializes SessionImpl, after which getInstance returns one shared
 * Session. Each asynchronous call, such as signIn, connectToChannel or the OTP methods, first
 * looks for a registered activity. With none, it fails at once through the listener; otherwise it
 * forwards to ChannelManager or SessionImpl with a wrapping listener that logs, reports failures
 * through reportResult, and posts the caller's callback to the UI thread. Synchronous getters and
 * the lifecycle hooks are logged pass-throughs to the same managers.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Session {
    /**
     * These four statics are public and non-final, so a single assignment changes the value for
     * the whole process, and callers may set them before or after createSession runs.
     */
    public static boolean USE_CHANNEL_CONNECTION_MODIFIED = false;
    public static int OTP_LENGTH = 8;
    public static int OTP_LIFE_CYCLE = 180;
    public static int OTP_HISTORY_PERIOD = 30;;

    private static final String TAG = Session.class.getName();
    /**
     * Set to true only at the very end of a fully successful createSession. A call that fails on a
     * null activity or a configuration check leaves it false, so createSession can be called
     * again. Volatile makes a write on one thread visible to a later read on another.
     */
    private static volatile boolean isCreateSession = false;

    /**
     * On the no-activity path connectToChannel passes an empty list here, not null, so
     * implementations can iterate it without a null check.
     */
    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }
    /**
     * On the no-activity path the restriction argument is a fresh RestrictOTPInput with a fail
     * count of zero and an empty retry time.
     */
    public interface CopyPlayerIDWithOTPListener {
        void onCopy(Result result, RestrictOTPInput restrictOTPInput);
    }
    /**
     * Receives null as the channel when setChannelSignInListener runs with no registered activity;
     * in that case it is called exactly once, synchronously.
     */
    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channel);
    }
    /**
     * Called with only a result; on the no-activity path that result carries detail code -104003.
     */
    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }
    /**
     * On the no-activity path issueOTP passes an empty OTP string and an empty history list, never
     * null.
     */
    public interface IssueOTPListener {
        void onIssue(Result result, String OTP, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList);
    }
    /**
     * On the no-activity path requestOTPInfo passes a default OTPInfo and a default
     * RestrictOTPInput, whose strings are empty and whose list is empty.
     */
    public interface RequestOTPInfoListener {
        void onReceived(Result result, OTPInfo OTPInfo, RestrictOTPInput restrictOTPInput);
    }
    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }
    public interface SignInListener {
        void onSignIn(Result result);
    }

    /**
     * Each constant carries an explicit value that is not its ordinal once past the first.
     * CreateChannelConnection has ordinal 2 but getValue returns 3, and LoadChannelConnection has
     * ordinal 1 but value 2. Code that exchanges these numbers must use getValue rather than
     * ordinal().
     */
    public enum ChannelConnectOptionType {
        Cancel(0, "Cancel"),
        LoadChannelConnection(2, "LoadChannelConnection"),
        CreateChannelConnection(3, "CreateChannelConnection");

        private String optionName;
        private int value;

        ChannelConnectOptionType(int value, String optionName) {
            this.value = value;
            this.optionName = optionName;
        }

        public String getName() {
            return this.optionName;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Immutable once built: every field is private and only getters exist.
     * selectChannelConnectOption reads channelName straight from the field to choose which channel
     * handles the selection.
     */
    public static class ChannelConnectOption {
        private ChannelConnectOptionType type;
        private String playerID;
        private String channelName;
        private String channelID;
        private String region;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
            this.region = region;
        }

        public String getChannelID() {
            return channelID;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getRegion() {
            return region;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        @Override
        public String toString() {
            // Prints the type through getName, the label passed to the enum constructor, rather
            // than through the enum's own toString.
            return "ChannelConnectOption{" +
                    "Type=" + type.getName() +
                    ", PlayerID=" + playerID +
                    ", Channel=" + channelName +
                    ", ChannelID=" + channelID +
                    ", Region=" + region +
                    '}';
        }
    }

    /**
     * Mutable holder delivered through RequestOTPInfoListener. A freshly built default instance
     * returns empty strings and an empty list from its getters rather than null.
     */
    public static class OTPInfo {
        private String OTP;
        private String playerID;
        private String region;
        private List<OTPAuthenticationHistory> OTPAuthenticationHistoryList;

        public OTPInfo()
        {
            OTP = new String();
            playerID = new String();
            region = new String();
            OTPAuthenticationHistoryList = new ArrayList<>();
        }

        /**
         * Keeps the given list reference as is, so later changes the caller makes to that list
         * show through getOTPAuthenticationHistoryList.
         */
        public OTPInfo(String OTP, String playerID, String region, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList)
        {
            this.OTP = OTP;
            this.playerID = playerID;
            this.region = region;
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public String getOTP()
        {
            return OTP;
        }
        public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList()
        {
            return OTPAuthenticationHistoryList;
        }
        public String getPlayerID()
        {
            return playerID;
        }
        public String getRegion()
        {
            return region;
        }
        public void setOTP(String OTP)
        {
            this.OTP = OTP;
        }
        /**
         * Replaces the stored reference itself; the previous list is neither cleared nor copied
         * into the new one.
         */
        public void setOTPAuthenticationHistoryList(List<OTPAuthenticationHistory> OTPAuthenticationHistoryList)
        {
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }
        public void setPlayerID(String playerID)
        {
            this.playerID = playerID;
        }
        public void setRegion(String region)
        {
            this.region = region;
        }
        @Override
        public String toString() {
            // The history list is printed through its own toString, which for an ArrayList lists
            // each entry's toString in brackets.
            return "OTPInfo{" +
                    "OTP=" + OTP +
                    ", PlayerID="+ playerID +
                    ", Region=" + region +
                    ", OTPAuthenticationHistoryList=" + OTPAuthenticationHistoryList +
                    '}';
        }
    }

    /**
     * Plain record of one history entry. creationDate is kept as the string it was given and is
     * not parsed or checked here.
     */
    public static class OTPAuthenticationHistory {
        private String gameCode;
        private String playerID;
        private String creationDate;

        public OTPAuthenticationHistory(String gameCode, String playerID, String creationDate) {
            this.gameCode = gameCode;
            this.playerID = playerID;
            this.creationDate = creationDate;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getGameCode() {
            return gameCode;
        }

        public String getPlayerID() {
            return playerID;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }
        @Override
        public String toString() {
            return "OTPAuthenticationHistory{" +
                    "GameCode=" + gameCode +
                    ", PlayerID="+ playerID +
                    ", CreationDate=" + creationDate +
                    '}';
        }
    }

    /**
     * Fields are package-private, so code in com.zalvovan can set them without going through the
     * setters.
     */
    public static class RestrictOTPInput {
        int failCount;
        String retryDateTime;
        /**
         * Default state, also used on the no-activity paths: zero failures and an empty retry
         * time.
         */
        public RestrictOTPInput() {
          this.failCount = 0;
          this.retryDateTime = new String();
        }
        /**
         * Takes the values as given; no range check is made, so a negative failCount or a null
         * retryDateTime is stored unchanged.
         */
        public RestrictOTPInput(int failCount, String retryDateTime) {
            this.failCount = failCount;
            this.retryDateTime = retryDateTime;
        }
        public int getFailCount() {
            return this.failCount;
        }
        public String getRetryDateTime() {
            return this.retryDateTime;
        }
        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }
        public void setRetryDateTime(String retryDateTime) {
            this.retryDateTime = retryDateTime;
        }
        @Override
        public String toString() {
            return "RestrictOTPInput{" +
                    "FailCount=" + this.failCount +
                    ", RetryDateTime=" + this.retryDateTime +
                    '}';
        }
    }

    /**
     * The JVM creates instance when SessionHolder is first initialized, which happens on the first
     * getInstance that gets past its activity check. Class initialization guarantees this happens
     * once, even under concurrent calls.
     */
    private static class SessionHolder {
        static final Session instance = new Session();
    }

    /**
     * Private, so SessionHolder.instance is the only Session ever constructed.
     */
    private Session() {
    }

    /** Session 오브젝트 생성 */
    public static boolean createSession(Activity activity) {
        // Steps run in a fixed order: register the activity and load plugins, set the default
        // theme, read and check the configuration, check the channel settings, then initialize
        // SessionImpl. The activity is registered before the checks, and each check failure clears
        // it again with setActivity(null), so a failed call leaves getInstance returning null.
        String param = "Parameters" + "\n" +
                "activity : " + activity;
        Log.APICalled("boolean Session.createSession()", param);
        android.util.Log.d(TAG, param);

        boolean returnResult = false;
        String returnParam = "";
        // A repeat call after success returns true at once, without registering the new activity
        // argument. Switching activities afterwards therefore needs setActivity, not another
        // createSession.
        if (isCreateSession) {
            returnResult = true;
            returnParam = "return " + returnResult;
            android.util.Log.w(TAG, "Already created");
            android.util.Log.d(TAG, returnParam);
            Log.APIReturn("boolean Session.createSession()", returnParam);
            return returnResult;
        }

        // Activity null check
        if (null == activity) {
            // Returns before anything is registered or configured, so a null activity changes no
            // state at all.
            android.util.Log.e(TAG, "Activity is null. init fail");
            returnResult = false;
            returnParam = "Activity is null. return " + returnResult;
            Log.APIReturn("boolean Session.createSession()", returnParam);
            return returnResult;
        }

        // Activity 등록
        ActivityManager.getInstance().setActivity(activity);
        // 플러그인 감지
        com.zalvovan.core.ClassLoader.getInstance().loadPlugin(activity);

        // Assigned before the XML configuration is read. It runs on every call that passes the
        // null check, including calls that later fail a configuration check.
        Configuration.UIVIEW_DEFAULT_THEME = android.R.style.Theme_Material_NoActionBar_Fullscreen;

        // 설정 확인 및 설정 값 불러오기
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // checkConfiguration below is called on this same instance after these four calls, so it
        // judges the state they leave behind. Moving it earlier would check settings that are not
        // yet loaded.
        configurationImpl.initWithXml();
        configurationImpl.setDefaultLanguage();
        configurationImpl.checkDynamicConfiguration();
        configurationImpl.print();

        ChannelManager channelManager = ChannelManager.getInstance();
        // channel 보여주기
        channelManager.print();

        // Failing either this check or the channel check clears the registered activity and
        // returns false without setting isCreateSession. The app then sees the same state as if
        // createSession had never run and can retry.
        if (configurationImpl.checkConfiguration() != true)
        {
            android.util.Log.e(TAG, "Configuration setting is fail");
            ActivityManager.getInstance().setActivity(null);
            returnResult = false;
            returnParam = "Configuration setting is fail. return " + returnResult;
            Log.APIReturn("boolean Session.createSession()", returnParam);
            return returnResult;
        }

        // 채널 설정 확인
        if (channelManager.checkConfiguration() != true)
        {
            android.util.Log.e(TAG, "Channel Configuration setting is fail");
            ActivityManager.getInstance().setActivity(null);
            returnResult = false;
            returnParam = "Channel Configuration setting is fail. return " + returnResult;
            Log.APIReturn("boolean Session.createSession()", returnParam);
            return returnResult;
        }

        // 세션 기능 초기화
        SessionImpl.getInstance().initialize();

        // SessionImpl is initialized only after both checks pass. isCreateSession is set after the
        // return is logged, just before returning.
        returnResult = true;
        returnParam = "return " + returnResult;
        Log.d(TAG, returnParam);

        Log.APIReturn("boolean Session.createSession()", returnParam);
        isCreateSession = true;
        return returnResult;
    }

    /** Get a Session object as method chaining pattern
     *
     * @return Session object
     */
    public static Session getInstance() {
        // Returns null rather than the singleton while no activity is registered: before
        // createSession succeeds, after a failed createSession, or after setActivity(null).
        // Callers chaining getInstance().method() must handle that null.
        if (ActivityManager.getInstance().getActivity() == null) {
            Log.e(TAG, "Activity is null. call API. boolean createSession(Activity activity)");
            return null;
        }

        return SessionHolder.instance;
    }

    /**
     * Sends failed results to an optional crash reporter found by reflection, so this class runs
     * whether or not that class is on the classpath. It does nothing for an empty or null method
     * name, a null result, a successful result, or a failure whose detail code is -102101 or
     * -102102. For example, connectToChannel's no-activity result has detail code -102003, which
     * is not excluded, so it is reported.
     */
    private static void reportResult(String methodName, Result result) {
        if (TextUtils.isEmpty(methodName))
            return;

        if (result == null)
            return;

        if (result.isSuccess() == false && result.getDetailCode() != -102102 && result.getDetailCode() != -102101) {
            try {
                final String classPath = "net.zalvovan.crash.CrashReporter";

                // Class.forName and getDeclaredMethod throw when the class or a
                // reportPlatformLog(String, String, int, String) method is absent. The empty catch
                // below turns that case, and any exception the reporter throws, which invoke
                // wraps, into a silent no-op.
                Class<?> clazz = Class.forName(classPath);

                Method method = clazz.getDeclaredMethod("reportPlatformLog", new Class[]{String.class, String.class, int.class, String.class});

                // A null receiver works only for a static method. The arguments go in the order
                // method name, domain, detail code, message, matching the parameter types looked
                // up above.
                method.invoke(null, methodName, result.getDomain(), result.getDetailCode(), result.getMessage());

            } catch (Exception ex) {}
        }
    }

    /** Connect to net.zalvovan channel
     *
     * @param channel external channel name
     * @param listener A connect to channel listener
     */
    public void connectToChannel(final String channel, final ConnectToChannelListener listener) {
        // Shows the pattern the asynchronous methods here share. With no activity, the listener is
        // called synchronously on the caller's thread with a failure result. Otherwise the work
        // goes to ChannelManager, and the listener is called later on the UI thread.
        String param = "Parameters" + "\n" +
                "channel : " + channel + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.connectToChannel()", param);
        Log.d(TAG, param);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Domain 196610 with a detail code specific to this method. Every asynchronous method
            // in this class reports the same no-activity failure under its own detail code, here
            // -102003.
            final Result result = new Result(196610, -102003, "Activity is null");
            final List<ChannelConnectOption> channelConnectOptionList = new ArrayList<>();

            String callbackParam = result + "\n" +
                    "channel : " + channel;
            Log.d(TAG, "connectToChannel_callback " + callbackParam);
            Log.APICallback("void Session.connectToChannel()", callbackParam);

            reportResult("connectToChannel", result);

            if (listener != null)
                listener.onConnect(result, channelConnectOptionList);

            return;
        }

        // Wrapper that logs and reports before handing off. It captures the activity found above,
        // so the callback is posted to that activity even if setActivity replaces the registered
        // one before ChannelManager answers.
        ConnectToChannelListener listener_ = new ConnectToChannelListener() {
            @Override
            public void onConnect(final Result result, final List<ChannelConnectOption> channelConnectOptionList) {
                String param = channel + "\n" +
                        result + "\n" +
                        "channelConnectOptionList : " + channelConnectOptionList;
                Log.d(TAG, "connectToChannel_callback " + param);
                Log.APICallback("void Session.connectToChannel()", param);

                reportResult("connectToChannel", result);

                if (listener != null) {
                    // Posting through runOnUiThread means the caller's listener always runs on the
                    // main thread, whatever thread ChannelManager calls back on. When that thread
                    // already is the UI thread, the runnable runs immediately instead of being
                    // queued.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnect(result, channelConnectOptionList);
                        }
                    });
                }
            }
        };

        ChannelManager.getInstance().connectToChannel(channel, listener_);
    }

    /** Copy player id with a one time password
     *
     * @param OTP One Time Password
     * @param listener A copy player id with OTP listener
     */
    public void copyPlayerIDWithOTP(final String OTP, final CopyPlayerIDWithOTPListener listener) {
        String param = "Parameters" + "\n" +
                "OTP : " + OTP + ", " +
                "listener : " + listener;
        Log.APICalled("void Session.copyPlayerIDWithOTP()", param);
        Log.d(TAG, param);

        // SessionImpl is looked up before the activity check but is used only when an activity
        // exists.
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Detail code -108003 marks the no-activity failure here. The listener also receives a
            // default RestrictOTPInput rather than null.
            final Result result = new Result(196610, -108003, "Activity is null");
            final RestrictOTPInput restrictOTPInput = new RestrictOTPInput();

            String callbackParam = result.toString();
            Log.d(TAG, "copyPlayerIDWithOTP_callback " + callbackParam);
            Log.APICallback("void Session.copyPlayerIDWithOTP()", callbackParam);

            reportResult("copyPlayerIDWithOTP", result);

            if (null != listener)
                listener.onCopy(result, restrictOTPInput);

            return;
        }

        sessionImpl.copyPlayerIDWithOTP(OTP, new CopyPlayerIDWithOTPListener() {
            @Override
            public void onCopy(final Result result, final RestrictOTPInput restrictOTPInput) {
                String param = result + " " +
                        "RestrictOTPInput : " +restrictOTPInput;
                // The debug line carries only the result, while the API-callback log also includes
                // the restriction data built into param.
                Log.d(TAG, "copyPlayerIDWithOTP_callback " + result);
                Log.APICallback("void Session.copyPlayerIDWithOTP()", param);

                reportResult("copyPlayerIDWithOTP", result);

                if (listener != null) {
                    // As in connectToChannel, the caller's callback is posted to the activity
                    // captured when this method was called.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCopy(result, restrictOTPInput);
                        }
                    });
                }
            }
        });
    }

    /** Disconnect from net.zalvovan channel
     *
     * @param channel external channel name
     * @param listener A disconnect from channel listener
     */
    public void disconnectFromChannel(final String channel, final DisconnectFromChannelListener listener) {
        String param = "Parameters" + "\n" +
                "channel : " + channel + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.disconnectFromChannel()", param);
        Log.d(TAG, param);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Detail code -104003 marks the no-activity failure. The channel name appears only in
            // the debug line, not in the API-callback log.
            final Result result = new Result(196610, -104003, "Activity is null");

            String callbackParam = result.toString();
            Log.d(TAG, "disconnectFromChannel_callback " + channel + ", " + callbackParam);
            Log.APICallback("void Session.disconnectFromChannel()", callbackParam);

            reportResult("disconnectFromChannel", result);

            if (listener != null)
                listener.onDisconnect(result);

            return;
        }

        // Passed to ChannelManager; its callback puts the channel name in both logs so a
        // disconnect result can be matched to its request.
        final DisconnectFromChannelListener listener_ = new DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(final Result result) {
                String param = channel + ", " + result;
                Log.d(TAG, "disconnectFromChannel_callback " + param);
                Log.APICallback("void Session.disconnectFromChannel()", param);

                reportResult("disconnectFromChannel", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDisconnect(result);
                        }
                    });
                }
            }
        };

        ChannelManager.getInstance().disconnectFromChannel(channel, listener_);
    }

    /** Get zalvovan channel id
     *
     * @param channel external channel name
     * @return the channel id
     */
    public String getChannelID(final String channel) {
        // Unlike the asynchronous methods, this has no activity check; the result comes straight
        // from ChannelManager for the given name, including a null one.
        String param = "Parameters" + "\n" +
                "channel : " + channel;
        Log.APICalled("String Session.getChannelID()", param);
        Log.d(TAG, param);

        String returnValue = ChannelManager.getInstance().getChannelID(channel);

        String returnParam = "channelID : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getChannelID()", returnParam);
        return returnValue;
    }

    /** Get cipher data
     *
     * @param cipherType cipher type
     * @return the cipher
     */
    public Cipher getCipherData(CipherType cipherType) {

        String param = "Parameters" + "\n" +
                "cipherType : " + cipherType;
        Log.APICalled("Cipher Session.getCipherData()", param);
        Log.d(TAG, param);

        // Pass-through to SessionImpl. The returned Cipher is also written to both logs through
        // its toString.
        Cipher returnValue = SessionImpl.getInstance().getCipherData(cipherType);

        String returnParam = "cipher : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("Cipher Session.getCipherData()", returnParam);
        return returnValue;
    }

    /** Get connected channels information from net.zalvovan OAuth server
     *
     * @return  the information of channel connection
     */
    public String getConnectedChannelsByAuthServer() {
        // The parameter string is null because the method takes no arguments; the same holds for
        // the other argument-free getters below.
        Log.APICalled("String Session.getConnectedChannelsByAuthServer()", null);

        // The value comes directly from SessionImpl on each call; this class neither caches nor
        // checks it.
        String returnValue = SessionImpl.getInstance().getConnectedChannelsByAuthServer();

        String returnParam = "connectedChannelsByAuthServer : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getConnectedChannelsByAuthServer()", returnParam);
        return returnValue;
    }

    /** Get country code
     *
     * @return the country code
     */
    public String getCountryCode() {
        Log.APICalled("String Session.getCountryCode()", null);

        // Reads SessionImpl.getCountryCode, a separate call from the getJoinedCountryCode used
        // further down.
        String returnValue = SessionImpl.getInstance().getCountryCode();

        String returnParam = "countryCode : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getCountryCode()", returnParam);
        return returnValue;
    }

    /** Game token
     * @return the game token
     */
    public String getGameToken() {
        Log.APICalled("String Session.getGameToken()", null);

        // Fetched fresh from SessionImpl on each call and written to both logs.
        String returnValue = SessionImpl.getInstance().getGameToken();

        String returnParam = "gameToken : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getGameToken()", returnParam);
        return returnValue;
    }

    /** Get IP address
     * @return the ip address
     */
    public String getIPAddress() {
        Log.APICalled("String Session.getIPAddress()", null);

        // Reads SessionImpl.getClientIP; the public method name differs from the call it forwards
        // to.
        String returnValue = SessionImpl.getInstance().getClientIP();

        String returnParam = "IP address : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getIPAddress()", returnParam);
        return returnValue;
    }

    /** Get joined country code
     *
     * @return the joined country code
     */
    public String getJoinedCountryCode() {
        Log.APICalled("String Session.getJoinedCountryCode()", null);

        String returnValue = SessionImpl.getInstance().getJoinedCountryCode();

        String returnParam = "JoinedCountryCode : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getJoinedCountryCode()", returnParam);
        return returnValue;
    }

    /** Get player id
     *
     * @return the player id
     */
    public String getPlayerID() {
        // The API log labels here spell session in lowercase, unlike the other methods, so
        // searches of that log by method name must match this spelling.
        Log.APICalled("String session.getPlayerID()", null);

        String returnValue = SessionImpl.getInstance().getPlayerID();

        String returnParam = "playerID : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String session.getPlayerID()", returnParam);
        return returnValue;
    }

    /** Get region
     *
     * @return the region
     */
    public String getRegion() {
        Log.APICalled("String Session.getRegion()", null);

        String returnValue = SessionImpl.getInstance().getRegion();

        String returnParam = "region : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getRegion()", returnParam);
        return returnValue;
    }

    /** Get world
     *
     * @return the world
     */
    public String getWorld() {
        Log.APICalled("String Session.getWorld()", null);

        // Forwards to SessionImpl, the same object that setWorld, removeWorld and resetSession act
        // on.
        String returnValue = SessionImpl.getInstance().getWorld();

        String returnParam = "world : " + returnValue;
        Log.d(TAG, returnParam);
        Log.APIReturn("String Session.getWorld()", returnParam);
        return returnValue;
    }

    /** Issue one time password
     *
     * @param listener An issue one time password listener
     */
    public void issueOTP(final IssueOTPListener listener) {
        String param = "Parameters" + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.issueOTP()", param);
        Log.d(TAG, param);

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Detail code -106003. The listener gets an empty OTP string and an empty history
            // list, so it can read both without null checks.
            final Result result = new Result(196610, -106003, "Activity is null");
            final List<OTPAuthenticationHistory> OTPAuthenticationHistoryList = new ArrayList<>();

            String callbackParam = result.toString();
            Log.d(TAG, "issueOTP_callback " + callbackParam);
            Log.APICallback("void Session.issueOTP()", callbackParam);

            reportResult("issueOTP", result);

            if (null != listener)
                listener.onIssue(result, new String(), OTPAuthenticationHistoryList);

            return;
        }

        // The OTP and the history list from SessionImpl are logged in full and then posted to the
        // UI thread unchanged.
        sessionImpl.issueOTP(new IssueOTPListener() {
            @Override
            public void onIssue(final Result result, final String OTP, final List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
                String param = result + " " +
                        "OTP : " + OTP + ", " +
                        "OTPAuthenticationHistoryList : " + OTPAuthenticationHistoryList;
                Log.d(TAG, "issueOTP_callback " + param);
                Log.APICallback("void Session.issueOTP()", param);

                reportResult("issueOTP", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onIssue(result, OTP, OTPAuthenticationHistoryList);
                        }
                    });
                }
            }
        });
    }

    /**
     * The system calls this method when an activity, which was launched with a particular code using startActivityForResult(android.content.Intent, int), finishes.
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lifecycle forwarders like this one have no activity check. The host calls them from its
        // own callbacks, and every argument goes to ActivityManager as received.
        String param = "Parameters" + "\n" +
                "requestCode : " + requestCode + "\n" +
                "resultCode : " + resultCode + "\n" +
                "data : " + data;
        Log.APICalled("void Session.onActivityResult()", param);
        Log.d(TAG, param);

        ActivityManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the device configuration changes while the component is running
     * @param newConfig The new device configuration. This value cannot be null.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        String param = "Parameters" + "\n" +
                "newConfig : " + newConfig;
        Log.APICalled("void Session.onConfigurationChanged()", param);

        // Unlike most forwarders, this one writes only the API-call log, with no debug line.
        ActivityManager.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    public void onDestroy() {
        Log.APICalled("void Session.onDestroy()", null);

        // Only forwards to ActivityManager; isCreateSession and SessionImpl are left as they are.
        ActivityManager.getInstance().onDestroy();
    }

    /**
     * This is called for activities that set launchMode to "singleTop" in their package, or if a client used the FLAG_ACTIVITY_SINGLE_TOP flag when calling startActivity(Intent).
     * @param intent The new intent that was started for the activity.
     */
    public void onNewIntent(Intent intent) {
        String param = "Parameters" + "\n" +
                "newConfig : " + intent;
        Log.APICalled("void Session.onNewIntent()", param);

        // The intent is passed on unchanged; logging it is the only extra work done here.
        ActivityManager.getInstance().onNewIntent(intent);
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been killed.
     */
    public void onPause() {
        Log.APICalled("void Session.onPause()", null);

        ActivityManager.getInstance().onPause();
    }

    /**
     * Callback for the result from requesting permissions.
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Joins entries with no separator. Permissions {A, B} and grantResults {0, -1} log as
        // "permissions : AB, grantResults : 0-1". A null array leaves its label empty.
        StringBuilder param = new StringBuilder();
        param.append("Parameters").append("\n");
        param.append("requestCode : ").append(requestCode);

        param.append(", permissions : ");
        if (permissions != null) {
            for (String permission : permissions) {
                param.append(permission);
            }
        }

        param.append(", grantResults : ");
        if (grantResults != null) {
            for (int grantResult : grantResults) {
                param.append(grantResult);
            }
        }
        Log.APICalled("void Session.onRequestPermissionsResult()", param.toString());
        Log.d(TAG, param.toString());

        // The arrays go to ActivityManager as received, not the log text, so null arrays reach it
        // as null.
        ActivityManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause(), for your activity to start interacting with the user.
     */
    public void onResume() {
        Log.APICalled("void Session.onResume()", null);

        // Forwards with no activity check; calling it before createSession still reaches
        // ActivityManager.
        ActivityManager.getInstance().onResume();
    }

    /**
     * Called when you are no longer visible to the user. You will next receive either onStart(), onDestroy(), or nothing
     */
    public void onStop() {
        Log.APICalled("void Session.onStop()", null);

        ActivityManager.getInstance().onStop();
    }

    /** Remove world
     */
    public void removeWorld() {
        Log.APICalled("void Session.removeWorld()", null);

        // Goes straight to SessionImpl with no activity check and no listener.
        SessionImpl.getInstance().removeWorld();
    }

    /** Request one time password information
     *
     * @param OTP One Time Password
     * @param listener A request OTP information listener
     */
    public void requestOTPInfo(final String OTP, final RequestOTPInfoListener listener) {
        String param = "Parameters" + "\n" +
                "OTP : " + OTP + ", " +
                "listener : " + listener;
        Log.APICalled("void Session.requestOTPInfo()", param);
        Log.d(TAG, param);

        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Detail code -107003. The listener receives a default OTPInfo and RestrictOTPInput,
            // so every string and the history list it reads are empty rather than null.
            final Result result = new Result(196610, -107003, "Activity is null");
            final OTPInfo OTPInfo = new OTPInfo();
            final RestrictOTPInput restrictOTPInput = new RestrictOTPInput();

            String callbackParam = result.toString();
            Log.d(TAG, "requestOTP_callback " + callbackParam);
            Log.APICallback("void Session.requestOTPInfo()", callbackParam);

            reportResult("requestOTPInfo", result);

            if (listener != null)
                listener.onReceived(result, OTPInfo, restrictOTPInput);

            return;
        }

        // The OTP is passed to SessionImpl as given, with no length or null check here.
        sessionImpl.requestOTPInfo(OTP, new RequestOTPInfoListener() {
            @Override
            public void onReceived(final Result result, final OTPInfo OTPInfo, final RestrictOTPInput restrictOTPInput) {
                String param = result + " " +
                        "OTPInfo : " + OTPInfo + " " +
                        "RestrictOTPInput : " + restrictOTPInput;
                Log.d(TAG, "requestOTPInfo_callback " + param);
                Log.APICallback("void Session.requestOTPInfo()", param);

                reportResult("requestOTPInfo", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, OTPInfo, restrictOTPInput);
                        }
                    });
                }
            }
        });
    }

    /** Reset session
     */
    public void resetSession() {
        Log.APICalled("void Session.resetSession()", null);

        // Leaves isCreateSession and the registered activity untouched; only
        // SessionImpl.resetSession runs, so no new createSession is needed afterwards.
        SessionImpl.getInstance().resetSession();
    }

    /** Select channel connect
     *
     * @param channelConnectOption the channel connection option
     * @param listener A select channel connect option listener
     */
    public void selectChannelConnectOption(final ChannelConnectOption channelConnectOption, final SelectChannelConnectOptionListener listener) {
        String param = "Parameters" + "\n" +
                "option : " + channelConnectOption + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.selectChannelConnectOption()", param);
        Log.d(TAG, param);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Detail code -103003 marks the no-activity failure for this method.
            final Result result = new Result(196610, -103003, "Activity is null");

            String callbackParam = result.toString();
            Log.d(TAG, "selectChannelConnectOption_callback " + callbackParam);
            Log.APICallback("void Session.selectChannelConnectOption()", callbackParam);

            reportResult("selectChannelConnectOption", result);

            if (listener != null)
                listener.onSelect(result);

            return;
        }

        SelectChannelConnectOptionListener listener_ = new SelectChannelConnectOptionListener() {
            @Override
            public void onSelect(final Result result) {
                String callbackParam = result.toString();
                Log.d(TAG, "selectChannelConnectOption_callback " + callbackParam);
                Log.APICallback("void Session.selectChannelConnectOption()", callbackParam);

                reportResult("selectChannelConnectOption", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSelect(result);
                        }
                    });
                }
            }
        };

        // Reads the private field directly, which the outer class may do for its nested class. A
        // null option gives a null channel name, and both are passed to ChannelManager as they
        // are.
        String channelName = null;
        if (channelConnectOption != null)
            channelName = channelConnectOption.channelName;

        ChannelManager.getInstance().selectChannelConnectOption(channelName, channelConnectOption, listener_);
    }

    /** Set activity
     *
     * @param activity The activity
     */
    public void setActivity(Activity activity) {
        String param = "Parameters" + "\n" +
                "activity : " + activity;
        Log.APICalled("void Session.setActivity()", param);
        Log.d(TAG, param);

        // Replaces the activity that later calls check and post their callbacks to. It also
        // registers an activity without createSession, without setting isCreateSession or running
        // the configuration steps. Passing null makes getInstance return null again.
        ActivityManager.getInstance().setActivity(activity);
    }

    /** Set external channel sign in listener
     *
     * @param listener A channel sign in listener
     */
    public void setChannelSignInListener(final ChannelSignInListener listener) {
        String param = "Parameters" + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.setChannelSignInListener()", param);
        Log.d(TAG, param);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // With no activity, nothing is registered with ChannelManager. The listener is called
            // at once with detail code -116003 and a null channel.
            final Result result = new Result(196610, -116003, "Activity is null");

            String callbackParam = result + "\n" +
                    "channel : null";
            Log.d(TAG, "setChannelSignInListener_callback " + callbackParam);
            Log.APICallback("void Session.setChannelSignInListener()", callbackParam);

            reportResult("setChannelSignInListener", result);

            if (listener != null)
                listener.onChannelSignIn(result, null);

            return;
        }

        // ChannelManager holds this wrapper, not the caller's listener. Each result it receives is
        // logged, reported and posted to the activity captured when this method ran.
        ChannelSignInListener listener_ = new ChannelSignInListener() {
            @Override
            public void onChannelSignIn(final Result result, final String channel) {
                String callbackParam = result + "\n" +
                        "channel : " + channel;
                Log.d(TAG, "setChannelSignInListener_callback " + callbackParam);
                Log.APICallback("void Session.setChannelSignInListener()", callbackParam);

                reportResult("setChannelSignInListener", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelSignIn(result, channel);
                        }
                    });
                }
            }
        };

        ChannelManager.getInstance().setChannelSignInListener(listener_);
    }

    /** Set world
     *
     * @param world the game world
     */
    public void setWorld(String world) {
        String param = "Parameters" + "\n" +
                "worldID : " + world;
        Log.APICalled("void Session.setWorld()", param);
        Log.d(TAG, param);

        // Stored through SessionImpl.setWorld with no check here on null or empty values.
        SessionImpl.getInstance().setWorld(world);
    }

    /** Sign-in
     *
     * @param listener A sign in listener
     */
    public void signIn(SignInListener listener) {
        String param = "Parameters" + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.signIn()", param);
        Log.d(TAG, param);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Detail code -101003 marks the no-activity failure for sign-in.
            final Result result = new Result(196610, -101003, "Activity is null");

            String callbackParam = result.toString();
            Log.d(TAG, "signIn_callback " + callbackParam);
            Log.APICallback("void Session.signIn()", callbackParam);

            reportResult("signIn", result);

            if (null != listener)
                listener.onSignIn(result);

            return;
        }

        // Built like the other wrappers: it logs, reports failures through reportResult, then
        // posts the caller's listener to the captured activity's UI thread.
        final SignInListener OAuthListener = new SignInListener() {
            @Override
            public void onSignIn(final Result result) {
                String callbackParam = result.toString();
                Log.d(TAG, "signIn_callback " + callbackParam);
                Log.APICallback("void Session.signIn()", callbackParam);

                reportResult("signIn", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSignIn(result);
                        }
                    });
                }
            }
        };

        // The second argument is always false from this entry point; how SessionImpl.signIn uses
        // it is decided there.
        SessionImpl.getInstance().signIn(OAuthListener, false);
    }
}
