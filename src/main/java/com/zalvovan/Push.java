/*
 * Public static entry point for push features: sending remote pushes to player IDs, reading and
 * updating the user's and each world's allow settings on the server, and scheduling, toggling,
 * listing and cancelling local notifications. Every public method logs its call, then asks
 * ActivityManager for the current Activity and fails at once when none is registered. Each
 * listener-based method wraps the caller's listener in an internal one that logs the outcome,
 * passes failures to reportResult and re-posts the callback onto the Activity's UI thread, then
 * hands the work to the PushImpl singleton. Methods that change server state or send pushes also
 * need a non-empty game token from SessionImpl. Notification IDs are checked against the shared
 * NOTICE_PUSH threshold.
 */
package com.zalvovan;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All public members are static, and the methods share only TAG and NOTICE_PUSH, so the order of
 * calls between them doesn't matter beyond the Activity having been registered first.
 */
public class Push {
    /**
     * 공지 push용 번호. notificationID는 이 값보다 커야 한다.
     */
    private static int NOTICE_PUSH = 0;

    /**
     * Setting value exchanged with PushImpl for each push category. When no Activity is
     * registered, getAllowPushNotification reports OFF for all three categories without contacting
     * PushImpl.
     */
    public enum AllowPushNotification {
        NONE,
        ON,
        OFF,
        AllowPushNotification;

        AllowPushNotification() {
        }
    }

    /**
     * Mutable pair of a local notification ID and its enabled flag. Lists of these are what
     * GetUsePushNotificationListListener delivers to callers.
     */
    public static class UsePush {
        private boolean isUse; /**< 로컬 푸시 사용 여부 */
        private int notificationID; /**< 푸시 번호 */

        public UsePush() {
            // A default instance carries ID 0, which the ID checks in this class reject until
            // setNotificationID gives it a value above NOTICE_PUSH.
            this.notificationID = 0;
            this.isUse = true;
        }

        public UsePush(int notificationID, boolean isUse) {
            this.notificationID = notificationID;
            this.isUse = isUse;
        }

        public int getNotificationID() {
            return notificationID;
        }

        public boolean isUse() {
            return isUse;
        }

        public void setNotificationID(int notificationID) {
            this.notificationID = notificationID;
        }

        public void setUse(boolean isUse) {
            this.isUse = isUse;
        }

        @Override
        public String toString() {
            // Builds text such as "UsePush{notificationID=3, isUse=true}", which shows up in the
            // callback log when the list is printed.
            return new StringBuffer().append("UsePush{")
                    .append("notificationID=").append(this.notificationID)
                    .append(", isUse=").append(this.isUse)
                    .append("}")
                    .toString();
        }
    }

    /**
     * One world's three allow settings keyed by world ID. setWorldsAllowPushNotification sends
     * lists of these, and getWorldsAllowPushNotification receives them.
     */
    public static class WorldAllowPushNotification {
        private AllowPushNotification game; /**< 게임 push */
        private AllowPushNotification nightNotice; /**< 야간 push */
        private AllowPushNotification notice; /**< 공지 push */
        private String worldID; /**< 월드 ID */

        public WorldAllowPushNotification(String worldID,
                                          AllowPushNotification notice,
                                          AllowPushNotification game,
                                          AllowPushNotification nightNotice) {
            this.worldID = worldID;
            this.notice = notice;
            this.game = game;
            this.nightNotice = nightNotice;
        }

        public AllowPushNotification getGame() {
            return this.game;
        }

        public AllowPushNotification getNightNotice() {
            return this.nightNotice;
        }

        public AllowPushNotification getNotice() {
            return this.notice;
        }

        public String getWorldID() {
            return this.worldID;
        }

        public void setGame(AllowPushNotification game) {
            this.game = game;
        }

        public void setNightNotice(AllowPushNotification nightNotice) {
            this.nightNotice = nightNotice;
        }

        public void setNotice(AllowPushNotification notice) {
            this.notice = notice;
        }

        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        @Override
        public String toString() {
            // Calls name() on each enum field, so a null setting throws NullPointerException here,
            // while a null worldID just prints as "null". For example, it gives
            // "WorldAllowPushNotification{worldID=w1, notice=ON, game=OFF, nightNotice=NONE}".
            return new StringBuffer().append("WorldAllowPushNotification{")
                    .append("worldID=").append(this.worldID)
                    .append(", notice=").append(this.notice.name())
                    .append(", game=").append(this.game.name())
                    .append(", nightNotice=").append(this.nightNotice.name())
                    .append("}")
                    .toString();
        }
    }

    /**
     * The fully qualified class name "com.zalvovan.Push" serves as the tag for every Log.d and
     * Log.e call in this class.
     */
    private static final String TAG = Push.class.getName();

    /**
     * Each internal wrapper in this class implements the same interface as the caller's listener.
     * PushImpl reports through the wrapper, which relays the same arguments to the caller.
     */
    public interface GetAllowPushNotificationListener {
        void onGet(Result result,
                              AllowPushNotification notice,
                              AllowPushNotification game,
                              AllowPushNotification nightNotice);
    }

    public interface GetUsePushNotificationListener {
        void onGet(Result result, boolean isUse);
    }

    /**
     * The list may be empty but is not null when the Activity is missing, because
     * getUseLocalPushNotificationList then passes a new ArrayList.
     */
    public interface GetUsePushNotificationListListener {
        void onGet(Result result, List<UsePush> usePushList);
    }

    /**
     * Unlike the other getters, the list argument is null on the missing-Activity path, so
     * implementations have to handle null as well as a list.
     */
    public interface GetWorldsAllowPushNotificationListener {
        void onGet(Result result,
                             List<WorldAllowPushNotification> worldAllowPushNotificationList);
    }

    /**
     * The same interface serves as both the caller's listener and the internal wrapper in both
     * sendPushNotification overloads.
     */
    public interface SendPushNotificationListener {
        void onSend(Result result);
    }

    public interface SetAllowPushNotificationListener {
        void onSet(Result result);
    }

    public interface SetUsePushNotificationListener {
        void onSet(Result result);
    }

    public interface SetWorldsAllowPushNotificationListener {
        void onSet(Result result);
    }

    /**
     * @brief 예약된 LocalNotification를 취소한다.
     *
     * @param localNotificationID 사용자가 지정하는 고유한 값.
     * @return true=ok/false=fail
     *
     */
    public static boolean cancelLocalNotification(
            final int localNotificationID) {
        // Synchronous: the PushImpl outcome is returned directly rather than through a listener,
        // so there is no UI-thread hop and no reportResult call.
        String functionString = "boolean Push.cancelLocalNotification()";
        String parameterString =
                new StringBuffer().append("Parameters")
                        .append("\nlocalPushID : " + localNotificationID)
                        .toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        // This method checks the Activity but doesn't use it. Without one, it returns false before
        // the ID is even looked at.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            String message = "Activity is null";
            String errorMessage =
                    new StringBuffer()
                            .append("Session.createSession(Activity activity) not called.")
                            .append("\n activity is null")
                            .toString();

            Log.e(TAG, errorMessage);
            String returnsString =
                    new StringBuffer().append(message).append("\nreturn : false")
                            .toString();
            Log.d(TAG, returnsString);
            Log.APIReturn(functionString, returnsString);

            return false;
        }

        // Strict comparison against the threshold. With NOTICE_PUSH at 0, ID 5 goes to the
        // job-scheduler cancel and its boolean is returned, while ID 0 or -2 falls through to the
        // error path below.
        if (NOTICE_PUSH < localNotificationID) {
            PushImpl impl = PushImpl.getInstance();

            boolean isSuccess =
                    impl.cancelLocalNotificationWithJobScheduler(localNotificationID);
            String returnsString = "return : " + isSuccess;

            Log.d(TAG, returnsString);
            Log.APIReturn(functionString, returnsString);
            return isSuccess;
        }

        // Reached only when localNotificationID is at or below NOTICE_PUSH. It logs the rejected
        // value and returns false without calling PushImpl.
        String errorMessage =
                new StringBuffer()
                        .append("localNotificationID is wrong.")
                        .append("\n 0 : notice push\n can not be less than 1.")
                        .append("\n localNotificationID : " + localNotificationID)
                        .toString();

        Log.e(TAG, errorMessage);

        String message =
                new StringBuffer().append("localPushID less than 1").append("\nreturn : false").toString();

        Log.d(TAG, message);
        Log.APIReturn(functionString, message);

        return false;
    }

    /**
     * @brief 등록된 모든 푸쉬 공시를 삭제하며, Noti Bar에 적재된 푸시 공지도 모두 제거한다.
     *
     */
    public static void deleteAllNotification() {
        // The method takes no parameters, so null is logged as the parameter text. Unlike the
        // other methods, no APIReturn or APICallback entry is written on any path.
        String functionString = "void Push.deleteAllNotification()";
        Log.APICalled(functionString, null);

        ActivityManager 			  manager = ActivityManager.getInstance();
        Activity					  activity = manager.getActivity();
        // Without an Activity, nothing is deleted. The error is logged and the method returns
        // silently, since it has no result to report.
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called."
                    + "\n activity is null");
            return;
        }

        PushImpl impl = PushImpl.getInstance();

        // The application context is passed rather than the Activity itself. The Activity only
        // serves as the source of that context here.
        impl.deleteAllNotification(activity.getApplicationContext());
    }

    /**
     * @brief 사용자의 Push 허용여부를 받는다.
     *
     * @param listener
     *            처리 결과를 받고자 하는경우 등록한다.
     */
    public static void getAllowPushNotification(
            GetAllowPushNotificationListener listener) {
        // The three settings belong to the current player; the player ID comes from SessionImpl
        // below, and no game token check is done on this read path.
        String functionString = "void Push.getAllowPushNotification()";
        String parameterString =
                new StringBuffer().append("Parameters").append("\nlistener : " + listener)
                        .toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        Activity		activity = activityManager.getActivity();

        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            // Each method builds its missing-Activity Result with its own second code (-111003
            // here), so reports can tell which API failed.
            final Result  result = new Result(196610,
                    -111003,
                    "Activity is null");
            // On failure, all three settings are reported as OFF, so callers always receive
            // non-null enum values from this path.
            AllowPushNotification notice = AllowPushNotification.OFF;
            AllowPushNotification game = AllowPushNotification.OFF;
            AllowPushNotification nightNotice = AllowPushNotification.OFF;

            final StringBuffer stringBuffer  = new StringBuffer();
            stringBuffer.append(result)
                    .append("\nNotice : " + notice)
                    .append("\nGame : " + game)
                    .append("\nNightNotice : " + nightNotice);

            String returnsString = stringBuffer.toString();

            Log.d(TAG, "getAllowPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("getAllowPushNotification", result);

            // This early-failure callback runs directly on the caller's thread, whereas results
            // coming back from PushImpl are posted to the UI thread by the wrapper below.
            if (null != listener) {
                listener.onGet(result, notice, game, nightNotice);
            }

            return;
        }

        // The wrapper logs and reports first, then posts only the caller's callback to the UI
        // thread, so logging and crash reporting happen on whatever thread PushImpl calls back on.
        final GetAllowPushNotificationListener internalListener = new GetAllowPushNotificationListener() {

            @Override
            public void onGet(
                    final Result result,
                    final AllowPushNotification notice,
                    final AllowPushNotification game,
                    final AllowPushNotification nightNotice) {
                final StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(result)
                        .append("\nNotice : " + notice)
                        .append("\nGame : " + game)
                        .append("\nNightNotice : " + nightNotice);

                String returnsString = stringBuffer.toString();
                Log.d(TAG, "getAllowPushNotification_callback "
                        + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("getAllowPushNotification", result);

                // runOnUiThread runs the Runnable at once if already on the UI thread and
                // otherwise queues it, so the caller's listener always runs on the UI thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onGet(result, notice, game, nightNotice);
                        }
                    }
                });
            }
        };

        // The player ID is read without being checked for null or empty and is handed to PushImpl
        // as-is.
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String	playerId = sessionImpl.getPlayerID();

        PushImpl impl = PushImpl.getInstance();

        impl.requestAllowPush(activity.getApplicationContext(), playerId,
                internalListener);
    }

    /**
     * 모든 예약된 로컬 푸시의 사용 여부를 리스트 형태로 반환 한다.
     * 
     * @param listener
     *            처리 결과를 받고자 하는경우 등록한다.
     */
    public static void getUseLocalPushNotificationList(
            GetUsePushNotificationListListener listener) {
        // Works only on locally stored state: no session, player ID or game token is consulted,
        // just the application context.
        String functionString = "void Push.getUsePushNotificationList()";
        String parameterString =
                new StringBuffer().append("Parameters").append("\nlistener : " + listener)
                        .toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        Activity		activity = activityManager.getActivity();

        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            // -115003 is this method's missing-Activity code, reported through reportResult
            // because the Result is a failure.
            final Result  result = new Result(196610,
                    -115003,
                    "Activity is null");
            // A fresh empty list is returned instead of null, so listeners can iterate it without
            // a null check on this path.
            List<UsePush> usePushList = new ArrayList<UsePush>();

            final StringBuffer stringBuffer  = new StringBuffer();
            stringBuffer.append(result)
                    .append("\nusePushList : " + usePushList);

            String returnsString = stringBuffer.toString();

            Log.d(TAG, "getUsePushNotificationList_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("getUseLocalPushNotificationList", result);

            if (null != listener) {
                listener.onGet(result, usePushList);
            }

            return;
        }

        // Same relay pattern as the other getters: log, report a failure if there is one, then
        // deliver on the UI thread with the list exactly as PushImpl supplied it.
        final GetUsePushNotificationListListener internalListener = new GetUsePushNotificationListListener() {

            @Override
            public void onGet(final Result result,
                              final List<UsePush> usePushList) {
                final StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(result)
                        .append("\nusePushList : " + usePushList);

                String returnsString = stringBuffer.toString();
                Log.d(TAG, "getUsePushNotificationList_callback " + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("getUseLocalPushNotificationList", result);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onGet(result, usePushList);
                        }
                    }
                });
            }
        };

        PushImpl impl = PushImpl.getInstance();

        // Only the context and wrapper are passed; which entries appear in the list is decided by
        // PushImpl.
        impl.getUseLocalPushNotificationList(activity.getApplicationContext(),
                internalListener);
    }

    /**
     * @brief 사용자의 방별 Push 허용 여부를 받는다.
     *
     * @param listener
     *            처리 결과를 받고자 하는경우 등록한다.
     */
    public static void getWorldsAllowPushNotification(
            GetWorldsAllowPushNotificationListener listener) {
        // Reads the per-world settings. Like getUseLocalPushNotificationList, it does no session
        // or token check before delegating.
        String functionString = "void Push.getWorldsAllowPushNotification()";
        String parameterString =
                new StringBuffer().append("Parameters").append("\nlistener : " + listener)
                        .toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        Activity		activity = activityManager.getActivity();

        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result  result = new Result(196610,
                    -113003,
                    "Activity is null");

            String returnsString = result.toString();
            Log.d(TAG, "getWorldsAllowPushNotification_callback "
                    + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("getWorldsAllowPushNotification", result);

            if (null != listener) {
                // The list argument is null here, not empty, which is the one getter that hands
                // callers a null collection on failure.
                listener.onGet(result, null);
            }

            return;
        }

        final GetWorldsAllowPushNotificationListener internalListener = new GetWorldsAllowPushNotificationListener() {

            @Override
            public void onGet(final Result result,
                              final List<WorldAllowPushNotification> worldAllowPushNotificationList) {
                // The list is concatenated through its toString, so each entry prints via
                // WorldAllowPushNotification.toString and throws if any entry has a null setting.
                final StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(result)
                        .append("\nworldAllowPushNotification : " + worldAllowPushNotificationList);

                String returnsString = stringBuffer.toString();
                Log.d(TAG, "getWorldsAllowPushNotification_callback "
                        + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("getWorldsAllowPushNotification", result);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onGet(result, worldAllowPushNotificationList);
                        }
                    }
                });
            }
        };

        PushImpl impl = PushImpl.getInstance();

        // No player ID or token is passed to PushImpl for this request, unlike
        // getAllowPushNotification.
        impl.requestWorldsAllowPush(activity.getApplicationContext(),
                internalListener);
    }

    /**
     * Sends only failed Results to an optional crash reporter. The reporter is looked up by
     * reflection on every call, so when that class or method isn't present, the lookup throws and
     * is caught.
     */
    private static void reportResult(String function, Result result) {
        // An empty or null function name, or a null Result, skips reporting entirely, so successes
        // and malformed calls never reach the reporter.
        if (TextUtils.isEmpty(function)) {
            return;
        }

        if (null == result) {
            return;
        }

        if (false == result.isSuccess()) {
            try {
                Class<?> 			class_ = Class.forName("net.zalvovan.crash.CrashReporter");
                // The method must be declared with exactly (String, String, int, String). A
                // different signature makes getDeclaredMethod throw NoSuchMethodException, which
                // the catch below absorbs.
                java.lang.reflect.Method 	m = class_.getDeclaredMethod("reportPlatformLog", 
                        String.class, 
                        String.class, 
                        int.class, 
                        String.class);

                // Invoked with a null receiver, so it only works if reportPlatformLog is static.
                // The arguments are the function name, the Result's domain, detail code and
                // message, in that order.
                m.invoke(null, new Object[] { function, result.getDomain(), result.getDetailCode(), result.getMessage() });
            } catch (Exception e) {
            }
        }
    }

    /**
     * @brief 등록된 디바이스로 Push메시지를 발송한다.
     *
     * @param message
     *            발송할 Push 메세지.
     * @param notificationID
     *            notification의 id값. 0보다 커야 한다.
     * @param playerIDList
     *            Push를 받을 플레이어 ID 리스트.
     * @param listener
     *            처리 결과를 받고자 하는경우 등록한다.
     */
    public static void sendPushNotification(final String message,
                                            final int notificationID,
                                            final List<String> playerIDList,
                                            final SendPushNotificationListener listener) {
        // The checks run in a fixed order: Activity, message, notificationID, player list, game
        // token. The first failing check decides the Result code, so a call with an empty message
        // and ID 0 reports -109100, not -109102.
        String functionString = "void Push.sendPushNotification()";
        String parameterString =
                new StringBuffer()
                        .append("Parameters")
                        .append("\nmessage : " + message)
                        .append("\nnotificationID : " + notificationID)
                        .append("\nplayerIDList : " + playerIDList)
                        .append("\nlistener : " + listener)
                        .toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity		activity = activityManager.getActivity();

        // With no Activity, nothing can be posted to a UI thread, so the listener is called
        // synchronously on the caller's thread.
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610,
                    -109003,
                    "Activity is null");

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                listener.onSend(result);
            }

            return;
        }
        
        // message is null
        if ((TextUtils.isEmpty(message))) {
            final String errorMessage = "message is null";

            Log.e(TAG, errorMessage);

            final Result result = new Result(196610,
                    -109100,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }

            return;
        }
        
        // notificationID <= NOTICE_PUSH
        if (NOTICE_PUSH >= notificationID) {
            String errorMessage = "notificationId is wrong.\n 0 : notice push\n can not be less than 0.\n notificationId : " + notificationID;

            Log.e(TAG, errorMessage);

            final Result result = new Result(196610,
                    -109102,
                    "notificationID is wrong");

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }

            return;
        }
        
        // playerIDList is null or 0
        if (null == playerIDList || 0 == playerIDList.size()) {
            final String errorMessage = "playerIDList is null or empty";

            Log.e(TAG, errorMessage);

            final Result result = new Result(196610,
                    -109101,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }

            return;
        }

        // Authentication is checked last, after the cheaper argument checks. Its Result uses
        // 196609 as the first code where every argument-check Result in this class uses 196610.
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final String errorMessage = "Not authenticated";

            Log.e(TAG, errorMessage);

            final Result result = new Result(196609,
                    -109001,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }

            return;
        }

        // PushImpl reports through this wrapper. It logs the call and reports failures before the
        // caller's listener is queued on the UI thread.
        SendPushNotificationListener internalListener = new SendPushNotificationListener() {

            @Override
            public void onSend(final Result result) {
                String returnsString = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("sendPushNotification", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // The ID travels to PushImpl as an autoboxed Integer under the key "notificationID", which
        // is the only entry in this map.
        Map<String, Object> extras = new HashMap<>();
        extras.put("notificationID", notificationID);

        PushImpl impl = PushImpl.getInstance();
        // The list and message are passed by reference, so changes the caller makes to
        // playerIDList after this call may be visible to PushImpl if it reads the list later.
        impl.sendPush(activity.getApplicationContext(),
                message,
                playerIDList,
                extras,
                internalListener);
    }

    public static void sendPushNotification(final String message,
                                            final List<String> playerIDList,
                                            final SendPushNotificationListener listener) {
        // Same flow as the overload above, but without the notificationID check, and it sends null
        // extras instead of a map.
        String functionString = "void Push.sendPushNotification()";
        String parameterString =
                new StringBuffer().append("Parameters")
                        .append("\nmessage : " + message)
                        .append("\nplayerIDList : " + playerIDList)
                        .append("\nlistener : " + listener).toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity		activity = activityManager.getActivity();
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result result = new Result(196610,
                    -109003,
                    "Activity is null");

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                listener.onSend(result);
            }

            return;
        }

        if ((TextUtils.isEmpty(message))) {
            final String errorMessage = "message is null";

            Log.e(TAG, errorMessage);

            final Result result = new Result(196610,
                    -109100,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }

            return;
        }

        // Null and empty lists are treated the same and reported with -109101, matching the other
        // overload.
        if ((null == playerIDList || 0 == playerIDList.size())) {
            final String errorMessage = "playerIDList is null or empty";

            Log.e(TAG, errorMessage);

            final Result result = new Result(196610,
                    -109101,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }

            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        String gameToken = sessionImpl.getGameToken();
        // A missing or empty game token stops the send with 196609 / -109001, the same pair used
        // by the other overload.
        if (TextUtils.isEmpty(gameToken)) {
            final String errorMessage = "Not authenticated";

            Log.e(TAG, errorMessage);

            final Result result = new Result(196609,
                    -109001,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "sendPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("sendPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSend(result);
                    }
                });
            }

            return;
        }

        SendPushNotificationListener internalListener = new SendPushNotificationListener() {

            @Override
            public void onSend(final Result result) {
                String returnsString = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("sendPushNotification", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // Extras are null here, so PushImpl receives no notificationID for pushes sent through
        // this overload.
        PushImpl impl = PushImpl.getInstance();
        impl.sendPush(activity.getApplicationContext(),
                message,
                playerIDList,
                null,
                internalListener);
    }

    /**
     * @brief 사용자의 Push 허용여부를 설정한다.
     *
     * @param notice
     *            공지 설정
     * @param game
     *            게임 설정
     * @param nightNotice
     *            야간 공지 설정
     * @param listener
     *            처리 결과를 받고자 하는경우 등록한다.
     */
    public static void setAllowPushNotification(
            final AllowPushNotification notice, final AllowPushNotification game,
            final AllowPushNotification nightNotice,
            final SetAllowPushNotificationListener listener) {
        // Writes the three settings for the current player to the server. It needs both a
        // registered Activity and a non-empty game token.
        String functionString = "void Push.setAllowPushNotification()";
        String parameterString =
                new StringBuffer()
                        .append("Parameters")
                        .append("\nnotice : " + notice)
                        .append("\ngame" + game)
                        .append("\nnightNotice" + nightNotice)
                        .append("\nlistener : " + listener).toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity		activity = activityManager.getActivity();
        // Missing-Activity failure is reported with -110003 and delivered synchronously, the same
        // pattern used by every listener-based method.
        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            final Result  result = new Result(196610,
                    -110003,
                    "Activity is null");

            String returnsString = result.toString();
            Log.d(TAG, "setAllowPushNotification_callback "
                    + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("setAllowPushNotification", result);

            if (null != listener) {
                listener.onSet(result);
            }

            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        // Declared final because it is captured later and passed along with the update request,
        // not just checked.
        final String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            final String errorMessage = "Not authenticated";

            Log.e(TAG, errorMessage);

            final Result  result = new Result(196609,
                    -110001,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "setAllowPushNotification_callback "
                    + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("setAllowPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSet(result);
                    }
                });
            }

            return;
        }

        // Relays PushImpl's Result unchanged after logging it and reporting failures.
        SetAllowPushNotificationListener internalListener = new SetAllowPushNotificationListener() {

            @Override
            public void onSet(final Result result) {
                String returnsString = result.toString();
                Log.d(TAG, "setAllowPushNotification_callback "
                        + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("setAllowPushNotification", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // The player ID is read from the same SessionImpl singleton after the token check and
        // isn't validated itself.
        SessionImpl sessionimpl = SessionImpl.getInstance();
        String playerId = sessionimpl.getPlayerID();

        PushImpl impl = PushImpl.getInstance();
        // The three settings are forwarded without a null check, so null enum values reach
        // PushImpl as null.
        impl.requestUpdateAllowPush(activity.getApplicationContext(), playerId,
                notice, game, nightNotice, gameToken, internalListener);
    }

    /**
     * @brief 로컬 채널에 Push를 예약한다.
     *
     * @param sec
     *            발송까지의 시간(초). 1 이상이어야 한다.
     * @param message
     *            발송할 Push 메세지.
     * @param notificationID
     *            notification의 id값. 0보다 커야 한다.
     * @param soundFileName
     *            사운드 파일 이름. 로그에만 남는다.
     * @param extras
     *            추가 설정을 위한 값.
     * @return 예약된 local notification ID를 반환한다.
     *         실패시 -1을 반환한다.
     */
    public static int setLocalNotification(final int sec,
                                           final String message,
                                           final int notificationID,
                                           final String soundFileName,
                                           final Map<String, Object> extras) {
        // Returns synchronously: the ID from PushImpl on success or -1 on any failed check. The
        // checks run in order: Activity, delay, message, notificationID.
        String functionString = "void Push.setLocalNotification()";
        String parameterString =
                new StringBuffer()
                        .append("Parameters")
                        .append("\nsec : " + sec)
                        .append("\nmessage : " + message)
                        .append("\nnotificationID : " + notificationID)
                        .append("\nsoundFileName: " + soundFileName)
                        .append("\nextras: " + extras).toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager manager = ActivityManager.getInstance();
        Activity		activity = manager.getActivity();
        // The missing-Activity path logs its reason and returns -1 rather than building a Result,
        // so reportResult is never involved in this method.
        if (null == activity) {
            final String logMessage = "Session.createSession(Activity activity) not called";

            final StringBuffer stringBuffer = new StringBuffer();
            final String		reason = "Activity is null";

            stringBuffer.append(reason);
            stringBuffer.append("\nlocalNotificationID : -1");

            Log.e(TAG, logMessage);

            final String returnsString = stringBuffer.toString();
            Log.d(TAG, returnsString);
            Log.APIReturn(functionString, returnsString);

            return -1;

        }
        
        // 1 > sec
        if (1 > sec) {
            // Reached for a delay of 0 or any negative value. One second is the smallest delay
            // accepted.
            final StringBuffer stringBuffer = new StringBuffer();
            final String		logMessage = "sec is less than 1";
            final String		reason = logMessage;

            stringBuffer.append(reason);
            stringBuffer.append("\nlocalNotificationID : -1");

            Log.e(TAG, logMessage);

            final String returnsString = stringBuffer.toString();
            Log.d(TAG, returnsString);
            Log.APIReturn(functionString, returnsString);

            return -1;
        }
        
        // message is null or empty
        if (TextUtils.isEmpty(message)) {
            // Null and "" both land here through TextUtils.isEmpty and return -1.
            String errorMessage = "message is null or empty";
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(errorMessage);
            stringBuffer.append("\nlocalNotificationID : -1");

            Log.e(TAG, errorMessage);

            String returnsString = stringBuffer.toString();
            Log.d(TAG, returnsString);
            Log.APIReturn(functionString, returnsString);

            return -1;
        }

        // NOTICE_PUSH < notificationID
        if (NOTICE_PUSH < notificationID) {
            // With NOTICE_PUSH at 0, ID 1 is the smallest accepted. For example, sec 60, message
            // "hi", ID 3 is handed to the job-scheduler path.
            PushImpl impl = PushImpl.getInstance();

            // PushImpl's return value is passed straight back to the caller. This method does no
            // further check on it, so its meaning on failure is whatever PushImpl returns.
            int localNotificationID = impl.setLocalNotificationWithJobScheduler(activity.getApplicationContext(), sec, message, notificationID, extras);

            String returnsString =
                    new StringBuffer().append("localNotificationID : "
                            + localNotificationID)
                            .toString();
            Log.d(TAG, returnsString);
            Log.APIReturn(functionString, returnsString);

            return localNotificationID;
        }
        
        // else (notificationID <= NOTICE_PUSH)
        String errorMessage =
                new StringBuffer()
                        .append("notificationId is wrong.")
                        .append("\n 0 : notice push\n can not be less than 1.")
                        .append("\n notificationId : " + notificationID)
                        .toString();
        // Reached only for IDs at or below NOTICE_PUSH, such as 0 or -4. The method logs the error
        // and returns -1 without scheduling anything.
        StringBuffer stringBuffer = new StringBuffer();
        String		 reason = "notificationID is less than 0";

        stringBuffer.append(reason);
        stringBuffer.append("\nlocalNotificationID: -1");

        Log.e(TAG, errorMessage);

        String returnsString = stringBuffer.toString();
        Log.d(TAG, returnsString);
        Log.APIReturn(functionString, returnsString);

        return -1;
    }

    /**
     * @brief 예약된 LocalNotification를 사용할지 말지를 결정한다.
     *
     * @param isUse
     *            true : 사용함 / false : 사용하지 않음
     * @param notificationID
     *            고유 번호 ( 0 : 공지용 push, 변경 불가 )
     * @param listener
     *            처리 결과를 받고자 하는경우 등록한다.
     */
    public static void setUseLocalPushNotification(final boolean isUse,
                                                   final int notificationID,
                                                   final SetUsePushNotificationListener listener) {
        // Turns one scheduled local notification on or off. Only the Activity and ID are checked;
        // no session or token is needed.
        String functionString = "void Push.setUsePushNotification()";
        String parameterString =
                new StringBuffer().append("Parameters")
                        .append("\nuse : " + isUse)
                        .append("\nnotificationID : " + notificationID)
                        .append("\nlistener : " + listener).toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity		activity = activityManager.getActivity();

        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            // -114003 is this method's missing-Activity code, delivered synchronously because
            // there is no Activity to post to.
            final Result result = new Result(196610,
                    -114003,
                    "Activity is null");

            String returnsString = result.toString();
            Log.d(TAG, "setUsePushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("setUseLocalPushNotification", result);

            if (null != listener) {
                listener.onSet(result);
            }

            return;
        }
        
        // NOTICE_PUSH >= notificationID
        if (NOTICE_PUSH >= notificationID) {
            // Covers ID 0 and every negative ID. ID 1 and above go on to PushImpl.
            final String errorMessage =
                    new StringBuffer()
                            .append("notificationId is wrong.")
                            .append("\n 0 : notice push\n can not be less than 1.")
                            .append("\n notificationId : " + notificationID)
                            .toString();

            Log.e(TAG, errorMessage);
            String returnsString = "notificationID <= 0";
            Log.d(TAG, "setUsePushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);

            // The Result is built and reported inside the posted Runnable, after the listener
            // runs. With a null listener, nothing is posted, so this failure is logged but never
            // reported.
            if (null != listener) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Result result = new Result(196610, -114101, "notificationID <= 0");
                        listener.onSet(result);
                        reportResult("setUseLocalPushNotification", result);
                    }
                });
            }
            
            return;
        }

        // Relays PushImpl's Result unchanged: log, report a failure if there is one, then deliver
        // on the UI thread.
        SetUsePushNotificationListener internalListener = new SetUsePushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String returnsString = result.toString();
                Log.d(TAG, "setUsePushNotification_callback " + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("setUseLocalPushNotification", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        PushImpl impl = PushImpl.getInstance();
        // The ID and flag go to PushImpl unchanged. Whether the ID refers to an existing scheduled
        // notification is not checked here.
        impl.setUseLocalPushNotification(activity.getApplicationContext(), isUse, notificationID, internalListener);
    }

    /**
     * @brief 사용자의 방별 Push 허용 여부를 설정한다.
     *
     * @param worldAllowPushNotifications
     *            요청할 방 별 Push 설정 정보.
     * @param listener
     *            처리 결과를 받고자 하는경우 등록한다.
     */
    public static void setWorldsAllowPushNotification(
            final List<WorldAllowPushNotification> worldAllowPushNotifications,
            final SetWorldsAllowPushNotificationListener listener) {
        // Writes the per-world settings to the server. It requires a registered Activity and a
        // non-empty game token, but the list itself is not validated, so a null or empty list goes
        // straight to PushImpl.
        String functionString = "void Push.setWorldsAllowPushNotification()";
        String parameterString =
                new StringBuffer()
                        .append("Parameters")
                        .append("\nworldAllowPushNotifications : " + worldAllowPushNotifications)
                        .append("\nlistener" + listener).toString();

        Log.APICalled(functionString, parameterString);
        Log.d(TAG, parameterString);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity		activity = activityManager.getActivity();

        if (null == activity) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");

            // -112003 is this method's missing-Activity code, handed to the listener on the
            // caller's thread.
            final Result result = new Result(196610,
                    -112003,
                    "Activity is null");

            String returnsString = result.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("setWorldsAllowPushNotification", result);

            if (null != listener) {
                listener.onSet(result);
            }

            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        final String gameToken = sessionImpl.getGameToken();
        // Without a game token, the request is stopped with 196609 / -112001 and delivered on the
        // UI thread.
        if (TextUtils.isEmpty(gameToken)) {
            final String errorMessage = "Not authenticated";

            Log.e(TAG, errorMessage);

            final Result result = new Result(196609,
                    -112001,
                    errorMessage);

            String returnsString = result.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + returnsString);
            Log.APICallback(functionString, returnsString);
            reportResult("setWorldsAllowPushNotification", result);

            if (null != listener) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSet(result);
                    }
                });
            }
            
            return;
        }
        
        // PushImpl's Result passes through this wrapper, which logs it, reports failures and then
        // queues the caller's callback on the UI thread.
        SetWorldsAllowPushNotificationListener internalListener = new SetWorldsAllowPushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String returnsString = result.toString();
                Log.d(TAG, "setWorldsAllowPushNotification_callback " + returnsString);
                Log.APICallback(functionString, returnsString);
                reportResult("setWorldsAllowPushNotification", result);

                if (null != listener) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        PushImpl impl = PushImpl.getInstance();
        // The caller's list is passed as-is, so any entries it holds with null settings reach
        // PushImpl unchanged.
        impl.requestUpdateWorldsAllowPush(activity.getApplicationContext(), worldAllowPushNotifications, internalListener);
    }
}
