/*
 * Acts as a process-wide singleton to which the host activity forwards its lifecycle events,
 * passing each one to the registered ApplicationCallback listeners in the order they were added.
 * It also adds its own work: it reapplies the stored language on resume and on configuration
 * change, refreshes the game token on pause when a session exists, and reports background and
 * foreground transitions to ZalvovanLog. The isBackGround flag links those transitions: onStop
 * sets it and onResume clears it. It keeps the current activity and application context so other
 * code can reach them.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {
    private Activity activity;
    /**
     * Preferred over the activity's context. setActivity(null) leaves the old value in place, so
     * it outlives the activity.
     */
    private Context applicationContext;
    /**
     * This is an unsynchronized ArrayList. The same callback added twice is called twice, and
     * remove drops only its first occurrence. Adding or removing a callback from inside a
     * dispatched event makes the for-each loops throw ConcurrentModificationException.
     */
    private List<ApplicationCallback> applicationCallbacks;
    /**
     * Set only in onStop and cleared in onResume, so foreGround is reported only after a matching
     * backGround.
     */
    private volatile boolean isBackGround = false;
    private final static String TAG = ActivityManager.class.getName();

    /**
     * The holder class creates the instance lazily on the first getInstance call, and the JVM's
     * class initialization makes that creation thread-safe.
     */
    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }

    private ActivityManager() {
        applicationCallbacks = new ArrayList<>();
    }


    void addApplicationCallback(ApplicationCallback callback) {
        applicationCallbacks.add(callback);
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        // Falls back to the activity's context, and returns null when neither one has been set.
        if(applicationContext != null) return applicationContext;

        if(activity == null) return null;
        else return activity.getApplicationContext();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged() {
        // Reads the configuration from the current activity, so setActivity must have been called
        // first. Unlike the overload below, this one does not reapply the locale.
        Configuration newConfig = activity.getResources().getConfiguration();
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onConfigurationChanged(newConfig);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The stored language is reapplied before notifying, so callbacks see the app's locale
        // rather than the system's new one.
        String language = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(language);
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onConfigurationChanged(newConfig);
        }
    }

    public void onDestroy() {
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        // New intents go only to DeepLinkDispatcher, not to the callbacks.
        DeepLinkDispatcher.getInstance().onNewIntent(intent);
    }

    public void onPause() {
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onPause();
        }
        String gameToken = SessionImpl.getInstance().getGameToken();
        // A refresh is sent only when both the game token and authUrl are non-empty. Its result is
        // only logged, and a failure is ignored.
        if(TextUtils.isEmpty(gameToken)) return;

        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        if(TextUtils.isEmpty(authUrl)) return;

        String deviceId = SessionImpl.getInstance().getDeviceKey();
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String playerId = SessionImpl.getInstance().getPlayerID();
        SessionNetwork.refresh(authUrl, deviceId, playerId, gameCode, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String param) {
                if(result.isSuccess()) {
                    Log.d(TAG, "refresh gameToken is succeed");
                }
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        String language = ConfigurationImpl.getInstance().getLanguage();
        ConfigurationImpl.getInstance().changeApplicationLocale(language);

        if(isBackGround) {
            ZalvovanLog.foreGround();
            isBackGround = false;
        }

        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onResume();
        }
    }

    public void onStop() {
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onStop();
        }

        android.app.ActivityManager.RunningAppProcessInfo processInfo = new android.app.ActivityManager.RunningAppProcessInfo();
        // Fills in the importance of this process. After onStop, switching between this app's own
        // activities keeps it IMPORTANCE_FOREGROUND, while leaving the app, e.g. with Home, does
        // not.
        android.app.ActivityManager.getMyMemoryState(processInfo);
        Log.d(TAG, "onStop. importance : " + processInfo.importance);

        if (processInfo.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            isBackGround = true;
            ZalvovanLog.backGround();
        }
    }

    void removeApplicationCallback(ApplicationCallback callback) {
        applicationCallbacks.remove(callback);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;

        // Only a non-null activity replaces the stored application context.
        if(activity != null) {
            setApplicationContext(activity.getApplicationContext());
        }
    }

    public void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
