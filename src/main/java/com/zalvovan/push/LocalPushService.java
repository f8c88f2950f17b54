/*
 * Posts a local notification when started with message, notificationId and optional soundFileName
 * extras, then stops itself. onStartCommand resets the fields and fills them from the extras. It
 * hands the extras to setNotification only when checkRequiredParams passes. setNotification builds
 * a notification titled with the app label whose tap opens the launcher activity with the extras.
 * It adds a custom sound from res/raw when the notification stream is not muted. foldedView and
 * unfoldedTextView fill custom RemoteViews layouts, and getCustomizedPush reads a stored flag.
 */
package com.zalvovan.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.util.Set;

public class LocalPushService extends Service {
	private final String TAG = "LocalPushService";

	public final String KEY_MESSAGE = "message";
	public final String KEY_NOTIFICATION_ID = "notificationId";
	/**
	 * The sound is given as a file name whose part before the first dot names a res/raw resource,
	 * so "bell.ogg" maps to the raw resource bell.
	 */
	public final String KEY_SOUND_FILE_NAME	= "soundFileName";

	private String message;
	private int notificationId;
	private String soundFileName;

	private static final String NOTIFICATION_CHANNEL_ID = "default";


	private boolean checkRequiredParams() {
		return !TextUtils.isEmpty(message) && notificationId >= 0;
	}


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


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "Local push start");

		notificationChannelInit();

		// The fields are reset on each start, so values from an earlier start cannot carry over
		// when an extra is missing; with notificationId reset to 0, an absent id still passes the
		// check.
		message = null;
		notificationId = 0;
		soundFileName = null;

		Bundle extras = intent.getExtras();
		if(extras != null) {
			Set<String> keys = extras.keySet();
			for (String key : keys) {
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

			if (extras.containsKey(KEY_SOUND_FILE_NAME)) {
				soundFileName = extras.getString(KEY_SOUND_FILE_NAME);
				Log.i(TAG, "soundFileName : " + soundFileName);
			}
		}

		// With no extras, message stays null and the check fails, so the service just stops.
		if(!checkRequiredParams()) {
			stopSelf();
		} else {
			setNotification(extras);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Inflates the folded custom-notification layout by name and fills it with an optional
	 * background color, the current time, the icon, and the HTML-rendered title and content.
	 * Color.parseColor accepts forms like "#FF3366" and throws on text it cannot parse.
	 */
	private RemoteViews foldedView(int iconResourceId, String title, String content, String color) {
		int layoutId = com.zalvovan.util.Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_folded_view");
		RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutId);

		if(!TextUtils.isEmpty(color)) {
			remoteViews.setInt(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_custom_notification"), "setBackgroundColor", Color.parseColor(color));
		}
		remoteViews.setLong(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_time"), "setTime", com.zalvovan.util.Utils.getCurrentTimeMillis());
		remoteViews.setImageViewResource(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_icon_image"), iconResourceId);
		remoteViews.setTextViewText(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_title"), Html.fromHtml(title));
		remoteViews.setTextViewText(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_content"), Html.fromHtml(content));

		return remoteViews;
	}

	/**
	 * Fills the unfolded text layout exactly as foldedView fills the folded one.
	 */
	private RemoteViews unfoldedTextView(int iconResourceId, String title, String content, String color) {
		int layoutId = com.zalvovan.util.Utils.getLayoutId(getApplicationContext(), "nm_push_custom_notification_unfolded_text_view");
		RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutId);

		if(!TextUtils.isEmpty(color)) {
			remoteViews.setInt(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_custom_notification"), "setBackgroundColor", Color.parseColor(color));
		}
		remoteViews.setLong(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_time"), "setTime", com.zalvovan.util.Utils.getCurrentTimeMillis());
		remoteViews.setImageViewResource(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_icon_image"), iconResourceId);
		remoteViews.setTextViewText(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_title"), Html.fromHtml(title));
		remoteViews.setTextViewText(com.zalvovan.util.Utils.getViewId(getApplicationContext(), "nm_push_content"), Html.fromHtml(content));

		return remoteViews;
	}

	/**
	 * True only when the NM_PUSH_CUSTOM preferences hold the exact string "true" under
	 * customizedPush; a missing value or "TRUE" gives false.
	 */
	private boolean getCustomizedPush() {
		String METADATA_KEY = "NM_PUSH_CUSTOM";
		String KEY = "customizedPush";

		Context context = getApplicationContext();

		SharedPreferences preferences = context.getSharedPreferences(METADATA_KEY, Context.MODE_PRIVATE);

		String prefData = preferences.getString(KEY, "");
		return !TextUtils.isEmpty(prefData) && true == prefData.equals("true");
	}

	private void setNotification(Bundle bundle) {
		String packageName = this.getPackageName();
		PackageManager packageManager = this.getPackageManager();
		Intent startActivityIntent = packageManager.getLaunchIntentForPackage(packageName);
	    // No launcher activity means nothing to open, so the service stops without posting.
	    if (null == startActivityIntent) {
	    	stopSelf();
	    	return;
	    }

		startActivityIntent.setFlags(0);
		startActivityIntent.putExtras(bundle);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationId is both the PendingIntent request code and the notify id, so a second
		// push with the same id replaces the first notification and the tap intent's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		CharSequence appName = packageManager.getApplicationLabel(getApplicationInfo());
	    int iconId = Utils.getDrawableId(getApplicationContext(), "push_icon");
		if(0 == iconId) {
			iconId = Utils.getIconResourceID(getApplicationContext());
		}
	    
	    NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

	    boolean isCustomized = bundle.getBoolean("isCustomized", true);
		String backgroundColor = bundle.getString("backgroundColor");
		boolean isCustomizedPush = getCustomizedPush();
		
	    notification.setSmallIcon(iconId)
					.setContentTitle(Html.fromHtml((String)appName))
			        .setContentText(Html.fromHtml(message))
			        .setContentIntent(pendingIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)).setBigContentTitle(Html.fromHtml((String) appName)));
	        
		// The volume is checked before any sound is chosen: with the notification stream muted,
		// only the vibrate and lights defaults stay and no sound file is applied.
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int streamNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		Log.d(TAG, "streamNotificationVolume : " + streamNotificationVolume);
		
		if(0 == streamNotificationVolume) {
			Log.d("ZalvovanS.Push", "streamNotificationVolume is 0. no sound.");
		} else if(!TextUtils.isEmpty(soundFileName)) {
			String prefixUri = "android.resource://" + getApplicationContext().getPackageName() + "/raw/";
			String suffixUri[] = soundFileName.split("\\.");
			String fullUri = prefixUri + suffixUri[0];
			int rawId = Utils.getResourceId(getApplicationContext(), "raw", suffixUri[0]);
			// When no raw resource has that name, DEFAULT_ALL replaces the vibrate and lights
			// defaults, so the default sound plays as well.
			if(0 == rawId) {
				Log.d("ZalvovanS.Push", "Sound file not setting. set default.");
				notification.setDefaults(Notification.DEFAULT_ALL);
			} else {
				notification.setSound(Uri.parse(fullUri));
				// Under a channel only the channel's sound plays.
				notification.setChannelId(GCMIntentService.getSoundChannelId(notificationManager, Uri.parse(fullUri)));
			}
		}

	    notificationManager.notify(notificationId, notification.build());
	    
	    // The service stops after posting one notification, so each start is handled on its own.
	    stopSelf();
	}
}
