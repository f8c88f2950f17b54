/*
 * Implements the SDK's push-notification side as a process-wide singleton driven by session
 * lifecycle callbacks. On session creation it checks manifest permissions, resolves the sender ID
 * and the push server URL, and verifies Google Play services. It then obtains or reuses a GCM
 * registration token and registers the device with the push server. Later session and locale
 * changes re-send that registration, skipping the request when the stored registration data shows
 * nothing changed. Push permissions are kept as integer allow codes whose last three decimal
 * digits hold the notice, game and night-notice switches, stored per player and per world through
 * PushDataManager. Local notifications are scheduled with AlarmManager or JobScheduler, and the
 * server-facing methods report through listener callbacks.
 */
package com.zalvovan.push.impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.push.LocalPushJobService;
import com.zalvovan.push.LocalPushService;
import com.zalvovan.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration state (senderId, registrationId, pushUrl) lives in instance fields shared by every
 * method and callback below. The IRequest lifecycle methods at the end drive initialization and
 * later re-registration.
 */
public class PushImpl implements IRequest {
    public static final String TAG = "ZalvovanS.Push";

    /**
     * One-shot callback for the current initialization. onCreatedSession assigns it, initialize
     * refuses to run while it is null, and a successful registration clears it through
     * setDefaultInitializeListener.
     */
    InitializeListener initializeListener;
    /**
     * GCM sender ID. When empty, init fills it from the google_app_id string resource. The
     * background registration aborts with an error if it is still null.
     */
    String senderId;
    /**
     * Token returned by InstanceID or loaded from PushDataManager. Each server request below that
     * identifies the device checks that it is non-empty before sending.
     */
    String registrationId;
    /**
     * Operate types passed to the server. When a world is present, an update stores a per-world
     * allow flag of 1000110 if none exists. A delete replaces a stored per-world flag with -1.
     */
    static final String NM_PUSH_OPERATE_TYPE_UPDATE = "U";
    static final String NM_PUSH_OPERATE_TYPE_DELETE = "D";
    /**
     * Assigned only by init, from the session URL named pushUrl. isExistPushUrl treats an empty
     * value as not initialized, which stops most public requests before they reach the network.
     */
    private String pushUrl;

    /**
     * When true, updatePushInfo sends the registration even if the stored push info and the world
     * flag show no change. Set through setIsForceUpdate.
     */
    private boolean isForceUpdate = false;
    private boolean isUsePushUi = true;
    /**
     * Quiet-hour bounds, kept within 0 to 24 by setIgnoreTime; both default to 0.
     */
    private int ignoreStartHour = 0;
    private int ignoreEndHour = 0;
    /**
     * Default-locale string captured on each updatePushInfo call. onConfigurationChanged compares
     * it with the current locale. Null, either initially or after onInitializedSession, turns that
     * comparison off.
     */
    private String language = null;

    /**
     * Receives the outcome of initialize; success is reported as a Result with code 0.
     */
    public interface InitializeListener {
        void onInitialized(Result result);
    }

    public interface UpdatePushListener {
        void onUpdated(Result result);
    }

    public interface MigratePushListener {
        void onMigrated();
    }

    /**
     * jsonPushData is the server's device object on success and null on every failure path.
     */
    public interface GetRegistedDataListener {
        void onReceived(Result result, JSONObject jsonPushData);
    }

    // Lazy holder singleton
    private static class PushImplHolder {
        /**
         * Created on the first getInstance call. The constructor resolves the application context
         * through ActivityManager, so that context must be available by then.
         */
        static final PushImpl instance = new PushImpl();
    }

    public static PushImpl getInstance() {
        return PushImplHolder.instance;
    }

    /**
     * Stored allow-flag value that isCanUseNotification treats as push turned off. Only an exact
     * match of 1 disables; allow codes such as 1000000 do not.
     */
    private static final int PUSH_CONFIG_OFF = 1;

    /**
     * JobService component that setLocalNotificationWithJobScheduler passes to every JobInfo it
     * builds.
     */
    private ComponentName mServiceComponent;

    /**
     * Picks the JobService from the manifest meta-data key for a custom job service. It falls back
     * to LocalPushJobService when the key is empty or the named class cannot be loaded.
     */
    private PushImpl() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String customPushJobService = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom.jobservice");
        if (TextUtils.isEmpty(customPushJobService)) {
            mServiceComponent = new ComponentName(context, LocalPushJobService.class);
        } else {
            try {
                mServiceComponent = new ComponentName(context, Class.forName(customPushJobService));
                // Returning here skips the fallback assignment below, which is reached only after
                // a ClassNotFoundException.
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
            }

            mServiceComponent = new ComponentName(context, LocalPushJobService.class);
        }
    }

    /**
     * Builds one log message listing every missing manifest permission and returns false if any of
     * the four network, wake-lock or C2DM permissions is absent. SYSTEM_ALERT_WINDOW is added to
     * the message when missing, but it does not change the result.
     */
    private boolean checkPermission(Context context) {
        boolean result = true;

        StringBuffer sb = new StringBuffer();
        sb.append("You are not setting uses-permission");
        sb.append('\n');
        sb.append("please check your AndroidManifest.xml");
        sb.append('\n');

        if (!Utils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            result = false;
            sb.append("<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />");
            sb.append('\n');
        }
        if (!Utils.checkPermission(context, "android.permission.INTERNET")) {
            result = false;
            sb.append("<uses-permission android:name=\"android.permission.INTERNET\" />");
            sb.append('\n');
        }
        if (!Utils.checkPermission(context, "android.permission.WAKE_LOCK")) {
            result = false;
            sb.append("<uses-permission android:name=\"android.permission.WAKE_LOCK\" />");
            sb.append('\n');
        }
        if (!Utils.checkPermission(context, "android.permission.SYSTEM_ALERT_WINDOW")) {
            sb.append("<uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\" />");
            sb.append('\n');
        }
        if (!Utils.checkPermission(context, "com.google.android.c2dm.permission.RECEIVE")) {
            result = false;
            sb.append("<uses-permission android:name=\"com.google.android.c2dm.permission.RECEIVE\" />");
            sb.append('\n');
        }

        // The message is logged only on failure. Its header lines are built up front and discarded
        // when everything is granted.
        if (!result) {
            Log.e(TAG, sb.toString());
        }

        return result;
    }

    /**
     * Passes only when a context exists, the Play services Plus class is on the classpath, and
     * GoogleApiAvailability reports success. Each failure logs a warning and returns false, which
     * init reports as 196611.
     */
    private boolean checkPlayServices(Context context) {
        if (context == null) {
            Log.w(TAG, "context is null");
            return false;
        }
        // Looks up the Plus class by name before any Play services availability call is made.
        if (!Utils.containsClass("com.google.android.gms.plus.Plus")) {
            Log.w(TAG, "google play service not included");
            return false;
        }
        int playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (playServicesAvailable != 0) { // ConnectionResult.SUCCESS

            // Logs the library's readable text for the returned non-success status.
            Log.w(TAG, GoogleApiAvailability.getInstance().getErrorString(playServicesAvailable));
            return false;
        }
        return true;
    }

    /**
     * Reuses a registration ID cached in PushDataManager. A new token is fetched in the background
     * only when none is stored.
     */
    private void gcmRegister(Context context) {
        PushDataManager sharedPreferencesStorage = new PushDataManager(context);
        registrationId = sharedPreferencesStorage.loadRegistrationId();

        if (TextUtils.isEmpty(registrationId)) {
            gcmRegisterInBackground(context);
        } else {
            // With a cached token, success is reported synchronously on the caller's thread. The
            // listener is then cleared, so it fires at most once per initialization.
            if (null != initializeListener) {
                Result result = new Result(0, "Success");
                initializeListener.onInitialized(result);
            }
            setDefaultInitializeListener();
        }
    }

    /**
     * Posts to the main looper so the AsyncTask is created and executed on the UI thread, as its
     * threading rules require. The token request itself runs in doInBackground on a worker thread,
     * so initializeListener is called from that worker thread.
     */
    private void gcmRegisterInBackground(final Context context) {
        Log.i(TAG, "gcm register in background");

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                // May not run a network operation on the main thread.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... v) {
                        // The error is reported, but the listener is left set, because
                        // setDefaultInitializeListener is reached only on the success path.
                        if (null == senderId) {
                            Log.e(TAG, "SenderId is null");
                            if (null != initializeListener) {
                                Result result = new Result(65537, "SenderId is null");
                                initializeListener.onInitialized(result);
                            }
                            return null;
                        }

                        try {
                            InstanceID instanceID = InstanceID.getInstance(context);
                            // getToken blocks on network I/O with the standard GCM scope. The
                            // token is saved to preferences before success is reported, so a later
                            // gcmRegister finds it cached and skips the network.
                            registrationId = instanceID.getToken(senderId, "GCM", null);

                            Log.i(TAG, "registrationId: " + registrationId);

                            PushDataManager sharedPreferencesStorage = new PushDataManager(context);
                            sharedPreferencesStorage.saveRegistrationId(registrationId);

                            if (null != initializeListener) {
                                Result result = new Result(0, "Success");
                                initializeListener.onInitialized(result);
                            }
                            setDefaultInitializeListener();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "exception occured");

                            if (null != initializeListener) {
                                Result result = new Result(65537, "exception occured");
                                initializeListener.onInitialized(result);
                            }
                        }
                        return null;
                    }
                }.execute(null, null, null);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Runs the remaining initialization steps in order and stops at the first failure, reporting
     * it through initializeListener. initialize has already confirmed that the listener is
     * non-null.
     */
    private void init(Context context) {
        ApplicationInfo applicationInfo = null;
        try {
            // Only the existence of the application info is checked; the meta-data it carries is
            // not read here.
            applicationInfo = context.getApplicationContext().getPackageManager().getApplicationInfo(
                    context.getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (applicationInfo == null) {
            Log.e(TAG, "applicationInfo is null");
            Result result = new Result(65537, "applicationInfo is null");
            initializeListener.onInitialized(result);
            return;
        }

        if (TextUtils.isEmpty(senderId)) {
            // Looks up the google_app_id string resource by name. A senderId set before init is
            // kept, and the resource is not read.
            senderId = context.getString(Utils.getResourceId(context, "string", "google_app_id"));
            if (TextUtils.isEmpty(senderId)) {
                Log.e(TAG, "senderId is null\nplease check your strings.xml\n<string name=\"google_app_id\">");
                Log.e(TAG, "Initialize failure - senderId is null");
                Result result = new Result(65537, "Initialize failure - senderId is null");
                initializeListener.onInitialized(result);
                return;
            }
        }

        // pushUrl must be set before registration. isExistPushUrl, and the updatePush call made
        // from the success callback, both depend on it.
        pushUrl = SessionImpl.getInstance().getUrl("pushUrl");
        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "push_url is null");
            Result result = new Result(65537, "push_url is null");
            initializeListener.onInitialized(result);
            return;
        }

        if (checkPlayServices(context)) {
            gcmRegister(context);
        } else {
            Log.e(TAG, "Initialize failure - google play service is wrong");
            Result result = new Result(196611, "Initialize failure - google play service is wrong");
            initializeListener.onInitialized(result);
        }
    }

    private boolean isExistPushUrl() {
        return !TextUtils.isEmpty(pushUrl);
    }

    /**
     * Delivers an update result on the UI thread of the current activity. With no activity it
     * calls the listener directly on the current thread. A null listener drops the result.
     */
    private void responseOnUpdate(final UpdatePushListener updatePushListener, final Result result) {
        if (null == updatePushListener) {
            return;
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "activity is null");
            updatePushListener.onUpdated(result);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                updatePushListener.onUpdated(result);
            }
        });
    }

    /**
     * One-time migration that copies the server-side allow settings of the session player into the
     * local allow flag. Once the migrate mark is stored, later calls return at once.
     */
    private void migratePush(final MigratePushListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final PushDataManager sharedPreferencesStorage = new PushDataManager(context);
        if (true == sharedPreferencesStorage.loadMigrate()) {
            // already migrated
            listener.onMigrated();
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            // Without a registrationId the server-side setting cannot be fetched
            sharedPreferencesStorage.saveMigrate(true);

            listener.onMigrated();
            return;
        }

        // On a failed request the migrate mark is not saved, so migration is retried on the next
        // updatePush. The listener is still called, so the registration update always proceeds.
        final String userKey = SessionImpl.getInstance().getPlayerID();
        requestAllowPush(context, userKey, new Push.GetAllowPushNotificationListener() {
            @Override
            public void onGet(Result result, Push.AllowPushNotification notice, Push.AllowPushNotification game, Push.AllowPushNotification nightNotice) {
                if (result.isSuccess()) {
                    // requestAllowPush only reports ON or OFF, so no digit is taken from a stored
                    // flag. For example, notice ON, game OFF and night ON gives 100 + 0 + 1 +
                    // 1000000 = 1000101.
                    int allowPushFlag = generateAllowCode(notice, game, nightNotice);

                    sharedPreferencesStorage.savePushAllowFlag(userKey, allowPushFlag);
                    sharedPreferencesStorage.saveMigrate(true);
                }

                listener.onMigrated();
            }
        });
    }

    /**
     * Copies the session's customizedPush URL value into the NM_PUSH_CUSTOM preferences file.
     * commit writes synchronously on the calling thread.
     */
    private void savePushCustomized() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String customizedPush = SessionImpl.getInstance().getUrl("customizedPush");

        SharedPreferences.Editor editor =
                context.getSharedPreferences("NM_PUSH_CUSTOM", Context.MODE_PRIVATE).edit();
        editor.putString("customizedPush", customizedPush);
        editor.commit();
    }

    /**
     * Sends the device registration for the session player after migratePush has run, so the allow
     * flag it loads already reflects any migrated server value. The outcome is only logged.
     */
    private void updatePush(final Context context, final String operateType) {
        if(false==Configuration.getUsePush()) {
            Log.v(TAG, "try to updatePush. but usePush is false");
            return;
        }

        // Prefers the Android ID as the device key and falls back to the session device key when
        // it is empty.
        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            Log.w(TAG, "updatePush. AndroidID is null");
            androidID = SessionImpl.getInstance().getDeviceKey();
        }

        // Session values are captured now, because migratePush may call back later, after a
        // network reply.
        final String updatePushDeviceKey = androidID;
        final String playerId = SessionImpl.getInstance().getPlayerID();
        final String gameToken = SessionImpl.getInstance().getGameToken();

        migratePush(new MigratePushListener() {
            @Override
            public void onMigrated() {
                PushDataManager sharedPreferencesStorage = new PushDataManager(context);
                // The flag is read inside the callback, after migration, so a freshly migrated
                // value is the one sent.
                int pushAllowFlag = sharedPreferencesStorage.loadPushAllowFlag(playerId);
                updatePushInfo(context, playerId, pushAllowFlag, updatePushDeviceKey, gameToken, operateType, new UpdatePushListener() {
                    @Override
                    public void onUpdated(Result result) {
                        Log.v(TAG, "updatePushInfo " + result);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the two-argument overload, but it passes an explicit world to updatePushInfo
     * instead of the session world. onUpdateSession uses it to send a delete for one world.
     */
    private void updatePush(final Context context, final String operateType, final String world) {
        if(false==Configuration.getUsePush()) {
            Log.v(TAG, "try to updatePush. but usePush is false");
            return;
        }

        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            Log.w(TAG, "updatePush. AndroidID is null");
            androidID = SessionImpl.getInstance().getDeviceKey();
        }

        final String updatePushDeviceKey = androidID;
        final String playerId = SessionImpl.getInstance().getPlayerID();
        final String gameToken = SessionImpl.getInstance().getGameToken();

        migratePush(new MigratePushListener() {
            @Override
            public void onMigrated() {
                PushDataManager sharedPreferencesStorage = new PushDataManager(context);
                int pushAllowFlag = sharedPreferencesStorage.loadPushAllowFlag(playerId);
                updatePushInfo(context, playerId, pushAllowFlag, updatePushDeviceKey, gameToken, operateType, world, new UpdatePushListener() {
                    @Override
                    public void onUpdated(Result result) {
                        Log.v(TAG, "updatePushInfo " + result);
                    }
                });
            }
        });
    }

    /**
     * Returns the next ID from a counter persisted through PushDataManager, so IDs keep rising
     * across restarts. Each call advances and saves the counter, even when the caller later gives
     * up.
     */
    private int generateLocalNotificationID(Context context) {
        PushDataManager sharedPreferencesStorage = new PushDataManager(context);
        int localNotificationID = sharedPreferencesStorage.loadCurrentLocalNotificationID();

        // At Integer.MAX_VALUE the counter is reset to 0, so the increment below yields 1 instead
        // of overflowing to a negative value.
        if (Integer.MAX_VALUE <= localNotificationID) {
            Log.d(TAG, "Saved current Local Notification ID is max value. set default");
            localNotificationID = 0;
        }

        // A stored value of 20140626 is moved to 20140627 before the increment, so that stored
        // value produces 20140628.
        if (20140626 == localNotificationID) {
            Log.d(TAG, "Saved current Local Notification ID is already defined value. set another value.\n"
                    + "current value : " + (localNotificationID + 1) + '\n'
                    + "changed value : " + (localNotificationID + 1));

            localNotificationID = 20140627;
        }

        ++localNotificationID;

        Log.d(TAG, "Generate localNotificationID : " + localNotificationID);

        // Saved before returning, so the next call starts from this value.
        sharedPreferencesStorage.saveCurrentLocalNotificationID(localNotificationID);

        return localNotificationID;
    }

    /**
     * Checks the session player's stored allow flag. It is false only when the flag equals
     * PUSH_CONFIG_OFF (1) and true for any other value, including all allow codes built by
     * generateAllowCode.
     */
    public static boolean isCanUseNotification(Context context) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        PushDataManager pushDataManager = new PushDataManager(context);

        return (PUSH_CONFIG_OFF != pushDataManager.loadPushAllowFlag(sessionImpl.getPlayerID()));
    }

    /**
     * Blocks a local notification only when the saved list has an entry with the same ID whose
     * isUse is false. An empty or missing list allows every ID.
     */
    public static boolean isCanUseLocalNotification(Context context, int localNotificationID) {
        List<Push.UsePush> usePushList = getUsePushList(context);

        for(Push.UsePush usePush : usePushList) {
            if(usePush.getNotificationID() == localNotificationID && !usePush.isUse()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds an allow code of 1000000 plus three decimal digits: hundreds for notice, tens for
     * game, ones for night notice. ON sets a digit to 1 and OFF to 0. NONE keeps that digit from
     * the session player's stored flag, or from that world's flag when a world is given, and uses
     * 111 when nothing is stored.
     */
    public int generateAllowCode(String world, Push.AllowPushNotification notice, Push.AllowPushNotification game, Push.AllowPushNotification nightNotice) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        PushDataManager pushDataManager = new PushDataManager(ActivityManager.getInstance().getApplicationContext());

        int PUSH_ROOT = 1000000;
        int curPushCode = 0;

        // Without a world the player's global flag is the base; with a world, the per-world flag
        // for the session player is used instead.
        if (TextUtils.isEmpty(world)) {
            if (true != pushDataManager.isContainPushAllowFlag(sessionImpl.getPlayerID())) {
                // With nothing stored, each NONE argument takes 1, because the base is 111.
                curPushCode = 111;
            } else {
                curPushCode = pushDataManager.loadPushAllowFlag(sessionImpl.getPlayerID()) - PUSH_ROOT;
            }
        } else {
            if (true != pushDataManager.isContainPushAllowFlag(sessionImpl.getPlayerID(), world)) {
                curPushCode = 111;
            } else {
                curPushCode = pushDataManager.loadPushAllowFlag(sessionImpl.getPlayerID(), world) - PUSH_ROOT;
            }
        }

        // Example: a stored 1000101 gives curPushCode 101. Notice NONE adds 100 * (101 / 10 / 10)
        // = 100, game ON adds 10, and night OFF adds 0, so the result is 1000110.
        int pushCode = 0;
        int position2 = 100;
        if (Push.AllowPushNotification.NONE == notice) {
            pushCode += position2 * (curPushCode / 10 / 10);
        } else if (Push.AllowPushNotification.ON == notice) {
            pushCode += position2;
        }

        int position1 = 10;
        if (Push.AllowPushNotification.NONE == game) {
            // Tens digit of the base: in the example 101 / 10 % 10 = 0, so game NONE would have
            // kept 0.
            pushCode += position1 * (curPushCode / 10 % 10);
        } else if (Push.AllowPushNotification.ON == game) {
            pushCode += position1;
        }

        int position0 = 1;
        if (Push.AllowPushNotification.NONE == nightNotice) {
            // Ones digit of the base: 101 % 10 = 1, so night NONE would have kept 1 in the
            // example.
            pushCode += position0 * (curPushCode % 10);
        } else if (Push.AllowPushNotification.ON == nightNotice) {
            pushCode += position0;
        }

        pushCode += PUSH_ROOT;

        return pushCode;
    }

    /**
     * Global form: the null world makes the NONE digits come from the player's global flag.
     */
    public int generateAllowCode(Push.AllowPushNotification notice, Push.AllowPushNotification game, Push.AllowPushNotification nightNotice) {
        return generateAllowCode(null, notice, game, nightNotice);
    }

    /**
     * Reverses generateAllowCode for one world by subtracting 1000000 and testing each decimal
     * digit for non-zero. Example: 1000110 leaves 110, which gives notice ON (110 / 100 = 1), game
     * ON (11 % 10 = 1) and night notice OFF (110 % 10 = 0).
     */
    private Push.WorldAllowPushNotification createWorldAllowPushNotification(String world, int allowcode) {
        int newPushCode = allowcode - 1000000;

        Push.AllowPushNotification notice = Push.AllowPushNotification.OFF;
        Push.AllowPushNotification game = Push.AllowPushNotification.OFF;
        Push.AllowPushNotification nightNotice = Push.AllowPushNotification.OFF;

        int position2 = 100;
        // The hundreds test has no % 10, so any remainder of 100 or more turns notice ON.
        if (0 != newPushCode / position2)
            notice = Push.AllowPushNotification.ON;

        int position1 = 10;
        if (0 != (newPushCode / position1) % 10)
            game = Push.AllowPushNotification.ON;

        int position0 = 1;
        if (0 != (newPushCode / position0) % 10)
            nightNotice = Push.AllowPushNotification.ON;

        return new Push.WorldAllowPushNotification(world, notice, game, nightNotice);
    }

    /**
     * Fetches the device record registered for this device key from the push server and hands back
     * its device object. Each precondition failure gets its own result code and a null object.
     */
    public void getPushInfo(Context context, final GetRegistedDataListener getRegistedDataListener) {
        if(false==Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            if (null != getRegistedDataListener) {
                Result result = new Result(196611,
                        "usePush is false. If you use this API, set usePush true first");
                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != getRegistedDataListener) {
                Result result = new Result(65537, "Not initialized");
                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != getRegistedDataListener) {
                Result result = new Result(196610, "Context is null");
                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "pushUrl is null");
            if (null != getRegistedDataListener) {
                Result result = new Result(196610, "pushUrl is null");
                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        // The device key is derived as in updatePush: the Android ID first, then the session
        // device key. Only when both are empty does the call fail.
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String androidID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidID)) {
            Log.w(TAG, "getPushInfo. AndroidID is null");
            androidID = sessionImpl.getDeviceKey();
        }
        String deviceKey = androidID;

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            if (null != getRegistedDataListener) {
                Result result = new Result(196610, "deviceKey is null");
                getRegistedDataListener.onReceived(result, null);
            }
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String message) {
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(message);
                        // A missing errorCode defaults to -1, so a reply without it counts as a
                        // server error, not a success.
                        int errorCode = root.optInt("errorCode", -1);
                        if (0 == errorCode) {
                            // getJSONObject throws when the device key is absent, which leads to
                            // the JSONException branch and code 196613.
                            JSONObject pushInfo = root.getJSONObject("device");

                            Log.i(TAG, "pushInfo : " + pushInfo);
                            getRegistedDataListener.onReceived(result, pushInfo);
                        } else {
                            Result errorResult = new Result(65538, "get push data server error. errorCode : " + errorCode);
                            getRegistedDataListener.onReceived(errorResult, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, e.getMessage());
                        getRegistedDataListener.onReceived(errorResult, null);
                    }
                } else {
                    getRegistedDataListener.onReceived(result, null);
                }
            }
        };

        PushNetwork.getDevicesV3(pushUrl, deviceKey, listener);
    }

    /**
     * Sends a push message from the session player to the listed players through the game-scoped
     * message endpoint. Configuration, initialization, context, game code, URL, token, message and
     * recipients are checked in that order, each with its own detail code.
     */
    public void sendPush(Context context, final String message, final List<String> toPlayerIDList,
                         final Map<String, Object> extras, Push.SendPushNotificationListener sendPushNotificationListener) {
        if(false==Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(196611, -109103,
                        "usePush is false. If you use this API, set usePush true first"));
            }
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(65537, -109002, "Not initialized"));
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(196610, -109003, "Context is null"));
            }
            return;
        }

        String gameCode = Configuration.getGameCode();
        if(TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(196609, -109104, "gameCode is null"));
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "pushUrl is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(196609, -109002, "pushUrl is null"));
            }
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        String gameToken = sessionImpl.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            if (null != sendPushNotificationListener) {
                sendPushNotificationListener.onSend(new Result(196609, -109001, "gameToken is null"));
            }
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "pushMessage is null or size 0");
            if (null != sendPushNotificationListener) {
                Result result = new Result(196610, -109100, "pushMessage is null or size 0");
                sendPushNotificationListener.onSend(result);
            }
            return;
        }

        if (null == toPlayerIDList || 0 == toPlayerIDList.size()) {
            Log.e(TAG, "toPlayerIDList is null or size 0");
            if (null != sendPushNotificationListener) {
                Result result = new Result(196610, -109101, "toPlayerIDList is null or size 0");
                sendPushNotificationListener.onSend(result);
            }
            return;
        }

        // final because the response callback reads the to entry back out of it.
        final Map<String, String> params = new HashMap<String, String>();
        JSONObject jsonMessage = new JSONObject();
        try {
            // Extras are added after alert, so an extras entry with the key alert replaces the
            // message text.
            jsonMessage.put("alert", message);

            if (null != extras) {
                for (String key : extras.keySet()) {
                    jsonMessage.put(key, extras.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringBuffer stringBuffer = new StringBuffer();
        // Joins recipients with commas only between entries; for example, [p1, p2] becomes p1,p2.
        for (String playerID : toPlayerIDList) {
            if (0 != stringBuffer.length()) {
                stringBuffer.append(",");
            }
            stringBuffer.append(playerID);
        }

        // userKey is the sender's player ID, to is the joined recipient list, and message is the
        // JSON text built above.
        params.put("userKey", sessionImpl.getPlayerID());
        params.put("to", stringBuffer.toString());
        params.put("message", jsonMessage.toString());

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String message) {
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(message);
                        int errorCode = root.optInt("errorCode", -1);
                        String errorMessage = root.optString("errorMessage");

                        if (0 == errorCode) {
                            sendPushNotificationListener.onSend(result);

                            // After a successful send, the to value is split again with spaces
                            // removed, and one log event is recorded per recipient.
                            String[] playerIDs = params.get("to").replace(" ", "").split(",");
                            for (String playerID : playerIDs) {
                                ZalvovanLog.sendPush(playerID);
                            }
                        } else {
                            // The server's own errorCode is kept as the detail code, and its
                            // errorMessage goes into the text.
                            Result errorResult = new Result(65538, errorCode, "send push error. erorrCode : " + errorCode + ", erorMessage : " + errorMessage);
                            sendPushNotificationListener.onSend(errorResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, -109004, e.getMessage());
                        sendPushNotificationListener.onSend(errorResult);
                    }

                } else {
                    sendPushNotificationListener.onSend(result);
                }
            }
        };

        PushNetwork.postMessagesInGame(pushUrl, gameCode, params, gameToken, httpAsyncTaskListener);
    }

    /**
     * Schedules a one-shot alarm that starts the local push service after second seconds. It
     * returns the generated ID needed to cancel it, or -1 when the notification is switched off,
     * the time is before now, or the alarm is refused.
     */
    public int setLocalNotification(Context context, int second, String message, int notificationID, String soundFileName, Map<String, Object> extras) {
        if (!isCanUseLocalNotification(context, notificationID)) {
            Log.d(TAG, new StringBuffer("Can not excute setLocalNotification. cause of setting.\n")
                    .append("notificationId=").append(notificationID).append(", isUse=false").toString());
            return -1;
        }

        Intent intent = null;
        // A service class named by manifest meta-data replaces LocalPushService, and an unloadable
        // name falls back to the default. cancelLocalNotification resolves the class the same way
        // so that its intent matches this one.
        String customPushService = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        if (TextUtils.isEmpty(customPushService)) {
            intent = new Intent(context, LocalPushService.class);
        } else {
            try {
                intent = new Intent(context, Class.forName(customPushService));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");
                intent = new Intent(context, LocalPushService.class);
            }
        }

        intent.putExtra("message", message);
        intent.putExtra("notificationId", notificationID);
        intent.putExtra("soundFileName", soundFileName);

        // Extras keep their type only for String, Integer, Long and Boolean. Any other value,
        // including null, is stored as its String.valueOf text.
        if (null != extras) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    intent.putExtra(key, ((Long) value).longValue());
                } else if (value instanceof Boolean) {
                    intent.putExtra(key, ((Boolean) value).booleanValue());
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        }
        // The generated ID becomes the PendingIntent request code. This keeps alarms from separate
        // calls distinct, because intents that differ only in extras would otherwise resolve to
        // the same PendingIntent.
        int localNotificationID = generateLocalNotificationID(context);

        PendingIntent pendingIntent = PendingIntent.getService(context, localNotificationID, intent, 0);

        long currentTimeMillis = System.currentTimeMillis();
        // second is widened to long before multiplying; for example, 3600 gives a trigger 3600000
        // ms after now.
        long triggerAtMillis = currentTimeMillis + (second * 1000L);

        // Any trigger earlier than now, such as one from a negative second, returns -1. The ID
        // counter has already been advanced by that point.
        if (currentTimeMillis > triggerAtMillis) {
            Log.e(TAG, "Can not excute setLocalNotification. cause of paramter[sec]. sec is too big.");
            return -1;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device when the trigger is reached.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
            return -1;
        }

        Log.d(TAG, new StringBuffer("alarmManager setting.\n")
                .append("currentTimeMillis : ").append(currentTimeMillis).append('\n')
                .append("triggerAtMillis : ").append(triggerAtMillis).append('\n')
                .append("localNotificationID : ").append(localNotificationID).toString());

        return localNotificationID;
    }

    /**
     * Schedules the local notification as a JobScheduler job whose job ID is the generated local
     * ID, with message and extras in a PersistableBundle. It returns that ID, or -1 if switched
     * off, -2 with no activity, -3 with no scheduler, -4 at the pending-job limit, and -5 if the
     * scheduler refuses.
     */
    public int setLocalNotificationWithJobScheduler(Context context, int second,
                                                    String message,
                                                    int notificationID,
                                                    Map<String, Object> extras) {
        if (!isCanUseLocalNotification(context, notificationID)) {
            if (Configuration.getUseLog()) {
                Log.d(TAG, String.format(Locale.US, "Can not excute setLocalNotification. cause of setting.\nnotificationId=%d, isUse=false", notificationID));
            }
            return -1;
        }

        int localNotificationID = generateLocalNotificationID(context);
        // The deadline window, in seconds, comes from the session URL value named deadline. A
        // number from 0 to 600 is used as is, one outside that range falls back to 60, and
        // unparseable text keeps the default of 60.
        String deadlineString = SessionImpl.getInstance().getUrl("deadline");
        int deadline = 60;
        if (!TextUtils.isEmpty(deadlineString)) {
            try {
                deadline = Integer.parseInt(deadlineString);
                if (deadline < 0 || deadline > 10 * 60) {
                    deadline = 60;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        JobInfo.Builder builder = null;
        builder = new JobInfo.Builder(localNotificationID, mServiceComponent);
        // Example: second 30 with deadline 60 gives a minimum latency of 30000 ms and an override
        // deadline of 90000 ms, so the job runs between 30 and 90 seconds from now.
        builder.setMinimumLatency(second * 1000);
        builder.setOverrideDeadline((second + deadline) * 1000);
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            // Persistence across reboots is requested only when RECEIVE_BOOT_COMPLETED is granted,
            // because JobScheduler requires that permission for persisted jobs.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
                builder.setPersisted(true);
            } else {
                builder.setPersisted(false);
            }

            // Unlike setLocalNotification, null extras values are skipped here, and no sound file
            // name is passed to the job.
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("message", message);
            persistableBundle.putInt("notificationId", notificationID);
            if (null != extras) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (null == value) {
                        continue;
                    }
                    if (value instanceof String) {
                        persistableBundle.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        persistableBundle.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        persistableBundle.putLong(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        persistableBundle.putBoolean(key, (Boolean) value);
                    } else {
                        persistableBundle.putString(key, String.valueOf(value));
                    }
                }
            }
            builder.setExtras(persistableBundle);

            Log.d(TAG, "Scheduling job");
            if (activity != null) {
                JobScheduler tm = (JobScheduler) activity
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (tm != null) {
                    // Scheduling stops once the app already has 100 pending jobs, counting every
                    // pending job of the app, not only those scheduled here.
                    if (tm.getAllPendingJobs().size() < 100) {
                        int schedule = tm.schedule(builder.build());
                        // 1 is JobScheduler.RESULT_SUCCESS; any other result returns -5.
                        if (1 == schedule) {
                            if (Configuration.getUseLog()) {
                                Log.d(TAG, String.format(Locale.US, "JobScheduler setting.\nsetMinimumLatency : %d \nsetOverrideDeadline : %d \nlocalNotificationID : %d", second, second + deadline, localNotificationID));
                            }
                            return localNotificationID;
                        } else {
                            Log.d(TAG, "jobScheduler result is failure.");
                            return -5;
                        }
                    } else {
                        Log.d(TAG, "Apps may not schedule more than 100 distinct jobs");
                        return -4;
                    }
                } else {
                    Log.d(TAG, "jobScheduler is null");
                    return -3;
                }
            } else {
                Log.d(TAG, "activity is null");
                return -2;
            }
        } else {
            Log.d(TAG, "activity is null");
            return -2;
        }
    }

    /**
     * Rebuilds the same service intent and request code that setLocalNotification used, so the
     * PendingIntent matches and its alarm is cancelled. It returns true whether or not such an
     * alarm existed.
     */
    public boolean cancelLocalNotification(Context context, int localNotificationID) {
        Intent intent = null;
        String customPushService = Utils.getMetaDataString(context, "net.zalvovan.local.push.custom");
        if (TextUtils.isEmpty(customPushService)) {
            intent = new Intent(context, LocalPushService.class);
        } else {
            try {
                intent = new Intent(context, Class.forName(customPushService));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "set Zalvovan LocalPushService");

                intent = new Intent(context, LocalPushService.class);
            }
        }

        PendingIntent pendingIntent = PendingIntent.getService(context, localNotificationID, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Log.v(TAG, "Cancel local notification success");

        return true;
    }

    /**
     * Cancels the job whose job ID equals the local notification ID. It needs a current activity
     * to reach JobScheduler and returns false without one.
     */
    public boolean cancelLocalNotificationWithJobScheduler(int localNotificationID) {
        String text = "";
        Activity activity = ActivityManager.getInstance().getActivity();
        if (null != activity) {
            JobScheduler tm = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (null != tm) {
                tm.cancel(localNotificationID);
                Log.v(TAG, "Cancel local notification success");
                return true;
            } else {
                text = "Cancel local notification failed. job scheduler is null";
            }
        } else {
            text = "Cancel local notification failed. activity is null";
        }
        Log.v(TAG, text);
        return false;
    }

    /**
     * Removes every notification the app is currently showing, not only local pushes scheduled
     * here.
     */
    public void deleteAllNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Sends the three allow switches for userKey to the push server and, on a confirmed success,
     * stores the matching allow code locally. The listener is called on every path without a null
     * check, so it must not be null.
     */
    public void requestUpdateAllowPush(Context context, final String userKey, final Push.AllowPushNotification notice, final Push.AllowPushNotification game,
                                       final Push.AllowPushNotification nightNotice, String gameToken,
                                       final Push.SetAllowPushNotificationListener listener) {
        if(false==Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            listener.onSet(new Result(196611, -110102,
                    "usePush is false. If you use this API, set usePush true first"));
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            listener.onSet(new Result(65537, -110002, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            listener.onSet(new Result(196610, -110003, "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.w(TAG, "pushUrl is null");
            listener.onSet(new Result(196609, -110002, "pushUrl is null"));
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.w(TAG, "userKey is null");
            listener.onSet(new Result(196609, -110103, "userKey is null"));
            return;
        }

        if(TextUtils.isEmpty(gameToken)) {
            Log.w(TAG, "gameToken is null");
            listener.onSet(new Result(196609, -110001, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            listener.onSet(new Result(65538, -110100,
                    "registrationId is null"));
            return;
        }

        // At least one switch must be ON or OFF; with all three NONE, the request is refused
        // before any network call.
        if (Push.AllowPushNotification.NONE == notice && Push.AllowPushNotification.NONE == game && Push.AllowPushNotification.NONE == nightNotice) {
            Log.e(TAG, "Notice push, game push, night notice push is none");
            listener.onSet(new Result(65538, -110101,
                    "Notice push, game push, night notice push is none"));
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener taskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String message) {
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(message);

                        if (true == root.optBoolean("success")) {
                            // NONE switches keep their digit from the session player's stored
                            // flag. For example, notice ON, game NONE and night OFF over a stored
                            // 1000011 give 100 + 10 + 0 + 1000000 = 1000110.
                            int pushAllowFlag = generateAllowCode(notice, game, nightNotice);

                            PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
                            sharedPreferencesStorage.savePushAllowFlag(userKey, pushAllowFlag);

                            listener.onSet(result);
                        } else {
                            // Without success the server's errorCode becomes the detail code, and
                            // -1 is used when it is missing.
                            int errorCode = root.optInt("errorCode", -1);

                            Result errorResult = new Result(65538, errorCode, "Push update error code : " + errorCode);
                            listener.onSet(errorResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, -110004, e.getMessage());
                        listener.onSet(errorResult);
                    }
                } else {
                    // A failed HTTP result is wrapped with code 65538 and detail -110000 instead
                    // of being passed through.
                    Result errorResult = new Result(65538, -110000, "Push update error " + result);
                    listener.onSet(errorResult);
                }
            }
        };

        PushNetwork.postAllowPush(pushUrl, registrationId, notice, game, nightNotice, userKey, gameToken, Utils.getAppVersion(context), taskListener);
    }

    /**
     * Sends allow codes keyed by world ID to the columbusPushUrl endpoint. When the server
     * confirms success, it stores the same map under the session player.
     */
    public void requestUpdateWorldsAllowPush(Context context, final List<Push.WorldAllowPushNotification> worldAllowPushNotifications,
                                             final Push.SetWorldsAllowPushNotificationListener listener) {
        String url = SessionImpl.getInstance().getUrl("columbusPushUrl");

        if(false==Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            listener.onSet(new Result(196611, -112102,
                    "usePush is false. If you use this API, set usePush true first"));
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Not initialized");
            if (null != listener) {
                listener.onSet(new Result(65537, -112002, "Not initialized"));
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            listener.onSet(new Result(196610, -112003, "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            listener.onSet(new Result(65538, -112100,
                    "registrationId is null"));
            return;
        }

        if (null == worldAllowPushNotifications || 0 == worldAllowPushNotifications.size()) {
            Log.e(TAG, "worldAllowPushNotifications is null or empty");
            listener.onSet(new Result(196610, -112101,
                    "worldAllowPushNotifications is null or empty"));
            return;
        }

        // Entries without a world ID are skipped. A world listed twice keeps the code from its
        // last entry, because HashMap.put replaces the earlier one.
        final Map<String, Object> allowMap = new HashMap<String, Object>();
        for (Push.WorldAllowPushNotification worldAllowPushNotification : worldAllowPushNotifications) {
            String worldID = worldAllowPushNotification.getWorldID();
            if (TextUtils.isEmpty(worldID)) {
                Log.e(TAG, "worldID is null or empty. skip...");
                continue;
            }

            // Each code is built against that world's stored flag, so NONE keeps the world's
            // current digit, or 1 when nothing is stored.
            int allowCode = generateAllowCode(worldID, worldAllowPushNotification.getNotice(), worldAllowPushNotification.getGame(), worldAllowPushNotification.getNightNotice());
            allowMap.put(worldID, allowCode);
        }

        // Created before the request so the response callback can save the map without touching
        // the caller's context.
        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

        HttpAsyncTask.HttpAsyncTaskListener taskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String message) {
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(message);

                        if (true == root.optBoolean("success", false)) {
                            sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), allowMap);

                            listener.onSet(result);
                        } else {
                            // On failure, resultData is used as the error text, and the server's
                            // errorCode, 0 when missing, as the detail code.
                            String resultData = root.optString("resultData");
                            int errorCode = root.optInt("errorCode");

                            Result errorResult = new Result(65538, errorCode, resultData);
                            listener.onSet(errorResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, -112004, e.getMessage());
                        listener.onSet(errorResult);
                    }
                } else {
                    Result errorResult = new Result(65538, -112000, "Push update error " + result);
                    listener.onSet(errorResult);
                }
            }
        };

        PushNetwork.postWorldsAllowPush(url, registrationId, allowMap, taskListener);
    }

    /**
     * Reads the three allow switches for userKey from the push server. Every failure path still
     * reports OFF for all three, so callers must check the Result before trusting the values.
     */
    public void requestAllowPush(Context context, final String userKey, final Push.GetAllowPushNotificationListener listener) {
        if (false == Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            if (null != listener) {
                listener.onGet(new Result(196611, -111102,
                                "usePush is false. If you use this API, set usePush true first"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            if (null != listener) {
                listener.onGet(new Result(65537, -111002, "Not initialized"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != listener) {
                listener.onGet(new Result(196610, -111003, "Context is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (TextUtils.isEmpty(pushUrl)) {
            Log.e(TAG, "push url is null");
            if (null != listener) {
                listener.onGet(new Result(196610, -111002, "push url is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            if (null != listener) {
                listener.onGet(new Result(196610,
                                -111100, "registrationId is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "userKey is null");
            if (null != listener) {
                listener.onGet(new Result(196610, -111103, "userKey is null"),
                        Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
            }
            return;
        }

        HttpAsyncTask.HttpAsyncTaskListener taskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String message) {
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(message);

                        if (true == root.optBoolean("success", false)) {
                            // A key missing inside resultData reads as false and so as OFF, while
                            // a missing resultData object leads to the JSONException branch.
                            JSONObject resultData = root.getJSONObject("resultData");

                            Push.AllowPushNotification notice = Push.AllowPushNotification.OFF;
                            if (resultData.optBoolean("allowNoticePush", false)) {
                                notice = Push.AllowPushNotification.ON;
                            }

                            Push.AllowPushNotification game = Push.AllowPushNotification.OFF;
                            if (resultData.optBoolean("allowGamePush", false)) {
                                game = Push.AllowPushNotification.ON;
                            }

                            Push.AllowPushNotification nightNotice = Push.AllowPushNotification.OFF;
                            if (resultData.optBoolean("allowNightNoticePush", false)) {
                                nightNotice = Push.AllowPushNotification.ON;
                            }

                            listener.onGet(result, notice, game, nightNotice);
                        } else {
                            int errorCode = root.optInt("errorCode");

                            Result errorResult = new Result(65538, errorCode,
                                    "get allow push server error. errorCode : " + errorCode);
                            listener.onGet(errorResult,
                                    Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, -111004, e.getMessage());
                        listener.onGet(errorResult,
                                Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
                    }
                } else {
                    listener.onGet(result,
                            Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF, Push.AllowPushNotification.OFF);
                }
            }
        };

        PushNetwork.getAllowPush(pushUrl, registrationId, userKey, taskListener);
    }

    /**
     * Reads per-world allow codes from the columbusPushUrl endpoint, turns each into a
     * WorldAllowPushNotification, and saves every resolved code locally for the session player.
     */
    public void requestWorldsAllowPush(Context context, final Push.GetWorldsAllowPushNotificationListener listener) {
        String url = SessionImpl.getInstance().getUrl("columbusPushUrl");

        if (false == Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            if (null != listener) {
                Result result = new Result(196611, -113101,
                        "usePush is false. If you use this API, set usePush true first");
                listener.onGet(result, null);
            }
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Not initialized");
            if (null != listener) {
                Result result = new Result(65537, -113002, "Not initialized");
                listener.onGet(result, null);
            }
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            if (null != listener) {
                Result result = new Result(196610,
                        -113100, "registrationId is null");
                listener.onGet(result, null);
            }
            return;
        }
        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != listener) {
                Result result = new Result(196610, -113003,
                        "Context is null");
                listener.onGet(result, null);
            }
            return;
        }

        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());

        HttpAsyncTask.HttpAsyncTaskListener taskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String message) {
                if (result.isSuccess()) {
                    try {
                        JSONObject root = new JSONObject(message);

                        if (true == root.optBoolean("success")) {
                            JSONObject resultData = root.getJSONObject("resultData");

                            // Utils.toMap turns resultData into a map from world ID to its allow
                            // code, read below as an Integer.
                            Map<String, Object> worldsAllowPush = Utils.toMap(resultData);
                            List<Push.WorldAllowPushNotification> worldAllowPushNotificationList = new ArrayList<Push.WorldAllowPushNotification>();

                            for (String world : worldsAllowPush.keySet()) {
                                // A world whose server code is null or 0 inherits the player's
                                // global flag. For example, a global 1000101 with a world value of
                                // 0 yields notice ON, game OFF and night notice ON.
                                int pushAllowFlag = sharedPreferencesStorage.loadPushAllowFlag(SessionImpl.getInstance().getPlayerID());
                                if (null != worldsAllowPush.get(world) && 0 != (Integer) worldsAllowPush.get(world)) {
                                    pushAllowFlag = (Integer) worldsAllowPush.get(world);
                                }

                                Push.WorldAllowPushNotification worldAllowPushNotification = createWorldAllowPushNotification(world, pushAllowFlag);
                                worldAllowPushNotificationList.add(worldAllowPushNotification);

                                // The resolved code, including an inherited one, is written back
                                // as that world's stored flag, so later generateAllowCode calls
                                // for the world start from it.
                                sharedPreferencesStorage.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), world, pushAllowFlag);
                            }

                            listener.onGet(result, worldAllowPushNotificationList);
                        } else {
                            String resultThrowable = root.optString("resultData");
                            int errorCode = root.optInt("errorCode");

                            Result errorResult = new Result(65538, errorCode, resultThrowable);
                            listener.onGet(errorResult, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, -113004, e.getMessage());
                        listener.onGet(errorResult, null);
                    }
                } else {
                    Result errorResult = new Result(65538, -113000, "Push request error " + result);
                    listener.onGet(errorResult, null);
                }
            }
        };

        PushNetwork.getWorldAllowPush(url, registrationId, taskListener);
    }

    public boolean getIsUsePushUi() {
        return isUsePushUi;
    }

    public void setIsForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
    }

    public void setIsUsePushUi(boolean isUsePushUi) {
        this.isUsePushUi = isUsePushUi;
    }

    /**
     * Parses the saved JSON array of objects with isUse and notificationID. Entries parsed before
     * a JSONException stay in the list, so only the items from the failing one onward are dropped.
     */
    private static List<Push.UsePush> getUsePushList(Context context) {

        PushDataManager sharedPreferencesStorage = new PushDataManager(context);
        String useLocalNotifications = sharedPreferencesStorage.loadUseLocalNotifications();
        List<Push.UsePush> usePushList = new ArrayList<Push.UsePush>();

        if (!TextUtils.isEmpty(useLocalNotifications)) {
            try {
                JSONArray jO = new JSONArray(useLocalNotifications);

                for (int i = 0; i < jO.length(); i++) {
                    JSONObject item = jO.getJSONObject(i);
                    boolean isUse = item.getBoolean("isUse");
                    int notificationID = item.getInt("notificationID");
                    Push.UsePush usePush = new Push.UsePush(notificationID, isUse);
                    usePushList.add(usePush);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return usePushList;
    }

    /**
     * gets the initialize callback  listener
     *
     * @return InitializeListener
     */
    public InitializeListener getInitializeListener() {
        return initializeListener;
    }

    /**
     * gets the gcm registration ID string
     *
     * @return registrationId string
     */
    public String getRegistrationId() {
        return registrationId;
    }

    /**
     * Sets the time to not receive a notification
     *
     * @param ignoreStartHour ignores the notice from this time
     * @param ignoreEndHour   to ignore notice time until
     */
    public void setIgnoreTime(int ignoreStartHour, int ignoreEndHour) {
        // Values outside 0 to 24 are logged and replaced with 0; for example, (25, 6) stores start
        // 0 and end 6. 24 itself is accepted.
        if (0 > ignoreStartHour || 24 < ignoreStartHour) {
            Log.e(TAG, "Wrong value ignoreStartHour : " + ignoreStartHour + "\nset ignoreStartHour 0");
            ignoreStartHour = 0;
        }

        if (0 > ignoreEndHour || 24 < ignoreEndHour) {
            Log.e(TAG, "Wrong value ignoreEndHour : " + ignoreEndHour + "\nset ignoreEndHour 0");
            ignoreEndHour = 0;
        }

        this.ignoreStartHour = ignoreStartHour;
        this.ignoreEndHour = ignoreEndHour;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("setIgnoreTime Called").append('\n');
        stringBuffer.append("ignoreStartHour : ").append(ignoreStartHour).append('\n');
        stringBuffer.append("ignoreEndHour : ").append(ignoreEndHour);

        Log.i(TAG, stringBuffer.toString());
    }

    /**
     * gets the end hour of ignore notice
     *
     * @return ignoreEndHour int
     */
    public int getIgnoreEndHour() {
        return ignoreEndHour;
    }

    /**
     * gets the start hour of ignore notice
     *
     * @return ignoreStartHour int
     */
    public int getIgnoreStartHour() {
        return ignoreStartHour;
    }

    /**
     * Clears the one-shot listener. Until a new one is assigned, as onCreatedSession does,
     * initialize only logs and returns.
     */
    public void setDefaultInitializeListener() {
        this.initializeListener = null;
    }

    /**
     * @param registrationId string
     */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    /**
     * Initialize
     *
     * @param context  Context
     */
    public void initialize(Context context) {
        // Public entry to initialization. It checks the context, the listener and the manifest
        // permissions before handing over to init. A missing listener stops it with only a log
        // line, because there is nobody to report to.
        if (null == context) {
            Log.e(TAG, "Context is null");
            if (null != initializeListener) {
                Result result = new Result(196610, "Context is null");
                initializeListener.onInitialized(result);
            }
            return;
        }

        if (null == initializeListener) {
            Log.e(TAG, "initializeListener is null");
            return;
        }

        // A permission failure is reported with 196612, and init is never reached, so no token or
        // URL is resolved.
        if(!checkPermission(context)) {
            Log.e(TAG, "Permission is required");

            if (null != initializeListener) {
                Result result = new Result(196612, "Permission is required");
                initializeListener.onInitialized(result);
            }
            return;
        }

        init(context);
    }

    /**
     * Answers synchronously from local storage with code 0; the listener must not be null.
     */
    public void getUseLocalPushNotificationList(Context context, Push.GetUsePushNotificationListListener listener) {
        List<Push.UsePush> usePushList = getUsePushList(context);
        listener.onGet(new Result(0, "Success"), usePushList);
    }

    /**
     * Saves the on or off switch for one local notification ID, which isCanUseLocalNotification
     * consults before each scheduling call. The listener is called synchronously and must not be
     * null.
     */
    public void setUseLocalPushNotification(Context context, boolean isUse, int notificationID, Push.SetUsePushNotificationListener listener) {
        PushDataManager sharedPreferencesStorage = new PushDataManager(context);

        sharedPreferencesStorage.saveUseLocalNotifications(isUse, notificationID);

        Log.d(TAG, new StringBuffer("Saved usePushNotification use : ").append(isUse)
                .append(", notificationID : ").append(notificationID).toString());

        listener.onSet(new Result(0, "Success"));
    }

    /**
     * Shortcut that sends the update operate type.
     */
    public void updatePushInfo(final Context context, final String userKey, final int pushAllowFlag,
                               final String deviceKey, String gameToken, final UpdatePushListener updatePushListener) {
        updatePushInfo(context, userKey, pushAllowFlag, deviceKey, gameToken, NM_PUSH_OPERATE_TYPE_UPDATE, updatePushListener);
    }

    /**
     * Registers or removes this device with the push server under userKey, with the session world.
     * The request is skipped, and success reported, when the push info string equals the last
     * saved one, the world flag state already fits the operation, and no forced update is set.
     */
    public void updatePushInfo(final Context context, final String userKey, final int pushAllowFlag,
                               final String deviceKey, String gameToken, final String operateType,
                               final UpdatePushListener updatePushListener) {
        if(false==Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            responseOnUpdate(updatePushListener,
                    new Result(196611, "usePush is false. If you use this API, set usePush true first"));
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            responseOnUpdate(updatePushListener, new Result(65537, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            responseOnUpdate(updatePushListener, new Result(196610, "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            responseOnUpdate(updatePushListener, new Result(196609, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "userKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "deviceKey is null"));
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            responseOnUpdate(updatePushListener, new Result(65538, "registrationId is null"));
            return;
        }

        if (TextUtils.isEmpty(operateType)) {
            Log.e(TAG, "operateType is null");
            responseOnUpdate(updatePushListener, new Result(65538, "operateType is null"));
            return;
        }

        // The locale is recorded here so onConfigurationChanged can detect a later change and
        // re-register.
        language = Locale.getDefault().toString();

        SessionImpl sessionImpl = SessionImpl.getInstance();
        // Log string
        final String pushInfo = "SDKVersion=" + Configuration.getSDKVersion()
                + ",PlayerID=" + userKey
                + ",RegistrationID=" + registrationId
                + ",AppVersion=" + Utils.getAppVersion(context)
                + ",Locale=" + language
                + ",CountryCode=" + sessionImpl.getCountryCode()
                + ",JoinedCountryCode=" + sessionImpl.getJoinedCountryCode()
                + ",Region=" + sessionImpl.getRegion()
                + ",TimeZone=" + Utils.getTimeZoneOnLog();
        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
        // The pushInfo string built above is the change detector. An empty stored value leaves
        // isEqualsPushInfo false, so a first registration is always sent.
        String loadPushInfo = sharedPreferencesStorage.loadPushInfo();
        boolean isEqualsPushInfo = false;

        if (!TextUtils.isEmpty(loadPushInfo)) {
            isEqualsPushInfo = pushInfo.equals(loadPushInfo);
        }

        final String world = sessionImpl.getWorld();
        boolean isEqualsPushAllowFlag = true;

        // Without a world the flag check stays true. With one, an update counts as done when a
        // world flag is already stored, and a delete counts as done when none is stored.
        if (null != world) {
            if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                isEqualsPushAllowFlag = sharedPreferencesStorage.isContainPushAllowFlag(userKey, world) ? true : false;
            } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                isEqualsPushAllowFlag = sharedPreferencesStorage.isContainPushAllowFlag(userKey, world) ? false : true;
            }
        }

        // All three conditions must hold to skip; a change in any pushInfo field, such as locale
        // or app version, sends the request.
        if (!isForceUpdate && isEqualsPushInfo && isEqualsPushAllowFlag) {

            Log.v(TAG, pushInfo + '\n'
                    + "all data is equals. not updated");

            responseOnUpdate(updatePushListener, new Result(0, "Success"));
        } else {
            HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String message) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject root = new JSONObject(message);
                            int errorCode = root.optInt("errorCode", -1);
                            if (0 == errorCode) {
                                // State is saved only after errorCode 0, so a failed request keeps
                                // the old push info and the next update sends again.
                                sharedPreferencesStorage.saveRegistrationId(registrationId);
                                sharedPreferencesStorage.savePushInfo(pushInfo);
                                if (null != world) {
                                    if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)
                                            && !sharedPreferencesStorage.isContainPushAllowFlag(userKey, world)) {
                                        // A newly registered world gets 1000110, which
                                        // createWorldAllowPushNotification reads as notice ON,
                                        // game ON and night notice OFF. A delete replaces an
                                        // existing world flag with -1.
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, world, 1000110);
                                    } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)
                                            && sharedPreferencesStorage.isContainPushAllowFlag(userKey, world)) {
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, world, -1);
                                    }
                                }

                                responseOnUpdate(updatePushListener, result);
                                // The log event is recorded only for requests actually sent and
                                // accepted, not for skipped ones.
                                ZalvovanLog.updatePush();
                            } else {
                                Result errorResult = new Result(65538, "Push update error code : " + errorCode);
                                responseOnUpdate(updatePushListener, errorResult);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Result errorResult = new Result(196613, e.getMessage());
                            responseOnUpdate(updatePushListener, errorResult);
                        }
                    } else {
                        Result errorResult = new Result(65538, "Push update error " + result);
                        responseOnUpdate(updatePushListener, errorResult);
                    }
                }
            };

            PushNetwork.postDevicesV3(pushUrl, registrationId, deviceKey, pushAllowFlag, userKey, gameToken, Utils.getAppVersion(context), operateType, world, listener);
        }
    }

    /**
     * Same checks, change detection and saving as the previous overload, but keyed by the given
     * worldId instead of the session world, and that worldId is what the server receives.
     */
    public void updatePushInfo(final Context context, final String userKey, final int pushAllowFlag,
                               final String deviceKey, String gameToken, final String operateType, final String worldId,
                               final UpdatePushListener updatePushListener) {
        if(false==Configuration.getUsePush()) {
            Log.e(TAG, "usePush is false. If you use this API, set usePush true first");
            responseOnUpdate(updatePushListener,
                    new Result(196611, "usePush is false. If you use this API, set usePush true first"));
            return;
        }

        if (!isExistPushUrl()) {
            Log.e(TAG, "Not initialized");
            responseOnUpdate(updatePushListener, new Result(65537, "Not initialized"));
            return;
        }

        if (null == context) {
            Log.e(TAG, "Context is null");
            responseOnUpdate(updatePushListener, new Result(196610, "Context is null"));
            return;
        }

        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "gameToken is null");
            responseOnUpdate(updatePushListener, new Result(196609, "gameToken is null"));
            return;
        }

        if (TextUtils.isEmpty(userKey)) {
            Log.e(TAG, "userKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "userKey is null"));
            return;
        }

        if (TextUtils.isEmpty(deviceKey)) {
            Log.e(TAG, "deviceKey is null");
            responseOnUpdate(updatePushListener, new Result(65538, "deviceKey is null"));
            return;
        }

        if (TextUtils.isEmpty(registrationId)) {
            Log.e(TAG, "registrationId is null");
            responseOnUpdate(updatePushListener, new Result(65538, "registrationId is null"));
            return;
        }

        if (TextUtils.isEmpty(operateType)) {
            Log.e(TAG, "operateType is null");
            responseOnUpdate(updatePushListener, new Result(65538, "operateType is null"));
            return;
        }

        language = Locale.getDefault().toString();

        SessionImpl sessionImpl = SessionImpl.getInstance();
        // Log string
        final String pushInfo = "SDKVersion=" + Configuration.getSDKVersion()
                + ",PlayerID=" + userKey
                + ",RegistrationID=" + registrationId
                + ",AppVersion=" + Utils.getAppVersion(context)
                + ",Locale=" + language
                + ",CountryCode=" + sessionImpl.getCountryCode()
                + ",JoinedCountryCode=" + sessionImpl.getJoinedCountryCode()
                + ",Region=" + sessionImpl.getRegion()
                + ",TimeZone=" + Utils.getTimeZoneOnLog();
        final PushDataManager sharedPreferencesStorage = new PushDataManager(context.getApplicationContext());
        String loadPushInfo = sharedPreferencesStorage.loadPushInfo();
        boolean isEqualsPushInfo = false;

        if (!TextUtils.isEmpty(loadPushInfo)) {
            isEqualsPushInfo = pushInfo.equals(loadPushInfo);
        }

        boolean isEqualsPushAllowFlag = true;
        if (null != worldId) {
            if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)) {
                isEqualsPushAllowFlag = sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldId) ? true : false;
            } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)) {
                isEqualsPushAllowFlag = sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldId) ? false : true;
            }
        }

        if (!isForceUpdate && isEqualsPushInfo && isEqualsPushAllowFlag) {

            Log.v(TAG, pushInfo + '\n'
                    + "all data is equals. not updated");

            responseOnUpdate(updatePushListener, new Result(0, "Success"));
        } else {
            HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String message) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject root = new JSONObject(message);
                            int errorCode = root.optInt("errorCode", -1);
                            if (0 == errorCode) {
                                sharedPreferencesStorage.saveRegistrationId(registrationId);
                                sharedPreferencesStorage.savePushInfo(pushInfo);
                                if (null != worldId) {
                                    if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_UPDATE)
                                            && !sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldId)) {
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, worldId, 1000110);
                                    } else if (operateType.equalsIgnoreCase(NM_PUSH_OPERATE_TYPE_DELETE)
                                            && sharedPreferencesStorage.isContainPushAllowFlag(userKey, worldId)) {
                                        sharedPreferencesStorage.savePushAllowFlag(userKey, worldId, -1);
                                    }
                                }

                                responseOnUpdate(updatePushListener, result);
                                ZalvovanLog.updatePush();
                            } else {
                                Result errorResult = new Result(65538, "Push update error code : " + errorCode);
                                responseOnUpdate(updatePushListener, errorResult);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Result errorResult = new Result(196613, e.getMessage());
                            responseOnUpdate(updatePushListener, errorResult);
                        }
                    } else {
                        Result errorResult = new Result(65538, "Push update error " + result);
                        responseOnUpdate(updatePushListener, errorResult);
                    }
                }
            };

            PushNetwork.postDevicesV3(pushUrl, registrationId, deviceKey, pushAllowFlag, userKey, gameToken, Utils.getAppVersion(context), operateType, worldId, listener);
        }
    }

    /**
     * Installs a one-shot listener that sends the update registration once initialization
     * succeeds, then starts initialization with the application context.
     */
    @Override
    public void onCreatedSession() {
        Log.d(TAG, "Push initialize");

        final Context context = ActivityManager.getInstance().getApplicationContext();
        initializeListener = new InitializeListener() {
            @Override
            public void onInitialized(Result result) {
                if (result.isSuccess()) {
                    updatePush(context, NM_PUSH_OPERATE_TYPE_UPDATE);
                }
            }
        };

        initialize(context);
    }

    /**
     * Re-sends the registration for the signed-in player, then stores the customized push URL
     * value from the session.
     */
    @Override
    public void onSignedSession() {
        updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        savePushCustomized();
    }

    @Override
    public void onUpdatedSession(int updatedType) {
        // Only updatedType 1, 3 or 4 triggers a re-registration; other values are ignored.
        if (3 == updatedType
                || 4 == updatedType
                || 1 == updatedType) {
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        }
    }

    /**
     * For action 2 with a worldID property, sends a delete registration for that world. The
     * property value is cast to String.
     */
    public void onUpdateSession(int action, Map<String, Object> properties) {
        if (action == 2 && properties.containsKey("worldID")) {
            String world = (String) properties.get("worldID");
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_DELETE, world);
        }
    }
    /**
     * Re-registers when the default locale differs from the one recorded at the last
     * updatePushInfo, so the server receives the new Locale field.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (language != null && !language.equals(Locale.getDefault().toString())) {
            updatePush(ActivityManager.getInstance().getApplicationContext(), NM_PUSH_OPERATE_TYPE_UPDATE);
        }
    }
    /**
     * Forgets the recorded locale, so configuration changes trigger nothing until updatePushInfo
     * records one again.
     */
    @Override
    public void onInitializedSession() {
        language = null;
    }
    /**
     * The remaining IRequest callbacks have no push work to do.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    @Override
    public void onStop() {

    }
    @Override
    public void onDestroy() {

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
