/*
 * Shows a coupon web dialog as a UI plug-in and ties its lifetime to the host activity's
 * callbacks. One lazily created instance holds the view configuration and the current dialog. show
 * supplies a default configuration if none is set and then hands off to showCoupon. showCoupon
 * checks, in order, for a current activity, a non-empty coupon URL and whether the stored date
 * equals today; it reports onFailed or onClosed and opens nothing if a check stops it. Otherwise
 * it sets cookies, adjusts orientation, and builds and shows the dialog on the UI thread.
 * Dismissing the dialog restores the orientation and reports onClosed.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.coupon.CouponDataManager;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.coupon.CouponLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Coupon implements IUIView {
	/**
	 * Written by setLocation with its location argument; the marginTop argument is dropped.
	 */
	public static int COUPON;

	/**
	 * Logged when the instance is constructed and compared with the persisted value by
	 * isNewVersion.
	 */
	private static final String VERSION = "1.1.0.4002.3";
	private static final String TAG = com.zalvovan.uiview.Coupon.class.getName();

	/**
	 * Set by setViewConfiguration or built lazily by show, then reused by every later show until
	 * replaced.
	 */
	private CouponViewConfiguration configuration;
	/**
	 * Replaced on each successful show, so close, onDestroy and onConfigurationChanged reach only
	 * the most recent dialog.
	 */
	private CouponDialog couponDialog;


	/**
	 * Private so the only instance is the one created by CouponHolder.
	 */
	private Coupon() {
		Log.i(TAG, "[Plug-in Version] Coupon : " + VERSION);
	}

	public static Coupon getInstance() {
		return CouponHolder.instance;
	}

	private String convertMarketType(final String marketType) {
		return true == (marketType.equalsIgnoreCase("googleplay")) ? "001" : true == (marketType.equalsIgnoreCase("onestore")) ? "003" : "001";
	}

	/**
	 * Builds one map from session and configuration values, with the coupon URL stored under
	 * reference. The same map is written for six domain forms, each bare and with a leading dot,
	 * so hosts under those domains receive the same values.
	 */
	private void setCouponCookie(final Context context, final String reference) {
		SessionImpl session = SessionImpl.getInstance();

		Map<String, String > cookieMap = new HashMap<>();
		cookieMap.put("marketType", Configuration.getMarket());
		cookieMap.put("gameCode", Configuration.getGameCode());
		cookieMap.put("gameToken", session.getGameToken());
		cookieMap.put("channelingCode", "100");
		cookieMap.put("userId", session.getPlayerID());
		cookieMap.put("reference", reference);
		cookieMap.put("couponVersion", Configuration.getSDKVersion());
		cookieMap.put("timeZone", Utils.getTimeZone());
		cookieMap.put("NS_Lang", Locale.getDefault().toString());
		cookieMap.put("NS_Region", session.getRegion());

		CookieHelper.setCookies(context, "zalvovan.net", cookieMap);
		CookieHelper.setCookies(context, ".zalvovan.net", cookieMap);
		CookieHelper.setCookies(context, "zalvovan.com", cookieMap);
		CookieHelper.setCookies(context, ".zalvovan.com", cookieMap);
		CookieHelper.setCookies(context, "zalvovan.com.cn", cookieMap);
		CookieHelper.setCookies(context, ".zalvovan.com.cn", cookieMap);
	}

	/**
	 * Static, but it writes into the single instance, so it must be called before show to affect
	 * the next dialog.
	 */
	public static void setViewConfiguration(CouponViewConfiguration configuration) {
		getInstance().configuration = configuration;
	}

	private void showCoupon(final CouponViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			com.zalvovan.Log.e(TAG, "Activity is null");
			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}

		SessionImpl session = SessionImpl.getInstance();
		final String couponUrl = session.getUrl("couponUrl");
		if (TextUtils.isEmpty(couponUrl)) {
			com.zalvovan.Log.e(TAG, "couponUrl is null or empty.");
			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}

		// The stored string is compared with today's date formatted as yyyyMMdd in the default
		// locale. A match skips the dialog and reports onClosed rather than onFailed, because this
		// is a deliberate skip and not an error.
		String today = CouponDataManager.loadTransactions(activity.getApplicationContext(), couponUrl);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		Date now = new Date();
		if (today.equals(dateFormat.format(now))) {
			com.zalvovan.Log.i(TAG, "Not Show Today");
			if (uiViewListener != null) {
				uiViewListener.onClosed();
			}
			return;
		}

		// Cookie setup, orientation changes and dialog creation touch the activity and views, so
		// they run on the UI thread; showCoupon may return before the dialog appears.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int theme = Configuration.UIVIEW_DEFAULT_THEME;

				setCouponCookie(activity.getApplicationContext(), couponUrl);

				Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
				CookieHelper.setZalvovanCookies(activity, commonCookies);

				// remember the orientation so it can be restored on dismiss
				final int requestedOrientation = activity.getRequestedOrientation();
				// SENSOR lets the device sensors pick the orientation while the dialog is up. The
				// configuration captured here has no setters, so the same useRotation check on
				// dismiss reliably restores the saved value.
				if (configuration.isUseRotation()) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}

				String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");

				couponDialog = new CouponDialog(activity, theme, couponUrl, gameInfoUrl, configuration, uiViewListener);
				// close and onDestroy both call dismiss, so they also run this listener and
				// deliver onClosed.
				couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (configuration.isUseRotation()) {
							activity.setRequestedOrientation(requestedOrientation);
						}
						if (uiViewListener != null) {
							uiViewListener.onClosed();
						}
					}
				});
				couponDialog.show();
				CouponLog.showCoupon();

				// onOpened is reported only on this path, after the dialog has been shown and the
				// show event logged.
				if (uiViewListener != null) {
					uiViewListener.onOpened();
				}
			}
		});
	}

	@Override
	public void close() {
		// Unlike onDestroy, close dismisses only a dialog that is currently showing.
		if (couponDialog != null && couponDialog.isShowing()) {
			couponDialog.dismiss();
		}
	}

	/**
	 * Stores VERSION whenever the persisted value differs, so this returns true once per version
	 * change and false on every later call until the value changes again.
	 */
	boolean isNewVersion(Context context) {
		String version = CouponDataManager.getVersion(context);
		if (!version.equals(VERSION)) {
			CouponDataManager.setVersion(context, VERSION);
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		if (couponDialog != null && couponDialog.isShowing()) {
			couponDialog.onConfigurationChanged();
		}
	}

	@Override
	public void onCreatedSession() {
		// Sends the new-version log at most once for each version change, because isNewVersion
		// persists VERSION as it reports.
		if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			CouponLog.sendNewVersion("Coupon", VERSION, ConfigurationImpl.getInstance().getGameCode());
		}
	}

	@Override
	public void onDestroy() {
		if (couponDialog != null) {
			couponDialog.dismiss();
		}
	}

	@Override
	public void onInitializedSession() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onSignedSession() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onUpdatedSession(int reason) {
	}

	@Override
	public void setLocation(int location, int marginTop) {
		COUPON = location;
	}

	@Override
	public void show(int uiType, UIView.UIViewListener uiViewListener) {
		// uiType is ignored. The default configuration is built once and kept, so session values
		// read by the Builder are not read again on later shows.
		if (configuration == null) {
			configuration = new CouponViewConfiguration.Builder().build();
		}

		showCoupon(configuration, uiViewListener);
	}


	/**
	 * The holder class is initialized on the first getInstance call, which gives a single, lazily
	 * created instance with thread-safe construction from JVM class loading.
	 */
	private static class CouponHolder {
		static final Coupon instance = new Coupon();
	}
}
