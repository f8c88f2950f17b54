/*
 * Runs a scheduled job that posts a local notification from the job's extras. onStartJob makes
 * sure the notification channel exists, copies the extras into a Bundle, and reads message and
 * notificationId into fields. It checks them with checkRequiredParams and then calls
 * setNotification. The notification is built and posted synchronously, so onStartJob returns false
 * on every path to tell the scheduler the job is already finished.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

public class LocalPushJobService extends JobService {
    private final String TAG = "LocalPushService";
    /**
     * Extra keys the job must carry: a non-empty message and a notification id of 0 or more.
     */
    public final String KEY_MESSAGE = "message";
    public final String KEY_NOTIFICATION_ID = "notificationId";

    private String message;
    private int notificationId;

    private static final String NOTIFICATION_CHANNEL_ID = "default";


    private boolean checkRequiredParams() {
        // An id extra stored as a type other than int reads as -1 and fails here.
        return !TextUtils.isEmpty(message) && notificationId >= 0;
    }


    /**
     * Creating the channel on every job does no harm: for an id that already exists, the system
     * keeps that channel's importance, light and vibration settings.
     */
    private void notificationChannelInit() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setLightColor(Color.GREEN);
            channel.enableLights(true);
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
        } else {
            Log.e(TAG, "notificationManager is null");
        }
    }

    private boolean setNotification(Bundle extras) {
        boolean isSuccess = false;

        String packageName = this.getPackageName();
        PackageManager packageManager = this.getPackageManager();
        // Without a launcher activity there is nothing to open, so nothing is posted and false is
        // returned.
        Intent startActivityIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (null == startActivityIntent) {
            return isSuccess;
        }

        // Clearing the flags and adding all job extras means a tap opens the launcher activity
        // with the same keys the job carried.
        startActivityIntent.setFlags(0);
        startActivityIntent.putExtras(extras);
        // The request code is notificationId. A matching PendingIntent that already exists has its
        // extras replaced with the current ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        CharSequence appName = packageManager.getApplicationLabel(getApplicationInfo());
        // A drawable named push_icon is used if present; otherwise the application icon is used.
        int iconId = Utils.getDrawableId(getApplicationContext(), "push_icon");
        if(0 == iconId) {
            iconId = Utils.getIconResourceID(getApplicationContext());
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        // The app label is the title, and the HTML message is both the short text and the expanded
        // big text; auto-cancel removes the notification when it is tapped.
        notification.setSmallIcon(iconId)
                .setContentTitle(Html.fromHtml((String) appName))
                .setContentText(Html.fromHtml(message))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)).setBigContentTitle(Html.fromHtml((String) appName)));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.notify(notificationId, notification.build());
            isSuccess = true;
        } else {
            Log.d(TAG, "notificationManager is null");
        }

        return isSuccess;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "on start job: " + jobParameters.getJobId());

        Log.v(TAG, "Local push start");

        notificationChannelInit();

        // JobParameters holds a PersistableBundle; copying it into a Bundle lets the extras be put
        // on the launch Intent.
        Bundle extras = new Bundle(jobParameters.getExtras());
        for (String key : extras.keySet()) {
            Log.d(TAG, "key : " + key + ", value : " + extras.get(key));
        }

        if (extras.containsKey(KEY_MESSAGE)) {
            message = extras.getString(KEY_MESSAGE);
            Log.i(TAG, "message : " + message);
        }

        if (extras.containsKey(KEY_NOTIFICATION_ID)) {
            notificationId = extras.getInt(KEY_NOTIFICATION_ID, -1);
            Log.i(TAG, "notificationId : " + notificationId);
        }

        boolean isPass = checkRequiredParams();
        Log.v(TAG, "isPass : " + isPass);

        if(false == isPass) {
            return false;
        }

        boolean isSuccess = setNotification(extras);
        Log.i(TAG, "setNotification isSuccess : " + isSuccess);

        // The work is done by this point, and false is also returned when the check fails, so no
        // job is left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "on stop job: " + jobParameters.getJobId());
        // Returning false asks the scheduler not to retry a job that was stopped.
        return false;
    }
}
