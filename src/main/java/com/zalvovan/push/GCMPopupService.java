/*
 * Shows a received push as a floating overlay window, or opens its target directly when the
 * payload turns the popup off. onStartCommand reads the extras into the fields, decodes title and
 * message, and parses the segment ids. It then either calls startActivity(int) or inflates the
 * overlay layout by resource name and attaches it through the WindowManager. The overlay's buttons
 * share the fields and pushLayout: close removes the overlay, and run removes it and then calls
 * startActivity(0). startActivity(int) passes the game code from an XML resource to
 * ZalvovanLog.receivedPushExecute, opens the app or URL, and cancels the notification.
 */
package com.zalvovan.push;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.push.impl.PushNetwork.GetBitmapListener;
import com.zalvovan.util.AlarmWakeLock;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GCMPopupService extends Service {
	private static final String TAG = "net.zalvovan.push.GCMPopupService";
	private WindowManager windowManager;
	private View pushLayout;
	private String title;
	private String message;
	private String imageUrl;
	private String url;
	private String pushId;

	/**
	 * Segment ids come from the segmentInfo JSON; -1 means the key was absent, and the values go
	 * unchanged into the execution log.
	 */
	private long csId = -1;
	private long hId  = -1;
	private long sId  = -1;
	
	/*! \cond PRIVATE */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");

		super.onDestroy();
	}

	/**
	 * URL-decodes the text as UTF-8, so "Hi%20there+now" becomes "Hi there now"; on any exception,
	 * such as a malformed escape like "%zz", the input is returned unchanged.
	 */
	private String decodeString(String szText)
	{
		String _szDecodeText = "";

		try {
			_szDecodeText = URLDecoder.decode(szText, "UTF-8");
		} catch (Exception e) {
			_szDecodeText = szText;
		}
		return _szDecodeText;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "GCMPopupService onStartCommand");
		
		ActivityManager.getInstance().setApplicationContext(this.getApplicationContext());

		if(intent != null) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
				StringBuffer buffer = new StringBuffer("Push data : ");
				buffer.append(extras.toString());
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					buffer.append("\n").append(key).append(" : ").append(extras.get(key));
				}
				Log.d(TAG, buffer.toString());
				
				title = extras.getString("title");
				message = extras.getString("alert");
				
				title = decodeString(title);
				message = decodeString(message);

				imageUrl = extras.getString("pushPopupImageFilePath");
				url = extras.getString("url");

				pushId = extras.getString("pushId");

				// An empty or missing pushId is logged as "0".
				if(TextUtils.isEmpty(pushId)) {
					pushId = "0";
				}

				// segmentInfo is a JSON object string such as {"csId":12,"hId":3,"sId":7}; each
				// missing key gives -1, and a parse failure leaves all three as they were.
				String segmentString = extras.getString("segmentInfo");
				if(!TextUtils.isEmpty(segmentString)) {
					try {
						JSONObject segment = new JSONObject(segmentString);
						csId = segment.optLong("csId", -1);
						hId = segment.optLong("hId", -1);
						sId = segment.optLong("sId", -1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The popup is shown unless the payload sets isShowPopup to false; in that case
				// the target opens at once and the notification numbered by notificationID (0 when
				// absent) is cancelled.
				boolean isShowPopup = extras.getBoolean("isShowPopup", true);
				if( false == isShowPopup) {
					startActivity(extras.getInt("notificationID"));
				} else {
					// Without the overlay permission nothing is shown and the service stops.
					String permission = "android.permission.SYSTEM_ALERT_WINDOW";
					boolean isPermission = Utils.checkPermission(this, permission);
					if(false == isPermission) {
						stopSelf();
						return super.onStartCommand(intent, flags, startId);
					}

					AlarmWakeLock.releaseWakeLock();
					
					windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

					// windowManager must be assigned first, because removePushLayout detaches any
					// layout left from an earlier start through it.
					removePushLayout();
					
					// The layout and view ids are looked up by name at run time; a missing layout
					// stops the service, while the lookups below take the named views as present
					// in it.
					int layoutId = Utils.getResourceId(getApplicationContext(), "layout", "nm_push_layout");
					if(0 == layoutId) {
						Log.e("ZalvovanS.Push", "Layout not found : nm_push_layout.xml");
						stopSelf();
						return super.onStartCommand(intent, flags, startId);
					}
					LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
					this.pushLayout = layoutInflater.inflate(layoutId, null);
					
					GCMPopupService service = this;
					int closeId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_close");
					Button closeButton = (Button)pushLayout.findViewById(closeId);
					// Only the finger lift (ACTION_UP) closes the overlay and consumes the event.
					closeButton.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(MotionEvent.ACTION_UP == event.getAction()) {
								service.removePushLayout();
								service.stopSelf();
							} else {
								service.stopSelf();
								return false;
							}
							return true;
						}
					});
					
					int runId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_run");
					Button runButton = (Button)pushLayout.findViewById(runId);
					runButton.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if(MotionEvent.ACTION_UP == event.getAction()) {
								service.removePushLayout();
								service.stopSelf();
								// The run button passes 0, so notification id 0 is the one
								// cancelled.
								service.startActivity(0);
							} else {
								service.stopSelf();
								return false;
							}
							return true;
						}
					});
					
					int titleId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_title");
					TextView titleTextView = (TextView)pushLayout.findViewById(titleId);
					if(TextUtils.isEmpty(title)) {
						titleTextView.setVisibility(View.GONE);
					} else {
						Spanned titleSpanned = Html.fromHtml(title);
						titleTextView.setText(titleSpanned);
					}
					
					int messageId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_message");
					TextView messageTextView = (TextView)pushLayout.findViewById(messageId);
					if(TextUtils.isEmpty(message)) {
						messageTextView.setVisibility(View.GONE);
					} else {
						Spanned messageSpanned = Html.fromHtml(message);
						messageTextView.setText(messageSpanned);
					}
					
					int imageId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_image");
					final ImageView imageView = (ImageView)pushLayout.findViewById(imageId);
					// With an image URL both text views are hidden and only the image shows; the
					// bitmap arrives through the listener, where resultCode 0 sets it and any
					// other code hides the image view, leaving only the buttons.
					if(TextUtils.isEmpty(imageUrl)) {
						imageView.setVisibility(View.GONE);
					} else {
						titleTextView.setVisibility(View.GONE);
						messageTextView.setVisibility(View.GONE);
						PushNetwork.getBitmap(getApplicationContext(), imageUrl, new GetBitmapListener(){
							@Override
							public void onGet(int resultCode, Bitmap bitmap) {
								if(0 == resultCode) {
									imageView.setImageBitmap(bitmap);
								} else {
									imageView.setVisibility(View.GONE);
								}
							}
						});
					}

					setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					// TYPE_PHONE draws above other apps, FLAG_NOT_FOCUSABLE leaves key input with
					// the window underneath, and TRANSLUCENT allows alpha in the layout.
					WindowManager.LayoutParams _params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.TYPE_PHONE,
				            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
					WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
					wm.addView(pushLayout, _params);
				}
			}
		}

		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Walks the parser to the end, remembering the latest start tag's name; text met while that
	 * tag is gameCode becomes the result, so the last gameCode element wins. On any exception the
	 * value found so far is returned, or "" if none was found.
	 */
	private String loadGameCode(XmlPullParser xmlParser)
	{
		String _gameCode = "";

		try {
			String tag = null;
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = xmlParser.getName();
				} else if (XmlPullParser.TEXT == eventType) {
					if (true == tag.equalsIgnoreCase("gameCode")) {
						_gameCode = xmlParser.getText();
					}
				}
				eventType = xmlParser.next();
			}
		} catch (Exception e) {
			Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
			e.printStackTrace();
		}
		return _gameCode;
	}
	
	private void startActivity(final int notificationId) {
		Log.v(TAG, "startActivity : " + notificationId);
		int configID;
		Resources res = getResources();
		// The configuration resource is optional: without it no execution is logged, but the
		// target still opens.
		configID = res.getIdentifier("nmconfiguration", "xml", getPackageName());
		// 발송 로그
		if(0 == configID) {
			Log.w(TAG, "nmconfiguration.xml file is not found.");
		}
		else {
			XmlResourceParser xmlParser = getResources().getXml(configID);
			String _gameCode = loadGameCode(xmlParser);
			xmlParser.close();
			ZalvovanLog.receivedPushExecute(this, _gameCode, pushId, csId, hId, sId);
		}
		
		
		Intent intent;
		// An empty url launches this app's own launcher activity; otherwise the url is opened with
		// ACTION_VIEW, so an http link goes to whatever app handles it.
		if(TextUtils.isEmpty(url)) {
			String packageName = getPackageName();
			PackageManager packageManager = getPackageManager();
			intent = packageManager.getLaunchIntentForPackage(packageName);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		
		// A Service starts an activity only in a new task; this replaces every flag the intent carried.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
		
		stopSelf();
	}
	
	private void removePushLayout() {
		// Does nothing until onStartCommand has inflated a layout.
		if(null == pushLayout) {
			return;
		}
		windowManager.removeView(pushLayout);
	}
	
	/*! \endcond */
}
