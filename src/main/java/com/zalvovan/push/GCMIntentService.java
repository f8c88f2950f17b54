/*
 * Turns each incoming push message into a notification, a scheduled alarm, or nothing.
 * onMessageReceived records the application context, creates the default channel and checks the
 * global notification setting. It then waits for the advertising-ID lookup and passes the payload
 * to startGCMIntentService. That method filters and decodes the extras, resolves the sound, and
 * either sets or cancels a reserved alarm, or picks a notification ID, logs receipt, starts the
 * app's own push service and posts a text or image notification. It can also open the popup
 * service afterwards. The notification-building methods share the mNotificationManager field,
 * which they assign just before they need it.
 */
package com.zalvovan.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushImpl;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.AlarmWakeLock;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class GCMIntentService
 * @brief 푸시 수신 및 알림을 생성하는 클래스
 * 
 */
public class GCMIntentService extends GcmListenerService {
    /**
     * Channel used by every builder here. A custom sound gets a derived channel whose ID is this
     * value, an underscore, and the sound URI.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "default";
	/** 푸시 정의 */
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String TAG = "com.zalvovan.push.GCMIntentService";

	/**
	 * 기본 푸시 Notification ID 증가 값
	 */
	public static final int NOTIFICATION_ID = 20140626;

	/**
	 * 공지설정용 Notification ID
	 */
	public static final int NOTICE_NOTIFICATION_ID = 0;
	/**
	 * 사용자 커스텀 푸시의 클래스명을 획득하기 위한 키값
	 */
	public static final String KEY_CUSTOM_PUSH_SERVICE = "net.zalvovan.push.custom";
	/**
	 * Boolean meta-data flag. When a custom push service class is declared and this flag is false,
	 * a message whose pushId is missing or not numeric stops before logging, the user service and
	 * the notification.
	 */
	public static final String KEY_CUSTOM_PUSH_NOTIFY = "net.zalvovan.push.custom.notify";
	public static final String KEY_CUSTOM_LOCAL_PUSH_SERVICE = "net.zalvovan.local.push.custom";
    public static final String KEY_CUSTOM_LOCAL_PUSH_JOB_SERVICE = "net.zalvovan.local.push.custom.jobservice";

	/**
	 * Set from the system service just before each text or image notification is built. It is also
	 * handed to getSoundChannelId on those paths, so it must be assigned first.
	 */
	private NotificationManager mNotificationManager;

	/**
	 * url 디코딩 처리 잘 되는데 방어코드
	 */
	private String decodeString(String encodeStr) {

		String decodeStr = new String();
		// URLDecoder turns "+" into a space and %XX sequences into UTF-8 bytes, so "Caf%C3%A9+ok"
		// becomes "Café ok". Malformed escapes, or a null input, throw and are caught, and the
		// input is returned unchanged.
		try {
			decodeStr = URLDecoder.decode(encodeStr, "UTF-8");
		} catch (Exception e) {
			decodeStr = encodeStr;
		}

		return decodeStr;
	}

	/**
	 * Builds a collapsed custom layout whose resource and view IDs are looked up by name through
	 * Utils. Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
	 * for anything else, which is not caught here.
	 */
	private RemoteViews foldedView(int resIconId, String title, String content,
			String backgroundColor) {

		int viewResId = Utils.getLayoutId(getApplicationContext(),
				"nm_push_custom_notification_folded_view");

		RemoteViews remoteView = new RemoteViews(getPackageName(),
				viewResId);
		if (!TextUtils.isEmpty(backgroundColor)) {
			remoteView.setInt(Utils.getViewId(getApplicationContext(),
					"nm_push_custom_notification"), "setBackgroundColor",
					Color.parseColor(backgroundColor));
		}
		// RemoteViews calls the named method on the target view by reflection, so the view found
		// as nm_push_time must expose a setTime(long) method.
		long time = Utils.getCurrentTimeMillis();
		remoteView.setLong(
				Utils.getViewId(getApplicationContext(), "nm_push_time"),
				"setTime", time);
		remoteView.setImageViewResource(Utils.getViewId(getApplicationContext(),
				"nm_push_icon_image"), resIconId);

		remoteView.setTextViewText(
				Utils.getViewId(getApplicationContext(), "nm_push_title"),
				Html.fromHtml(title));
		remoteView.setTextViewText(
				Utils.getViewId(getApplicationContext(), "nm_push_content"),
				Html.fromHtml(content));

		return remoteView;
	}

	/**
	 * 사용자한테 커스터마이즈 하라고 제공해 주고 있던, 커스터마이즈 되었는지 여부 처리 <br>
	 */
	private boolean getCustomizedPush() {

		// Reads "customizedPush" from the private preferences file "NM_PUSH_CUSTOM". Only the
		// exact string "true" gives true, and a missing, empty or any other value gives false.
		SharedPreferences prefData = getApplicationContext()
				.getSharedPreferences("NM_PUSH_CUSTOM",
						Activity.MODE_PRIVATE);
		String customizedKey = "customizedPush";
		String customizedValue = prefData.getString(customizedKey, "");
		if (!TextUtils.isEmpty(customizedValue)) {
			if (true == customizedValue.equals("true")) {

				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * metaData에 useNotification값을 false 로 할 경우에 notification을 보내지
	 * 않는다.
	 */
	private boolean isSendNotification() {

		try {
			// When the manifest declares no meta-data, appInfo.metaData is null. The
			// NullPointerException is caught and the method falls through to true. Only the exact
			// value "false" disables notifications.
			ApplicationInfo appInfo = getApplicationContext()
					.getPackageManager().getApplicationInfo(
							getApplicationContext().getPackageName(),
							PackageManager.GET_META_DATA);

			String useNotification = appInfo.metaData
					.getString("net.zalvovan.m.push.use.notificaiton");

			if (!TextUtils.isEmpty(useNotification)) {

				if (useNotification.equals("false")) {

					return false;
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return true;
	}

	private boolean isShowPush() {

		// Quiet hours come from PushImpl. If either hour is 0, every hour is allowed, so a window
		// that starts or ends at midnight acts as no window at all.
		PushImpl push = PushImpl.getInstance();

		int ignoreStartHour = push.getIgnoreStartHour();
		int ignoreEndHour = push.getIgnoreEndHour();

		if ((ignoreStartHour == 0) || (ignoreEndHour == 0)) {

			return true;
		}

		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// HOUR_OF_DAY runs from 0 to 23 in the device's default time zone.
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);

		// Shows only when the hour lies strictly between the end and start hours. With start 22
		// and end 6, hour 10 shows, while hours 22–23 and 0–6 are suppressed. A start hour lower
		// than the end hour suppresses the hours from start to end inclusive.
		if ((ignoreStartHour < ignoreEndHour)
				? ((ignoreStartHour > currentHour) || (ignoreEndHour < currentHour))
				: ((ignoreStartHour > currentHour)
				&& (ignoreEndHour < currentHour))) {

			return true;
		}

		// Reaching this point means the push is suppressed. With equal nonzero hours, for example
		// 5 and 5, the second branch of the test can never hold, so every hour is suppressed.
		StringBuffer sb = new StringBuffer();
		sb.append("Set ignore time").append("\n");
		sb.append("ignoreStartHour : ").append(ignoreStartHour).append("\n");
		sb.append("ignoreEndHour : ").append(ignoreEndHour).append("\n");
		sb.append("currentHour : ").append(currentHour).append("\n");
		sb.append("don't show popup");

		Log.d("ZalvovanS.Push", sb.toString());

		return false;
	}

	/**
	 * 받아온 이미지로 BigPicture 스타일의 알림을 생성한다 <br>
	 */
	private void notifiyImageNotification(final Bundle bundle, String title,
			String message, Bitmap bitmap, String sound, int notificationID) {

		// A tap starts GCMPopupService with the push extras plus notificationID and
		// isShowPopup=false. Using notificationID as the request code gives each notification ID
		// its own PendingIntent.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent pushIntent = new Intent(getApplicationContext(),
				GCMPopupService.class);

		pushIntent.putExtras(bundle);
		pushIntent.putExtra("notificationID", notificationID);
		pushIntent.putExtra("isShowPopup", false);

		PendingIntent contentIntent = PendingIntent.getService(
				getApplicationContext(), notificationID, pushIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// A drawable named "push_icon" takes precedence. A lookup result of 0 means it was not
		// found, and the app's own icon is used instead.
		int appIconId = Utils.getDrawableId(getApplicationContext(),
				"push_icon");

		if (appIconId == 0) {

			appIconId = Utils.getIconResourceID(getApplicationContext());
		}

		bundle.getBoolean("isCustomized", true);

		bundle.getString("backgroundColor");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

		getCustomizedPush();

		// The defaults start as vibrate and lights only. setDefaults replaces the earlier value
		// rather than adding to it, so the sound branch below can widen it to DEFAULT_ALL.
		builder.setSmallIcon(appIconId)
				.setContentTitle(Html.fromHtml(title))
				.setContentText(Html.fromHtml(message)).setAutoCancel(true)
				.setPriority(Notification.PRIORITY_MAX)
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(Html.fromHtml(message)));

        // An empty value or "default" plays the default sound, "noSound" keeps only vibration and
        // lights, and any other value is treated as a sound URI. Unlike the text path, this path
        // does not check the notification volume.
        if (TextUtils.isEmpty(sound) || sound.equals("default")) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            // setChannelId overrides the channel passed to the builder's constructor, so the
            // notification posts on the channel created for this sound.
            if (!sound.equals("noSound")) builder.setSound(Uri.parse(sound)).setChannelId(getSoundChannelId(mNotificationManager, Uri.parse(sound)));
        }

		Notification noti;

		noti = builder.build();

		// Posting under an ID that is already shown replaces that notification instead of adding a
		// second one.
		mNotificationManager.notify(notificationID, noti);
	}

	/**
	 * Under a notification channel only the channel's sound plays, so a custom sound gets a channel
	 * of its own, set up like the default one.
	 */
	static String getSoundChannelId(NotificationManager notificationManager, Uri sound) {
		String channelId = NOTIFICATION_CHANNEL_ID + "_" + sound;
		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		notificationChannel.setLightColor(Color.GREEN);
		notificationChannel.enableLights(true);
		notificationChannel.enableVibration(true);
		notificationChannel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);

		notificationManager.createNotificationChannel(notificationChannel);
		return channelId;
	}

	private void notificationChannelInit() {
        // Runs for every received message. After the first call the channel already exists and
        // keeps its settings. Because setSound is never called, the channel keeps the platform's
        // default notification sound.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
        } else Log.e(TAG, "notificationManager is null");
    }

	/**
	 * 푸시 내용을 로그로 확인 할 수 있습니다.
	 */
	private void printPushLog(Bundle extras) {

		StringBuffer sb = new StringBuffer();

		// Logs the bundle's own string form, then one "key : value" line for each key so every
		// field can be read.
		sb.append("Push data : ").append(extras.toString());

		Set<String> keys = extras.keySet();

		for (String key : keys) {
			sb.append("\n").append(key).append(" : ").append(extras.get(key));
		}

		Log.d("ZalvovanS.Push", sb.toString());
	}

	/**
	 * 이미지를 받아온 후 알림을 생성한다. 실패하면 한 번 더 시도한다.
	 */
	private void sendImageNotification(final Bundle bundle, final String title,
			final String message, final String bigImageUrl, final String sound,
			final int notificationID) {

		// Second and last attempt. If this download also fails, no notification is shown for the
		// push at all.
		final PushNetwork.GetBitmapListener listener2 = new PushNetwork.GetBitmapListener() {

			@Override
			public void onGet(int errorCode, Bitmap bm) {

				if (errorCode == 0) {

					notifiyImageNotification(bundle, title, message, bm, sound, notificationID);
				}
			}
		};

		// This listener is declared after listener2 because its retry branch refers to listener2,
		// and an anonymous class can only capture a local that is already declared.
		PushNetwork.GetBitmapListener listener = new PushNetwork.GetBitmapListener() {

			@Override
			public void onGet(int errorCode, Bitmap bm) {

				if (errorCode == 0) {

					notifiyImageNotification(bundle, title, message, bm, sound,
							notificationID);
				} else {

					PushNetwork.getBitmap(getApplicationContext(), bigImageUrl,
							listener2);
				}
			}
		};

		PushNetwork.getBitmap(getApplicationContext(), bigImageUrl, listener);
	}

	/**
	 * title 은 알림에서 타이틀 정보 , message 는 본문 정보
	 */
	private void sendNotification(Bundle bundle, String title, String message,
			String bigImageUrl, String sound, String url, int notificationID) {

		Log.d(TAG, "sendNotification. notificationID : " + notificationID);

		// The manifest switch is checked before any other work, so both the text path and the
		// image path are skipped when it is off.
		if (!isSendNotification()) {

			Log.d(TAG, "Use Notification : false");

			return;
		}

		// Without an image URL a BigTextStyle notification is built here, and the text is expanded
		// when the user opens the notification. With an image URL the work goes to the
		// asynchronous download path in the else branch.
		if (TextUtils.isEmpty(bigImageUrl)) {

			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent pushIntent = new Intent(getApplicationContext(),
					GCMPopupService.class);
			pushIntent.putExtras(bundle);
			pushIntent.putExtra("isShowPopup", false);
			pushIntent.putExtra("notificationID", notificationID);

			// The request code is the notification ID. An equal intent under the same code reuses
			// the existing PendingIntent, and its extras are replaced so a tap carries the latest
			// push's data.
			PendingIntent contentIntent = PendingIntent.getService(
					getApplicationContext(), notificationID, pushIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			int appIconId = Utils.getDrawableId(getApplicationContext(),
					"push_icon");
			if (appIconId == 0) {

				appIconId = Utils.getIconResourceID(getApplicationContext());
			}

			bundle.getBoolean("isCustomized", true);

			bundle.getString("backgroundColor");

			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

			getCustomizedPush();

			builder.setSmallIcon(appIconId)
					.setContentTitle(Html.fromHtml(title))
					.setContentText(Html.fromHtml(message))
					.setContentIntent(contentIntent)
					.setPriority(Notification.PRIORITY_MAX)
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)).setBigContentTitle(Html.fromHtml(title)));

            // An empty value and "default" behave the same. The default sound is added only when
            // the notification stream volume is above 0. At volume 0 the builder keeps vibration
            // and lights only.
            if (TextUtils.isEmpty(sound)) {

                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                if (volume != 0)
                    builder.setDefaults(Notification.DEFAULT_ALL);
            } else if (sound.equals("default")) {

                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                if (volume != 0)
                    builder.setDefaults(Notification.DEFAULT_ALL);
            } else {

                // "noSound" keeps only vibration and lights. A custom sound URI is applied only at
                // a nonzero notification volume, and under a channel as the sound of its own channel.
                if (!sound.equals("noSound")) {

                    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    int volume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                    if (volume != 0)
                        builder.setSound(Uri.parse(sound)).setChannelId(getSoundChannelId(mNotificationManager, Uri.parse(sound)));
                }
            }

			Notification noti;
			noti = builder.build();
            // The ID decides replacement. A later push with the same ID overwrites this
            // notification.
            mNotificationManager.notify(notificationID, noti);

		} else {

			// The image path does its own sound handling and skips the volume checks above.
			sendImageNotification(bundle, title, message, bigImageUrl, sound,
					notificationID);
		}
	}

	/**
	 * @brief setup Intent Service including payload message parsing logic
	 * 
	 */
	private void startGCMIntentService(Bundle extras) {

		// Every gate below ends processing early. Most of them also call stopSelf on the service.
		if (extras == null) {
			Log.e(TAG, "Can not showing notification. extras is null");
			stopSelf();

			return;
		}

		printPushLog(extras);

		// Any payload that carries campaignData is dropped before any other field is read.
		if (extras.getString("campaignData") != null) {
			// columbus 사업팀 푸쉬인경우 무시
			Log.w(TAG,
					"Can not showing notification. cause of columbus push");
			stopSelf();

			return;
		}

		String notificationId = extras.getString("notificationID");
		if(!TextUtils.isEmpty(notificationId)
				&& TextUtils.isDigitsOnly(notificationId)) {
			// A numeric notificationID extra is checked against the per-ID setting in PushImpl. A
			// disabled ID drops the push here.
			if(PushImpl.isCanUseLocalNotification(getApplicationContext(), Integer.valueOf(notificationId)) == false) {
				StringBuffer buf = new StringBuffer();
				buf.append("Can not showing notification. cause of setting.");
				buf.append("\n");
				buf.append("notificationId=").append(notificationId).append(", isUse=").append(false);
				Log.w(TAG, buf.toString());
				stopSelf();

				return;
			}
		}

		String alert = extras.getString("alert");
		// An alert is required. Title, sound and the other fields may be missing.
		if (TextUtils.isEmpty(alert)) {
			Log.e(TAG, "alert is null or empty");
			stopSelf();

			return;
		}

		String notifyType = extras.getString("pushId");
		String reserveType = extras.getString("reserveType");
		String reservedDate = extras.getString("reservedDate");
		
		// Segment IDs stay -1 when segmentInfo is absent or is not valid JSON. optLong also falls
		// back to -1 for a missing key, so {"csId":12} gives 12, -1 and -1.
		long csId = -1;
		long hId = -1;
		long sId = -1;
		
		String segmentInfo = extras.getString("segmentInfo");
		if(!TextUtils.isEmpty(segmentInfo)) {
			try {
				JSONObject obj = new JSONObject(segmentInfo);
				csId = obj.optLong("csId", -1);
				hId = obj.optLong("hId", -1);
				sId = obj.optLong("sId", -1);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String title = extras.getString("title");

		String url = extras.getString("url");

		// 유럽언어 Html encoding 문제
		title = decodeString(title);

		alert = decodeString(alert);
		String sound = extras.getString("sound");
		String pushImageFilePath = extras.getString("pushImageFilePath");

		// 커스텀 팝업을 사용하기 위한 변수들
		String popupType = extras.getString("popupType");
		String pushPopupImageFilePath = extras.getString("pushPopupImageFilePath");

		// sound file extension remove and create uri
		// sound file not found set default
		String soundUrl = sound;
		if (!TextUtils.isEmpty(sound)) {

			String soundFilePath = "android.resource://"
					+ getApplicationContext().getPackageName() + "/raw/";

			String[] division = sound.split("\\.");

			soundUrl = soundFilePath + division[0];
			int resourceId = Utils.getResourceId(getApplicationContext(), "raw", division[0]);
			if (resourceId == 0) {
				Log.w("ZalvovanS.Push", "Sound file not setting. set default.");
				soundUrl = "default";
			}
		}

		if (TextUtils.isEmpty(title)) {

			title = Utils.getApplicationName(getApplicationContext());
		}

		if (alert == null) {

			alert = "";
		}

		// A push that has pushId, reserveType and reservedDate all present is only scheduled or
		// unscheduled. It returns before quiet hours, ID choice, logging and display.
		if (notifyType != null && reserveType != null && reservedDate != null) {

			long setTime = Utils.getTime(reservedDate);

			Intent reservedIntent = new Intent(getApplicationContext(),
					PushBroadcastReceiver.class);
			reservedIntent.setAction(INTENT_FROM_GCM_MESSAGE);
			reservedIntent.putExtra("reservedPush", true);
			reservedIntent.putExtra("title", title);
			reservedIntent.putExtra("alert", alert);
			reservedIntent.putExtra("sound", sound);
			reservedIntent.putExtra("pushImageFilePath", pushImageFilePath);
			reservedIntent.putExtra("popupType", popupType);
			reservedIntent.putExtra("pushPopupImageFilePath", pushPopupImageFilePath);
			reservedIntent.putExtra("url", url);

			// A pushId that is not numeric leaves the request code at 0. All such reserved pushes
			// then share one PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest extras.
			int requestCode = 0;

			try {

				requestCode = Integer.valueOf(notifyType);
			} catch (NumberFormatException nfe) {

				nfe.printStackTrace();
			}

			PendingIntent alarmIntent = PendingIntent.getBroadcast(
					getApplicationContext(), requestCode, reservedIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// "C" sets a wake-up alarm at the time parsed from reservedDate. "D" cancels the alarm
			// whose PendingIntent matches. Matching ignores extras and compares the action, the
			// component and the request code, so a "D" push cancels the alarm that a "C" push with
			// the same pushId set.
			if (reserveType.equals("C")) {

                ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(
                        AlarmManager.RTC_WAKEUP, setTime, alarmIntent);
            } else if (reserveType.equals("D")) {

                ((AlarmManager) getSystemService(Context.ALARM_SERVICE))
                        .cancel(alarmIntent);
			} else {

			    Log.e("ZalvovanS.Push", "reserveType is wrong");
			}

			return;
		}

		// Quiet hours are checked only after the reservation branch, so alarms are still set or
		// cancelled during quiet hours.
		if(!isShowPush()){
			stopSelf();
			return;
		}
		// The base ID is the worldId hash, which may be negative, or 0. With a numeric pushId it
		// stays as is, so pushes without a worldId all use 0 and replace one another. Otherwise a
		// numeric notificationID wins, for example "7" gives 7. Without one, NOTIFICATION_ID is
		// added, so no worldId gives 20140626.
		String worldId = extras.getString("worldId");
		int id = 0;
		if (!TextUtils.isEmpty(worldId)) {

			id = worldId.hashCode();
		}

		if(TextUtils.isEmpty(notifyType) || !TextUtils.isDigitsOnly(notifyType)) {
			String customPushServiceClass = Utils.getMetaDataString(
					getApplicationContext(), KEY_CUSTOM_PUSH_SERVICE);
			boolean useNotify = Utils.getMetaDataBoolean(getApplicationContext(), KEY_CUSTOM_PUSH_NOTIFY);
			if(!TextUtils.isEmpty(customPushServiceClass)) {
				Log.v(TAG, "customPushService : " + customPushServiceClass);
				// This return skips stopSelf, the receipt log, the user service and the
				// notification.
				if(useNotify == false) {
					Log.v(TAG, "useNotify false. return");
					return;
				}
			}

			if(!TextUtils.isEmpty(notificationId) && TextUtils.isDigitsOnly(notificationId)) {
				id = Integer.valueOf(notificationId);
			} else {
				id += GCMIntentService.NOTIFICATION_ID;
			}
		}

		// psh 로그 전송 (수신)
		ZalvovanLog.receivePush(
				TextUtils.isEmpty(notifyType) == true? "0" : notifyType,
				((!TextUtils.isEmpty(popupType) && !popupType.equals("none")) ?
						(TextUtils.isEmpty(pushPopupImageFilePath) == true ? 1 : 2) :
						(TextUtils.isEmpty(pushImageFilePath) == true ? 3 : 4))
				, csId, hId, sId);

		// The app's own service is started before the notification is posted and gets the
		// original, undecoded extras.
		startUserPushService(extras);

		sendNotification(extras, title, alert, pushImageFilePath, soundUrl, url, id);

		// A popup follows only when popupType is non-empty and is not "none".
		if(TextUtils.isEmpty(popupType)) {
			return;
		}

		if(popupType.equals("none")) {
			return;
		}

		startPushService(extras, pushPopupImageFilePath);
	}

	/**
	 * GCM PopService 를 시작한다.
	 */
	@SuppressWarnings("deprecation")
	private void startGCMPopService(Bundle extras, String bigImageUrl) {

		// If screen is on then don't show popup
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// A popup is shown only while the screen is off. isScreenOn is deprecated, which is why
		// the method suppresses deprecation warnings.
		if (pm != null && pm.isScreenOn()) {

			StringBuffer sb = new StringBuffer();
			sb.append("ScreenOn  : ").append(pm.isScreenOn()).append("\n");
			sb.append("don't show popup");

			Log.d("ZalvovanS.Push", sb.toString());

			return;
		}

		// Takes the wake lock through AlarmWakeLock before the popup service starts.
		AlarmWakeLock.wakeLock(getApplicationContext());

		Intent pushService = new Intent(getApplicationContext(),
				GCMPopupService.class).setFlags(0);

		pushService.putExtras(extras);
		pushService.putExtra("isShowPopup", true);

		startService(pushService);
	}

	/**
	 * Downloads the popup image, with one retry after a failure. The bitmap is not passed on. The
	 * popup service starts only after a download succeeds, and not at all if both attempts fail.
	 */
	private void startImagePushService(final Bundle extras, final String bigImageUrl) {

		final PushNetwork.GetBitmapListener listener2 = new PushNetwork.GetBitmapListener() {

			@Override
			public void onGet(int errorCode, Bitmap bm) {

				if (errorCode == 0) {

					startGCMPopService(extras, bigImageUrl);
				}
			}
		};

		PushNetwork.GetBitmapListener listener = new PushNetwork.GetBitmapListener() {

			@Override
			public void onGet(int errorCode, Bitmap bm) {

				if (errorCode == 0) {

					startGCMPopService(extras, bigImageUrl);
				} else {

					PushNetwork.getBitmap(getApplicationContext(), bigImageUrl, listener2);
				}
			}
		};

		PushNetwork.getBitmap(getApplicationContext(), bigImageUrl, listener);
	}

	private void startPushService(Bundle extras, String bigImageUrl) {

		// With a popup image URL, the image must download before the popup can start. Without one,
		// the popup starts at once.
		if (!TextUtils.isEmpty(bigImageUrl)) {

			startImagePushService(extras, bigImageUrl);
		} else {

			startGCMPopService(extras, bigImageUrl);
		}
	}

	/**
	 * 푸시 알림 이외의 로직을 수행 할 수 있는 사용자 정의 서비스
	 */
	private void startUserPushService(Bundle bundle) {

		// Runs only when the app holds its own "<package>.permission.CUSTOM_PUSH_SERVICE"
		// permission. The class named in the "net.zalvovan.m.push.service" meta-data is started by
		// explicit component in the same package, with the full extras.
		String permission = getPackageName() + ".permission.CUSTOM_PUSH_SERVICE";

		if (Utils.checkPermission(getApplicationContext(), permission)) {

			Log.d("ZalvovanS.Push", getPackageName()
					+ ".permission.CUSTOM_PUSH_SERVICE is granted");

			try {

				ApplicationInfo appInfo = getApplicationContext()
						.getPackageManager().getApplicationInfo(
								getApplicationContext().getPackageName(),
								PackageManager.GET_META_DATA);

				String customPushServiceClass = appInfo.metaData
						.getString("net.zalvovan.m.push.service");

				if (!TextUtils.isEmpty(customPushServiceClass)) {

					Intent userPush = new Intent();
					userPush.putExtras(bundle);

					ComponentName appComponent = new ComponentName(
							getApplicationContext().getPackageName(),
							customPushServiceClass);

					userPush.setComponent(appComponent);

					startService(userPush);
				} else {

					Log.e(
									"ZalvovanS.Push",
									"You are not setting meta-data"
											+ "\nplease check your AndroidManifest.xml"
											+ "\n<meta-data"
											+ "\nandroid:name=\"net.zalvovan.m.push.service\""
											+ "\nandroid:value=\"Your class name\" />\n");
				}
			} catch (Exception e) {

				// A missing meta-data bundle or a failure to start the service lands here and is
				// only printed. Notification display continues either way.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same layout steps as foldedView, with the expanded image layout and a bitmap set into the
	 * content image view.
	 */
	private RemoteViews unfoldedImageView(int resIconId, String title,
			String content, Bitmap bitmap, String backgroundColor) {

		int viewResId = Utils.getLayoutId(getApplicationContext(),
				"nm_push_custom_notification_unfolded_image_view");

		RemoteViews remoteView = new RemoteViews(getPackageName(), viewResId);
		if (!TextUtils.isEmpty(backgroundColor)) {
			remoteView.setInt(Utils.getViewId(getApplicationContext(), "nm_push_custom_notification"),
					"setBackgroundColor", Color.parseColor(backgroundColor));
		}

		long time = Utils.getCurrentTimeMillis();
		remoteView.setLong(Utils.getViewId(getApplicationContext(), "nm_push_time"),
				"setTime", time);
		remoteView.setImageViewResource(Utils.getViewId(getApplicationContext(),
				"nm_push_icon_image"), resIconId);

		remoteView.setTextViewText(Utils.getViewId(getApplicationContext(),
				"nm_push_title"), Html.fromHtml(title));
		remoteView.setTextViewText(Utils.getViewId(getApplicationContext(),
				"nm_push_content"), Html.fromHtml(content));
		remoteView.setImageViewBitmap(Utils.getViewId(getApplicationContext(),
				"nm_push_content_image"), bitmap);

		return remoteView;
	}

	/**
	 * Same steps as foldedView, using the expanded text layout.
	 */
	private RemoteViews unfoldedTextView(int resIconId, String title,
			String content, String backgroundColor) {

		int viewResId = Utils.getLayoutId(getApplicationContext(),
				"nm_push_custom_notification_unfolded_text_view");

		RemoteViews remoteView = new RemoteViews(getPackageName(),
				viewResId);
		if (!TextUtils.isEmpty(backgroundColor)) {
			remoteView.setInt(Utils.getViewId(getApplicationContext(),
					"nm_push_custom_notification"), "setBackgroundColor",
					Color.parseColor(backgroundColor));
		}
		long time = Utils.getCurrentTimeMillis();
		remoteView.setLong(
				Utils.getViewId(getApplicationContext(), "nm_push_time"),
				"setTime", time);
		remoteView.setImageViewResource(Utils.getViewId(getApplicationContext(),
				"nm_push_icon_image"), resIconId);

		remoteView.setTextViewText(
				Utils.getViewId(getApplicationContext(), "nm_push_title"),
				Html.fromHtml(title));
		remoteView.setTextViewText(
				Utils.getViewId(getApplicationContext(), "nm_push_content"),
				Html.fromHtml(content));

		return remoteView;
	}

	/**
	 * 인앱 푸시 여부
	 */
	public boolean isInGamePush(Bundle extras) {

		// A payload with no pushId, or an empty one, counts as in-game. Any non-empty pushId gives
		// false.
		String fcmPushId = extras.getString("pushId");
		if(!TextUtils.isEmpty(fcmPushId)){
			return false;
		}
		return true;
	}

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        // The application context is registered before any other step, and the default channel is
        // created before any notification can be built.
        ActivityManager.getInstance().setApplicationContext(getApplicationContext());
        Log.d("ZalvovanS.Push", "Push received");
        notificationChannelInit();
		// The global notification setting is checked before the advertising-ID lookup, so a
		// disabled app never starts that lookup.
		if(!PushImpl.isCanUseNotification(getApplicationContext())) {
			Log.d("ZalvovanS.Push", "Can not excute setLocalNotification. cause of setting. notificationId=0, isUse=false");
			return;
		}

        // The payload is processed only inside this callback, so nothing is shown until the
        // advertising-ID lookup reports back.
        Utils.getAdvertisingId(getApplicationContext(), new Utils.AdvertisingIdCallback() {
			@Override
			public void onReceived(String adId) {
				startGCMIntentService(data);
			}
        });
    }
}
