/*
 * Keeps one shared JSON object of standard fields (session identity, device, locale, time zone,
 * channel and extension values) that is attached to every log record. The constructor fills it
 * once, and the session, lifecycle and extension-cache callbacks each queue a Runnable on
 * LogManager.LogThread that compares fresh values with the stored ones and rewrites only those
 * that differ. When a task changes something it calls the registered RequiredLogEventListener.
 * Readers take either the serialized text or a parsed copy with a timestamp and unique key added,
 * so a log record never shares the live object.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequiredLog implements IRequest, LogExtensionCache.CacheEventListener {

    /**
     * Tag passed to Log.e when the Android ID cannot be read.
     */
    private static final String TAG = "RequiredLog";

    /**
     * Returns the single instance; the holder class is only initialized on the first call, so the
     * constructor runs then and the JVM's class-initialization rules make the creation happen once
     * even if several threads race.
     */
    public static RequiredLog getInstance() {
        return CRequiredLogHolder.instance;
    }

    private static class  CRequiredLogHolder {
        static final RequiredLog instance = new RequiredLog();
    }

    /**
     * Callback for code that caches the required fields; onUpdated is only called after a queued
     * task has actually changed, added or removed a value, not on every event.
     */
    public interface RequiredLogEventListener {
        void onUpdated();
    }

    /**
     * Private so that getInstance is the only way to obtain the object. Field initializers run
     * before this body, so requiredLogJSON already exists here even though it is declared further
     * down.
     */
    private RequiredLog() {

        Context context = ActivityManager.getInstance().getApplicationContext();

        try {
            // Without an application context the session and context-based values cannot be read,
            // so every session field gets an empty string; they are filled later when
            // onCreatedSession runs its refresh.
            if (context == null) {
                requiredLogJSON.put("I_CountryCD", new String());
                requiredLogJSON.put("I_PID", new String());
                requiredLogJSON.put("I_TID", new String());
                requiredLogJSON.put("I_GameVersion", new String());
                requiredLogJSON.put("I_UDID", new String());
                requiredLogJSON.put("I_PlatformADID", new String());
                requiredLogJSON.put("I_City", new String());
                requiredLogJSON.put("I_World", new String());
                requiredLogJSON.put("I_Region", new String());
                requiredLogJSON.put("I_JoinedCountryCode", new String());
            } else {
                requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                requiredLogJSON.put("I_UDID", getAndroidID(context));
                requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
                requiredLogJSON.put("I_City", getCity());
                requiredLogJSON.put("I_World", getWorld());
                requiredLogJSON.put("I_Region", getRegion());
                requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
            }

            // These device and configuration fields need no context and are set in both branches;
            // "100" for I_ChannelType is the same value getChannelTypeData returns when no channel
            // is connected.
            requiredLogJSON.put("I_OS", "1");
            requiredLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
            requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
            requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
            requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
            requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
            requiredLogJSON.put("I_ChannelType", "100");
            requiredLogJSON.put("I_ConnectIP", getClientIP());
            requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

            // Extension values are copied last, so an extension key that matches a built-in name
            // replaces the built-in value. The constructor does not register as a cache listener;
            // that happens at the end of the onCreatedSession task.
            Set<String> keys = LogExtensionCache.getInstance().keySet();
            for (String key : keys) {
                String value = LogExtensionCache.getInstance().get(key);
                if (value != null) {
                    requiredLogJSON.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreatedSession() {
        // The lock only covers building and queuing the task; the JSON is changed later, when
        // LogManager.LogThread runs the Runnable, not on the caller's thread.
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Rewrites every field unconditionally, including those the constructor left
                    // empty for lack of a context, and does not call the event listener.
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    try {
                        self.requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                        self.requiredLogJSON.put("I_OS", "1");
                        self.requiredLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                        self.requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                        self.requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                        self.requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                        self.requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                        self.requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                        self.requiredLogJSON.put("I_ChannelType", "100");
                        self.requiredLogJSON.put("I_ConnectIP", self.getClientIP());
                        self.requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                        self.requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                        self.requiredLogJSON.put("I_Region", self.getRegion());
                        self.requiredLogJSON.put("I_UDID", self.getAndroidID(context));
                        self.requiredLogJSON.put("I_PlatformADID", self.getAdvertisingID(context));
                        self.requiredLogJSON.put("I_JoinedCountryCode", self.getJoinedCountryCode());
                        self.requiredLogJSON.put("I_World", self.getWorld());
                        self.requiredLogJSON.put("I_City", self.getCity());
                        self.requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

                        Set<String> keys = LogExtensionCache.getInstance().keySet();
                        for (String key : keys) {
                            String value = LogExtensionCache.getInstance().get(key);
                            if (value != null) {
                                self.requiredLogJSON.put(key, value);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Registering only after the full refresh means extension-cache notifications
                    // begin once the session exists, and every later put, update or remove reaches
                    // notifyElementPut, notifyElementUpdated or notifyElementRemoved.
                    LogExtensionCache.getInstance().registerListener(self);
                }
            };
            LogManager.LogThread.getInstance().put(task);
        }
    }

    @Override
    public void onUpdatedSession(int actionCode) {
        synchronized (this) {
            final RequiredLog self = this;
            final int action = actionCode;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;
                    if (action == 1 || action == 2) {
                        try {
                            // The default "" matches what getWorld returns for a missing world, so
                            // an absent key and an empty session value compare equal and cause no
                            // update.
                            String oldValue = self.requiredLogJSON.optString("I_World", "");
                            String newValue = self.getWorld();
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put("I_World", newValue);
                                needToSendListener = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (action == 3 || action == 4) {
                        try {
                            String oldValue = self.requiredLogJSON.optString("I_Region", "");
                            String newValue = self.getRegion();
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put("I_Region", newValue);
                                needToSendListener = true;
                            }

                            oldValue = self.requiredLogJSON.optString("I_JoinedCountryCode", "");
                            newValue = self.getJoinedCountryCode();
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put("I_JoinedCountryCode", newValue);
                                needToSendListener = true;
                            }

                            // The default "100" matches the value getChannelTypeData returns when
                            // no channel is connected, so a missing key with no connected channels
                            // does not count as a change.
                            oldValue = self.requiredLogJSON.optString("I_ChannelType", "100");
                            newValue = self.getChannelTypeData();
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put("I_ChannelType", newValue);
                                needToSendListener = true;
                            }

                            oldValue = self.requiredLogJSON.optString("I_PID", "");
                            newValue = SessionImpl.getInstance().getPlayerID();
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put("I_PID", newValue);
                                needToSendListener = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (action == 5) {
                        try {
                            String oldValue = self.requiredLogJSON.optString("I_ChannelType", "100");
                            String newValue = self.getChannelTypeData();
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put("I_ChannelType", newValue);
                                needToSendListener = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The field is read when the task runs, so a listener set after the task was
                    // queued still gets the call.
                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };
            LogManager.LogThread.getInstance().put(task);
        }
    }

    @Override
    public void onInitializedSession() {
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;
                    try {
                        String oldValue = self.requiredLogJSON.optString("I_PID", "");
                        String newValue = SessionImpl.getInstance().getPlayerID();
                        if (!oldValue.equals(newValue)) {
                            self.requiredLogJSON.put("I_PID", newValue);
                            needToSendListener = true;
                        }

                        oldValue = self.requiredLogJSON.optString("I_ChannelType", "100");
                        newValue = "100";
                        if (!oldValue.equals(newValue)) {
                            self.requiredLogJSON.put("I_ChannelType", newValue);
                            needToSendListener = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };
            LogManager.LogThread.getInstance().put(task);
        }
    }

    @Override
    public void onSignedSession() {
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;

                    try {
                        String oldValue = self.requiredLogJSON.optString("I_Region", "");
                        String newValue = self.getRegion();
                        if (!oldValue.equals(newValue)) {
                            self.requiredLogJSON.put("I_Region", newValue);
                            needToSendListener = true;
                        }

                        oldValue = self.requiredLogJSON.optString("I_JoinedCountryCode", "");
                        newValue = self.getJoinedCountryCode();
                        if (!oldValue.equals(newValue)) {
                            self.requiredLogJSON.put("I_JoinedCountryCode", newValue);
                            needToSendListener = true;
                        }

                        oldValue = self.requiredLogJSON.optString("I_ChannelType", "100");
                        newValue = self.getChannelTypeData();
                        if (!oldValue.equals(newValue)) {
                            self.requiredLogJSON.put("I_ChannelType", newValue);
                            needToSendListener = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };
            LogManager.LogThread.getInstance().put(task);
        }
    }

    /**
     * Shared state changed by the queued tasks and read through getRequiredLogElements; keys are
     * the I_ field names plus any extension-cache keys.
     */
    private JSONObject requiredLogJSON = new JSONObject();
    private RequiredLogEventListener requiredLogEventListener;

    /**
     * Holds one listener; a second call replaces the first, and passing null silences the
     * notifications.
     */
    public void setRequiredLogEventListener(RequiredLogEventListener listener) {
        requiredLogEventListener = listener;
    }

    /**
     * Serializes under the instance lock, so the text returned is a snapshot that later edits to
     * requiredLogJSON cannot change.
     */
    String getRequiredLogElements() {
        synchronized(this) {
            return requiredLogJSON.toString();
        }
    }

    /**
     * Builds a separate object by parsing the serialized snapshot, so the per-record fields added
     * here never reach the shared requiredLogJSON.
     */
    JSONObject getRequiredLogJSONCopy() {
        JSONObject requiredLog;
        try {

            // Local time as year-month-day hours:minutes:seconds:milliseconds, with a colon before
            // the milliseconds; Locale.US keeps the digits ASCII whatever the device language.
            String pattern = "yyyy-MM-dd HH:mm:ss:SSS";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
            String now = simpleDateFormat.format(Calendar.getInstance().getTime());

            // A random UUID has 36 characters including 4 hyphens; removing them and upper-casing
            // gives a 32-character hex string used as I_LogKey.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            uuid = uuid.toUpperCase(Locale.ENGLISH);

            requiredLog = new JSONObject(getRequiredLogElements());
            requiredLog.put("I_Now", now);
            requiredLog.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
            requiredLog.put("I_LogKey", uuid);

        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse or put failure the record gets an empty object, with none of the required
            // fields and no timestamp or key.
            requiredLog = new JSONObject();
        }
        return requiredLog;
    }

    /**
     * Stop, destroy, pause, activity results and permission results carry no data this object
     * tracks, so these IRequest methods do nothing.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;
                    try {
                        String oldValue = self.requiredLogJSON.optString("I_TimeZone", "");
                        String newValue = Utils.getTimeZoneOnLog();
                        if (!oldValue.equals(newValue)) {
                            self.requiredLogJSON.put("I_TimeZone", newValue);
                            needToSendListener = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };

            LogManager.LogThread.getInstance().put(task);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;
                    try {
                        String oldValue = self.requiredLogJSON.optString("I_LanguageCD", "");
                        String newValue = Locale.getDefault().toString();
                        if (!oldValue.equals(newValue)) {
                            self.requiredLogJSON.put("I_LanguageCD", newValue);
                            needToSendListener = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };

            LogManager.LogThread.getInstance().put(task);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void notifyElementPut(final Map<String, Object> cache, final String key) {
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;
                    try {
                        if (self.requiredLogJSON.has(key)) {
                            String oldValue = self.requiredLogJSON.getString(key);
                            // The cache is read when the task runs, not when the event fired, so
                            // several queued events for one key all see the latest value.
                            String newValue = (String)cache.get(key);
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put(key, newValue);
                                needToSendListener = true;
                            }
                        } else {
                            String newValue = (String)cache.get(key);
                            self.requiredLogJSON.put(key, newValue);
                            needToSendListener = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };

            LogManager.LogThread.getInstance().put(task);
        }
    }

    @Override
    public void notifyElementUpdated(final Map<String, Object> cache, final String key) {
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;
                    try {
                        if (self.requiredLogJSON.has(key)) {
                            String oldValue = self.requiredLogJSON.getString(key);
                            String newValue = (String)cache.get(key);
                            if (!oldValue.equals(newValue)) {
                                self.requiredLogJSON.put(key, newValue);
                                needToSendListener = true;
                            }
                        } else {
                            String newValue = (String)cache.get(key);
                            self.requiredLogJSON.put(key, newValue);
                            needToSendListener = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };

            LogManager.LogThread.getInstance().put(task);
        }
    }

    @Override
    public void notifyElementRemoved(final Map<String, Object> cache, final String key) {
        synchronized (this) {
            final RequiredLog self = this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    boolean needToSendListener = false;
                    if (self.requiredLogJSON.has(key)) {
                        self.requiredLogJSON.remove(key);
                        needToSendListener = true;
                    }

                    if (needToSendListener && requiredLogEventListener != null) {
                        requiredLogEventListener.onUpdated();
                    }
                }
            };

            LogManager.LogThread.getInstance().put(task);
        }
    }

    /**
     * Returns whatever Utils.getAdvertisingId yields right away, or an empty string. The callback
     * may deliver the ID later, in which case a task queued on LogManager.LogThread writes it into
     * I_PlatformADID, storing an empty string when the received ID is empty; that late write does
     * not call the event listener.
     */
    private String getAdvertisingID(Context context) {
        String advertisingId = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(final String advertisingId) {
                synchronized (this) {
                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (TextUtils.isEmpty(advertisingId)) {
                                    requiredLogJSON.put("I_PlatformADID", new String());
                                } else {
                                    requiredLogJSON.put("I_PlatformADID", advertisingId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    LogManager.LogThread.getInstance().put(task);
                }
            }
        });

        if (TextUtils.isEmpty(advertisingId)) {
            return new String();
        }

        return advertisingId;
    }

    /**
     * Empty or missing IDs are logged as an error and stored as an empty string, so I_UDID always
     * holds a string.
     */
    private String getAndroidID(Context context) {
        String ANDROID_ID = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(ANDROID_ID)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            ANDROID_ID = new String();
        }

        return ANDROID_ID;
    }

    /**
     * Builds a comma-separated list of the codes of every channel with a connected channel ID, in
     * the iteration order of ChannelManager's key set. For example, keys A, B and C where only A
     * (code "101") and C (code "103") are connected give "101,103"; when none is connected the
     * result is "100".
     */
    private String getChannelTypeData() {

        StringBuffer sbChannelType = new StringBuffer();

        boolean isEmpty = true;

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        Set<String> keys = channelManager.getChannelKeys();
        for(String key : keys) {
            String connectedChannelID = ChannelDataManager.getConnectedChannelID(context, key);
            if (!TextUtils.isEmpty(connectedChannelID)) {
                if (sbChannelType.length() > 0) {
                    sbChannelType.append(",");
                }
                String channelCode = channelManager.getChannel(key).getCode();
                sbChannelType.append(channelCode);
                isEmpty = false;
            }
        }

        // isEmpty tracks whether any code was appended, so the "100" fallback only appears alone
        // and never next to real channel codes.
        if (isEmpty) {
            sbChannelType.append("100");
        }

        return sbChannelType.toString();
    }

    /**
     * Turns a null or empty session world into an empty string, so equals in the update tasks
     * never runs on null and matches the "" default of optString.
     */
    private String getWorld() {
        String world = SessionImpl.getInstance().getWorld();
        if (TextUtils.isEmpty(world)) {
            return new String();
        }
        return world;
    }

    /**
     * Same null-or-empty normalisation for the session region.
     */
    private String getRegion() {
        String region = SessionImpl.getInstance().getRegion();
        if (TextUtils.isEmpty(region)) {
            return new String();
        }
        return region;
    }

    /**
     * Same normalisation for the joined country code, compared in onUpdatedSession and
     * onSignedSession.
     */
    private String getJoinedCountryCode() {
        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        if (TextUtils.isEmpty(joinedCountryCode)) {
            return new String();
        }
        return joinedCountryCode;
    }

    /**
     * Same normalisation for the client IP; I_ConnectIP is only set in the constructor and
     * onCreatedSession, never compared later.
     */
    private String getClientIP() {
        String clientIP = SessionImpl.getInstance().getClientIP();
        if (TextUtils.isEmpty(clientIP)) {
            return new String();
        }
        return clientIP;
    }

    /**
     * Same normalisation for the city; I_City, like I_ConnectIP, is only written by the
     * constructor and onCreatedSession.
     */
    private String getCity() {
        String city = SessionImpl.getInstance().getCity();
        if (TextUtils.isEmpty(city)) {
            return new String();
        }
        return city;
    }
}
