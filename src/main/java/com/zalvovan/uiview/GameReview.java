/*
 * Runs the in-game prompt that asks a player to review the game in the store, then shows a reward
 * dialog when the player comes back. show() picks the current activity and a default configuration
 * if none was set. showReview checks the permission, session URLs and game token, then requests
 * review info from the server; the reply, the stored status and an open counter decide whether
 * AskReviewDialog appears. The store's result comes back through onActivityResult, which opens the
 * reward or error dialog. activity, uiViewListener, reviewInfo and the three dialogs are shared
 * singleton state across these steps.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gamereview.AskReviewDialog;
import com.zalvovan.uiview.gamereview.ErrorReviewDialog;
import com.zalvovan.uiview.gamereview.GameReviewDataManager;
import com.zalvovan.uiview.gamereview.GameReviewLog;
import com.zalvovan.uiview.gamereview.GameReviewNetwork;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReview implements IUIView {

	private static final String TAG = GameReview.class.getName();

	/**
	 * Mutable static location, overwritten by setLocation; nothing else here reads it.
	 */
	public static int GAME_REVIEW = 0;

	/**
	 * onActivityResult reacts only to results carrying this request code; any other code is
	 * ignored.
	 */
	public static final int GAME_REVIEW_REQUEST_CODE = 40407;

	private static final String VERSION = "1.1.0.4002.6";

	private Activity activity;

	private String reviewUrl;

	private String reviewInfoUrl;

	private String pinId;

	private AskReviewDialog askReviewDialog;

	private RewardReviewDialog rewardReviewDialog;

	private ErrorReviewDialog errorDialog;

	private UIView.UIViewListener uiViewListener;

	private GameReviewViewConfiguration configuration;

	/**
	 * Inner class built from the server reply; each missing string key becomes an empty string and
	 * a missing version becomes 0.
	 */
	public class ReviewInformation {
		public String title;
		public String description;
		public String buttonMarket;
		public String buttonOpinion;
		public String buttonLater1;
		public String buttonLater2;
		public String rewardTitle;
		public String rewardDesc;
		public String buttonClose;
		public String marketUrl;
		public String bgImgUrl;
		public long version;
		public String locale;
		public Bitmap bgImgBitmap;

		public ReviewInformation(JSONObject data) {

			this.title = data.optString("title", "");
			this.description = data.optString("description", "");
			this.buttonMarket = data.optString("buttonMarket", "");
			this.buttonOpinion = data.optString("buttonOpinion", "");
			this.buttonLater1 = data.optString("buttonLater1", "");
			this.buttonLater2 = data.optString("buttonLater2", "");
			this.rewardTitle = data.optString("rewardTitle", "");
			this.rewardDesc = data.optString("rewardDesc", "");
			this.buttonClose = data.optString("buttonClose", "");
			this.marketUrl = getMarketUrl(data.optJSONObject("marketUrl"));
			this.bgImgUrl = data.optString("bgImgUrl", "");
			this.version = data.optLong("version", 0);
			this.locale = data.optString("locale", "");
		}

		private String getMarketUrl(JSONObject marketUrls) {
			String marketUrl = "";
			if (marketUrls == null) return marketUrl;
			String market = Configuration.getMarket();
			if (market.equalsIgnoreCase("googleplay")
					|| market.equalsIgnoreCase("google")) {
				marketUrl = marketUrls.optString("googlePackage");
				// The prefix is added only when absent, so the server may send either a bare
				// package name or a full store URL without getting a doubled prefix.
				if (!marketUrl.contains("market://details?id=")) {
					marketUrl = "market://details?id=" + marketUrl;
				}
			} else if (market.equalsIgnoreCase("onestore")
					|| market.equalsIgnoreCase("tStore")) {
				// One-store URLs are passed through exactly as sent, with no prefix added.
				marketUrl = marketUrls.optString("tStorePackage");
			} else {
				com.zalvovan.Log.i(TAG, "Market not supported : " + market);
			}
			return marketUrl;
		}
	}

	/**
	 * Replaced on every successful reply; the dialogs and every status or count save read its
	 * version.
	 */
	private ReviewInformation reviewInfo;

	/**
	 * Holder idiom: the instance is created on first getInstance call, and JVM class
	 * initialisation makes that creation happen once.
	 */
	private static class GameReviewHolder {
		static final GameReview instance = new GameReview();
	}

	public static GameReview getInstance() {
		return GameReviewHolder.instance;
	}

	private GameReview() {
		Log.i(TAG, "[Plug-in Version] GameReview : " + GameReview.VERSION);
	}

	/**
	 * Returns false without touching pinId when INTERNET is not granted; otherwise caches the
	 * session player ID used as the key for stored status and counts.
	 */
	private boolean initializeRewardReview(Context context) {

		// 필수 권한 : 인터넷 통신
		if (Utils.checkPermission(context, "android.permission.INTERNET") == false) {
			com.zalvovan.Log.e(TAG, "Permission Denied\n"
					+ "Please Check AndroidManifest\n"
					+ "<uses-permission android:name=\"android.permission.INTERNET\"/>\n");
			return false;
		}

		// 서비스별 field
		pinId = SessionImpl.getInstance().getPlayerID();
		return true;
	}

	/**
	 * Stored on the singleton; show() builds a default only when this was never set.
	 */
	public static void setViewConfiguration(GameReviewViewConfiguration configuration) { getInstance().configuration = configuration; }

	/**
	 * Ends a failed reward flow: the dialog cannot be cancelled by back press, and its dismissal
	 * reports onClosed and then clears activity and listener so later callbacks find no flow in
	 * progress.
	 */
	private void showErrorDialog() {

		if (activity == null) return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						com.zalvovan.Log.d(TAG, "User clicked : error reward confirm Button");
						if (uiViewListener != null)
							uiViewListener.onClosed();
						activity = null;
						uiViewListener = null;
					}
				};

				errorDialog = new ErrorReviewDialog(activity);
				errorDialog.setCancelable(false);
				errorDialog.setOnDismissListener(onDismissListener);
				errorDialog.show();
				GameReviewLog.rewardFail();
			}
		});
	}

	/**
	 * Each early failure below reports onFailed once and returns; success ends in
	 * showReviewDialog, which reports onOpened.
	 */
	private void showReview(final Activity activity,
							final GameReviewViewConfiguration configuration,
							final UIView.UIViewListener uiViewListener) {

		if (activity == null) {
			com.zalvovan.Log.e(TAG, "Show review failed - Activity is null");
			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}

		// Stored before validation, so a failed attempt leaves these fields set until the next
		// show or onDestroy.
		this.activity = activity;
		this.uiViewListener = uiViewListener;

		if (!initializeRewardReview(activity.getApplicationContext())) {
			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}

		// 부가 정보 GMC2 에서 가져오기
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		reviewInfoUrl = sessionImpl.getUrl("reviewInfoUrl");
		reviewUrl = sessionImpl.getUrl("reviewUrl");

		// Both URLs are required: the info URL for the request below and the review URL for the
		// dialog's reply link.
		if (reviewInfoUrl == null || reviewUrl == null) {
			com.zalvovan.Log.e(TAG, "GMC2 not contains review_info_url or review_url");
			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}

		final String playerID = sessionImpl.getPlayerID();
		String gameToken = sessionImpl.getGameToken();
		if (gameToken == null) {
			com.zalvovan.Log.e(TAG, "gameToken is null");
			if (uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}

		final String version = VERSION;

		// The reply arrives asynchronously; activity inside the callback is the captured
		// parameter, not the field, so it stays non-null even if the field is cleared meanwhile.
		GameReviewNetwork.requestGoodReview(reviewInfoUrl, playerID, gameToken, version, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String data) {

				final Context context = activity.getApplicationContext();

				if (!result.isSuccess()) {
					if (uiViewListener != null) {
						uiViewListener.onFailed();
					}
					return;
				}

				JSONObject resultJsonData;
				try {
					resultJsonData = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
					if (uiViewListener != null) {
						uiViewListener.onFailed();
					}
					return;
				}

				// A reply without errorCode defaults to -1 and is handled as a server error.
				int errorCode = resultJsonData.optInt("errorCode", -1);
				String errorMessage = resultJsonData.optString("errorMessage", "");
				if (errorCode == 0) {
					reviewInfo = new ReviewInformation(resultJsonData);

					String market = Configuration.getMarket();
					if ((market.equalsIgnoreCase("googleplay") || market.equalsIgnoreCase("google")) &&
							TextUtils.isEmpty(reviewInfo.marketUrl.replace("market://details?id=", ""))) {
						com.zalvovan.Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
						if (uiViewListener != null) {
							uiViewListener.onFailed();
						}
						return;
					}
					// Also applies to non-Google markets, where an empty or unknown URL fails this
					// intent availability check.
					if (!Utils.isAvailableIntent(context, reviewInfo.marketUrl)) {
						com.zalvovan.Log.e(TAG, "Market url not supported : " + reviewInfo.marketUrl + "\nPlease check your game config");
						if (uiViewListener != null) {
							uiViewListener.onFailed();
						}
						return;
					}
					// Defaults to 0, which means only the first ever prompt passes the counter
					// test below.
					final int accessCount = resultJsonData.optInt("accessCount", 0);
					boolean open = resultJsonData.optBoolean("open", false);

					// Even with errorCode 0, the prompt is suppressed unless the server explicitly
					// sends open true.
					if (!open) {
						com.zalvovan.Log.w(TAG, "Not Opend : Please check your game config");
						if (uiViewListener != null) {
							uiViewListener.onFailed();
						}
						return;
					}

					// 리뷰 상태 체크
					int status = GameReviewDataManager.loadReviewStatus(activity.getApplicationContext(), pinId, reviewInfo.version);

					// 2: the user chose not to see the review again
					if (status == 2) {
						com.zalvovan.Log.d(TAG, "User clicked \"Do not show review\"");
						if (uiViewListener != null) {
							uiViewListener.onFailed();
						}
						return;
					}

					// 3: the reward has already been given
					if (status == 3) {
						com.zalvovan.Log.d(TAG, "User already rewarded");
						if (uiViewListener != null) {
							uiViewListener.onFailed();
						}
						return;
					}

					// 리뷰 오픈 횟수 체크
					final int askReviewOpenCount = GameReviewDataManager.loadReviewCount(context, pinId, reviewInfo.version);
					// Shows on the first call (count 0) or whenever the count is a multiple of
					// accessCount. With accessCount 3: count 0 shows, 1 and 2 skip, 3 shows; the
					// count rises by one in both branches. The accessCount > 0 guard avoids a
					// modulo by zero.
					if (askReviewOpenCount == 0 || (accessCount > 0 && askReviewOpenCount % accessCount == 0)) {
						// The result code from the image fetch is not checked; the dialog is shown
						// with whatever bitmap the callback passes.
						GameReviewNetwork.getBitmap(activity.getApplicationContext(), reviewInfo.bgImgUrl, new GameReviewNetwork.GetBitmapListener() {
							@Override
							public void onGet(int result, Bitmap bitmap) {
								reviewInfo.bgImgBitmap = bitmap;
								showReviewDialog(askReviewOpenCount, configuration);
							}
						});
					} else {
						// A skipped prompt still advances the counter so the next multiple of
						// accessCount is reached.
						GameReviewDataManager.saveReviewCount(context, pinId, reviewInfo.version, askReviewOpenCount + 1);
						com.zalvovan.Log.d(TAG, "Server Access Count : "
								+ accessCount + " review open Count : " + askReviewOpenCount);

						if (uiViewListener != null) {
							uiViewListener.onFailed();
						}
						return;
					}
				} else {
					// Non-zero server errors are logged with the server's message and reported as
					// onFailed.
					com.zalvovan.Log.e(TAG, "CustomerSupport error code : " + errorCode +
							", server error message : " + errorMessage);
					if (uiViewListener != null) {
						uiViewListener.onFailed();
					}
					return;
				}
			}
		});
	}

	/**
	 * activity is checked again inside the runnable because a dismiss listener or onDestroy may
	 * clear it before the UI thread runs this.
	 */
	private void showReviewDialog(final int askReviewOpenCount, final GameReviewViewConfiguration configuration) {
		if (activity == null) return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (activity == null) return;

				askReviewDialog = new AskReviewDialog(activity, configuration);
				askReviewDialog.setReviewInformation(reviewInfo);

				final String pinId = GameReview.this.pinId;
				askReviewDialog.setPinId(pinId);

				String gameCode = Configuration.getGameCode();
				// Builds "<reviewUrl>/reply/<gameCode>/99" for the dialog's review link.
				StringBuffer sb = new StringBuffer();
				sb.append(reviewUrl);
				sb.append("/reply/");
				sb.append(gameCode);
				sb.append("/");
				sb.append("99");
				askReviewDialog.setReviewUrl(sb.toString());

				// Order matters because flags are checked in turn: later and close report
				// onClosed; market and sent-review report nothing here (the market path continues
				// in onActivityResult); anything else is treated as a back press. Unlike the
				// reward and error listeners, this one does not clear activity or listener.
				DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {

						if (askReviewDialog.getIsUserClickLater()) {
							com.zalvovan.Log.i(TAG, "User clicked later button");
							if (uiViewListener != null) {
								uiViewListener.onClosed();
							}
							return;
						}

						if (askReviewDialog.getIsUserClickClose()) {
							com.zalvovan.Log.i(TAG, "User clicked close button");
							if (uiViewListener != null) {
								uiViewListener.onClosed();
							}
							return;
						}

						if (askReviewDialog.getIsUserClickMarket()) {
							com.zalvovan.Log.i(TAG, "User clicked market button");
							return;
						}

						if (askReviewDialog.getIsSendReview()) {
							return;
						}

						com.zalvovan.Log.i(TAG, "User clicked backpressed button");
						if (uiViewListener != null) {
							uiViewListener.onClosed();
						}
					}
				};
				askReviewDialog.setOnDismissListener(onDismissListener);
				askReviewDialog.show();
				GameReviewLog.showReviewView();
				// Saved after show, so the next showReview reads count + 1 for the counter test.
				GameReviewDataManager.saveReviewCount(activity.getApplicationContext(), pinId, reviewInfo.version, askReviewOpenCount + 1);
				if (uiViewListener != null)
					uiViewListener.onOpened();
			}
		});
	}

	/**
	 * Dismissing this dialog stores status 3, which makes every later showReview for this player
	 * and review version stop at the "already rewarded" check.
	 */
	private void showRewardReviewDialog() {

		if (activity == null) return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {

						// Guards against onDestroy having cleared activity before the dismiss
						// callback runs.
						if (activity == null)
							return;

						final Context context = activity.getApplicationContext();

						com.zalvovan.Log.i(TAG, "User clicked : rewardReView Button");
						final String pinId = GameReview.this.pinId;
						// 3: the reward has been given
						int status = 3;

						GameReviewDataManager.saveReviewStatus(context, pinId, reviewInfo.version, status);
						if (uiViewListener != null)
							uiViewListener.onClosed();
						activity = null;
						uiViewListener = null;
					}
				};

				rewardReviewDialog = new RewardReviewDialog(activity, reviewInfo);
				rewardReviewDialog.setOnDismissListener(onDismissListener);
				rewardReviewDialog.show();
			}
		});
	}

	/**
	 * Sends a new-version log only when the stored plug-in version differs from VERSION.
	 */
	@Override
	public void onCreatedSession() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		if(isNewVersion(context)) {
			GameReviewLog.sendNewVersion("GameReview",
					VERSION,
					ConfigurationImpl.getInstance().getGameCode());
		}
	}

	@Override
	public void onInitializedSession() {}

	@Override
	public void onSignedSession() {}

	@Override
	public void onUpdatedSession(int type) {}

	/**
	 * Only the location is kept; size is ignored.
	 */
	@Override
	public void setLocation(int location, int size) {
		GAME_REVIEW = location;
	}

	/**
	 * The location argument is ignored; the activity comes from ActivityManager, and a null one
	 * makes showReview report onFailed.
	 */
	@Override
	public void show(int location, UIView.UIViewListener listener) {
		if (configuration == null)
			configuration = new GameReviewViewConfiguration.Builder().build();
		showReview(ActivityManager.getInstance().getActivity(), configuration, listener);
	}

	/**
	 * Dismisses every dialog created so far, which triggers their dismiss listeners and the
	 * listener callbacks they make.
	 */
	@Override
	public void close() {
		if (askReviewDialog != null) {
			askReviewDialog.dismiss();
		}
		if (rewardReviewDialog != null) {
			rewardReviewDialog.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onPause() {
	}

	/**
	 * Forwards resume only to dialogs currently on screen.
	 */
	@Override
	public void onResume() {
		if (askReviewDialog != null && askReviewDialog.isShowing()) { askReviewDialog.onResume(); }
		if (rewardReviewDialog != null && rewardReviewDialog.isShowing()) { rewardReviewDialog.onResume(); }
		if (errorDialog != null && errorDialog.isShowing()) { errorDialog.onResume(); }
	}

	/**
	 * Dismisses all dialogs, then clears activity and listener so pending callbacks stop at their
	 * null checks.
	 */
	@Override
	public void onDestroy() {
		if (askReviewDialog != null) {
			askReviewDialog.dismiss();
		}
		if (rewardReviewDialog != null) {
			rewardReviewDialog.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		activity = null;
		uiViewListener = null;
	}

	/**
	 * Forwards configuration changes only to dialogs currently showing.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		if (askReviewDialog != null && askReviewDialog.isShowing()) { askReviewDialog.onConfigurationChanged(); }
		if (rewardReviewDialog != null && rewardReviewDialog.isShowing()) { rewardReviewDialog.onConfigurationChanged(); }
		if (errorDialog != null && errorDialog.isShowing()) { errorDialog.onConfigurationChanged(); }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case GAME_REVIEW_REQUEST_CODE:
				// the market activity returns with result code 0
				if (resultCode == 0) {
					com.zalvovan.Log.i(TAG, "Comeback : review popup");

					// Assumes askReviewDialog exists, which holds when the prompt was shown in
					// this process before the store was opened.
					if (askReviewDialog.isShowing()) {
						askReviewDialog.dismiss();
					}
					// The reward dialog is queued on the UI thread, while onRewarded is reported
					// immediately, before the player sees that dialog.
					showRewardReviewDialog();
					if (uiViewListener != null)
						uiViewListener.onRewarded();
				} else {
					// Any non-zero result code is treated as a failed return from the store.
					showErrorDialog();
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Returns true once per change of VERSION and writes the new value, so a second call with the
	 * same VERSION returns false.
	 */
	boolean isNewVersion(Context context) {
		String beforeVersion = GameReviewDataManager.getVersion(context);
		if (!beforeVersion.equals(VERSION)) {
			GameReviewDataManager.setVersion(context, VERSION);
			return true;
		}

		return false;
	}
}
