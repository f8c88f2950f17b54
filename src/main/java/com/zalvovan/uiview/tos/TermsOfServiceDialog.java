/*
 * Shows a dialog with two WebViews, a terms page and a personal-information page, each paired with
 * an agree toggle and, in the location-information variant, a cancel toggle. adjustLayout inflates
 * the layout and wires everything. The shared WebViewClient and WebChromeClient tell the two pages
 * apart by view tag and drive each page's progress bar and error view. Each toggle click flips
 * that view's selected state and calls checkAllAgree, which dismisses the dialog once both agree
 * or both cancel toggles are selected and records the outcome in the public flags. The owner must
 * call onPause, onResume and onConfigurationChanged itself, as they are plain methods, not
 * overrides.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The id is passed to Dialog as its theme. Every view, string and drawable is looked up by
 * resource name through Utils, mostly on the activity's application context.
 */
public class TermsOfServiceDialog extends Dialog {

	//TAG
	private static final String TAG = TermsOfServiceDialog.class.getName();

	/**
	 * Outcome flags the owner reads after dismissal. checkAllAgree sets both agree flags together
	 * or both cancel flags together, and nothing in this class sets them back to false.
	 */
	public boolean isSelectedTermsOfService				= false;
	public boolean isSelectedTermsOfServiceCancel		= false;
	public boolean isSelectedPersonal					= false;
	public boolean isSelectedPersonalCancel				= false;

	/**
	 * Set on the two WebViews so the shared callbacks can tell them apart; any view whose tag is
	 * not the terms tag is handled as the personal one.
	 */
	private final String TERMS_WEBVIEW_TAG				= "TERMS_WEBVIEW_TAG";
	private final String PERSONAL_WEBVIEW_TAG			= "PERSONAL_WEBVIEW_TAG";
	/**
	 * Passed as the Toast duration; 1 is the value of Toast.LENGTH_LONG.
	 */
	private final int	 TERMS_OF_SERVICE_TOAST_TIME	= 1;

	private TextView		termsAgreeCancelTextView;
	private TextView		personalAgreeCancelTextView;

	private TextView		titleTextView;

	private TextView		termsAgreeTextView;
	private TextView		personalAgreeTextView;

	private LinearLayout	tosAgreeTotalLayout;

	private LinearLayout	tosAgreeLayout;
	private LinearLayout	termsAgreeLayout;
	private LinearLayout	personalAgreeLayout;

	/**
	 * Toggle state is kept only in these layouts' selected flag, so re-inflating in adjustLayout
	 * discards any selection the user made.
	 */
	private FrameLayout termsAgreeButtonLayout;
	private FrameLayout termsAgreeCancelButtonLayout;
	private FrameLayout personalAgreeButtonLayout;
	private FrameLayout personalAgreeCancelButtonLayout;

	private ImageView termsAgreeCheckImageView;
	private ImageView termsAgreeCancelCheckImageView;
	private ImageView personalAgreecheckImageView;
	private ImageView personalAgreeCancelcheckImageView;


	// activity
	private Activity activity				= null;

	private String  termsURL				= null;
	private String  personalURL				= null;

	/**
	 * Compared with TermsOfService.TERMS_OF_SERVICE and LOCATION_INFO to choose the title, whether
	 * cancel toggles show, and what agreement is stored; any other value gets the default title,
	 * no cancel toggles and no stored agreement.
	 */
	private int location					= 0;

	/**
	 * Set by onReceivedError, cleared by onPageStarted, and read in onPageFinished to decide
	 * whether that load ends on the error view.
	 */
	private boolean isErrorTerms			= false;
	private boolean isErrorPersonal			= false;

	// WebView
	private WebView termsWebView;
	private WebView personalWebView;

	private View errorViewTerms;
	private View errorViewPersonal;

	private ProgressBar termsProgressBar;
	private ProgressBar personalProgressBar;

	/**
	 * Snapshot of the activity's system UI flags, reapplied to this dialog's decor view each time
	 * the dialog gains focus.
	 */
	private int systemUiVisibility;

	// WebViewClient
	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the bar, then shows the error view only if onReceivedError fired since the
			// last onPageStarted, so a reload that succeeds after a failure hides the error view
			// again.
			Log.v(TAG, "onPageFinished : " + url);

			if( view.getTag().equals(TERMS_WEBVIEW_TAG) ) {
				setTermsProgressBar(View.GONE);
				setErrorViewTerms();
			} else {
				setPersonalProgressBar(View.GONE);
				setErrorViewPersonal();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);

			// Clearing the flag here keeps an earlier failure from carrying into a retry started
			// from the error view.
			if( view.getTag().equals(TERMS_WEBVIEW_TAG) ) {
				isErrorTerms = false;
				setTermsProgressBar(View.VISIBLE);
			} else {
				isErrorPersonal = false;
				setPersonalProgressBar(View.VISIBLE);
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v(TAG, "onReceivedError : " + failingUrl);

			// Only records the failure; the error view's visibility changes later, in
			// onPageFinished.
			if( view.getTag().equals(TERMS_WEBVIEW_TAG) ) {
				isErrorTerms = true;
			} else {
				isErrorPersonal = true;
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};

	// WebChromeClient
	WebChromeClient webChromeClient = new WebChromeClient() {

		public void onProgressChanged(WebView view, int newProgress) {

			if( view.getTag().equals(TERMS_WEBVIEW_TAG) ) {
				// Updates are skipped once onPageFinished has hidden the bar, or if the bar was
				// never found.
				if( null != termsProgressBar && View.VISIBLE == termsProgressBar.getVisibility() ) {
					termsProgressBar.setProgress(newProgress);
				}
			} else {
				if( null != personalProgressBar && View.VISIBLE == personalProgressBar.getVisibility() ) {
					personalProgressBar.setProgress(newProgress);
				}
			}
		}
	};

	/**
	 * termsURL or personalURL may be empty or null; initLayout then hides that section and
	 * preselects its toggles, so it counts as already agreed.
	 */
	public TermsOfServiceDialog(Activity activity, String termsURL, String personalURL, int location, int id) {
		super(activity, id);

		Window window = getWindow();

		if( null != window ) {
			// requestFeature has to run before any content is set, which happens later in onCreate
			// through adjustLayout. The background is color 0, fully transparent.
			window.requestFeature(Window.FEATURE_NO_TITLE);
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		this.activity	= activity;
		this.termsURL	= termsURL;
		this.personalURL= personalURL;
		this.location   = location;

		// Read from the activity's decor view, not the dialog's, so focus changes restore the
		// activity's flags.
		systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
	}

	// device rotation
	public void onConfigurationChanged() {
		// Rebuilds the whole layout, so both pages reload from their URLs and any toggle selection
		// made so far is lost.
		adjustLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();

		if( null != window ) {
			window.setFlags(0, 0);
		}

		adjustLayout();
	}

	@Override
	protected void onStop() {
		// Both WebViews are destroyed here; only another adjustLayout run creates new ones.
		destroyWebViews();
		super.onStop();
	}

	/**
	 * Stops, destroys and nulls each WebView. The null checks let it run more than once, as both
	 * adjustLayout and onStop call it.
	 */
	private void destroyWebViews() {

		if( null != termsWebView ) {
			termsWebView.stopLoading();
			termsWebView.destroy();
			termsWebView = null;
		}

		if( null != personalWebView ) {
			personalWebView.stopLoading();
			personalWebView.destroy();
			personalWebView = null;
		}
	}

	/**
	 * Not a Dialog override: the owner must call this and onResume from its own lifecycle to pause
	 * and resume both pages.
	 */
	public void onPause() {

		if( null != termsWebView ) {
			termsWebView.onPause();
		}

		if( null != personalWebView ) {
			personalWebView.onPause();
		}
	}

	public void onResume() {

		if( null != termsWebView ) {
			termsWebView.onResume();
		}

		if( null != personalWebView ) {
			personalWebView.onResume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 포커스를 받으면 액티비티의 시스템 UI 설정을 다시 적용
		if (hasFocus)
		{
			android.view.Window window = getWindow();

			if(null != window)
			{
				android.view.View decorView = window.getDecorView();
				if (null != decorView)
				{
					decorView.setSystemUiVisibility(systemUiVisibility);
				}
			}
		}
	}

	// 레이아웃 설정
	private void adjustLayout() {

		// Inflates the layout looked up by name; every findViewById in the init methods depends on
		// it, so it must come first.
		setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos"));

		// Destroys the previous WebViews before initWebView overwrites the fields, otherwise those
		// instances would never be destroyed after a rotation.
		destroyWebViews();

		// TitleTextView
		initTitleTextView();

		// Must run before initButton and initLayout, which both use the button layouts it looks
		// up. Progress bars are found before initWebView starts loading, and WebView callbacks
		// arrive later on the UI thread, after the error views below are assigned.
		initButtonLayout();

		// 버튼 설정
		initButton();

		// 레이아웃 설정
		initLayout();

		// 프로그래스바 설정
		initProgressBar();

		// WebView 설정
		initWebView();

		// 약관 에러 페이지
		errorViewTerms = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_error_layout"));
		// Tapping the error view reloads that page; onPageStarted then clears the error flag and
		// onPageFinished hides the view unless the reload fails too.
		if (null != errorViewTerms) {
			errorViewTerms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(null != termsWebView)
					{
						termsWebView.reload();
					}
				}
			});
		}

		// 개인정보 에러 페이지
		errorViewPersonal = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_error_layout"));
		if (null != errorViewPersonal) {
			errorViewPersonal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(null != personalWebView)
					{
						personalWebView.reload();
					}
				}
			});
		}
	}

	// 체크
	private void checkAllAgree() {

		// 모두 체크 됬을 경우 - 완료
		if( true == termsAgreeButtonLayout.isSelected() && true == personalAgreeButtonLayout.isSelected() ) {

			// Agreement is tested before cancellation, so if all four toggles are selected the
			// result is agreement. Toggles for an empty URL start selected: with termsURL empty,
			// one click on the personal agree toggle reaches this branch and dismisses the dialog.
			isSelectedTermsOfService = true;
			isSelectedPersonal = true;

			// 서비스 이용 약관
			if( TermsOfService.TERMS_OF_SERVICE == location ) {
				// Only the terms-of-service variant stores agreement here, keyed by the current
				// player ID.
				SessionDataManager.setAgreeTermsOfService(activity, SessionImpl.getInstance().getPlayerID());
			}
			// 위치 정보 이용 약관
			else if( TermsOfService.LOCATION_INFO == location ) {
				// The location variant always records agreement locally, then registers it
				// remotely only when the session provides an "agreementUrl".
				TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());

				String agreementUrl = SessionImpl.getInstance().getUrl("agreementUrl");

				if (null != agreementUrl) {
					Log.i(TAG, "agreementUrl : " + agreementUrl);

					TosNetwork.registerLBSAgreement(
							agreementUrl,
							SessionImpl.getInstance().getPlayerID(),
							ConfigurationImpl.getInstance().getGameCode(),
							SessionImpl.getInstance().getGameToken());
				} else {
					Log.i(TAG, "agreementUrl is null");
				}
			}

			// 약관 알림 보여주기 - Toast
			if( TermsOfService.TERMS_OF_SERVICE == location		  &&
				"KR".equals(SessionImpl.getInstance().getCountryCode()) ) {

				// Reached only for TERMS_OF_SERVICE with country code KR. The game name is the
				// application label.
				String gameName = Utils.getApplicationName(activity);
				// Builds "[ <application label> ] ", the current date, then the fixed Korean
				// notice, shown as a long toast.
				String tosAlramMsg = "[ " + gameName + " ] ";

				tosAlramMsg += getCurrentTime() + " 푸시 알림 수신 동의가 처리되었습니다.";

				Toast.makeText(activity, tosAlramMsg, TERMS_OF_SERVICE_TOAST_TIME).show();
			}
		}
		// 모두 체크 됬을 경우 - 취소
		else if( true == termsAgreeCancelButtonLayout.isSelected() && true == personalAgreeCancelButtonLayout.isSelected() &&
				 TermsOfService.LOCATION_INFO == location )  {

			// Reachable only in the location variant; elsewhere the cancel toggles are hidden, and
			// this condition also requires LOCATION_INFO.
			isSelectedTermsOfServiceCancel = true;
			isSelectedPersonalCancel = true;
		}
		else {
			// Any other combination leaves the dialog open and the flags unchanged.
			return;
		}

		// Both completing branches end here, after storage, the remote registration call and the
		// toast have been started.
		dismiss();
	}

	// 현재 시간 문자열 추출
	private String getCurrentTime() {

		// Formats the device's current date as a four-digit year, two-digit month and two-digit
		// day separated by ". ", in the default locale and time zone.
		long mNow = System.currentTimeMillis();
		Date mReDate = new Date(mNow);
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy. MM. dd");

		return mFormat.format( mReDate );
	}

	// 프로그래스바 설정
	private void initProgressBar() {

		// A missing bar only logs a warning; setTermsProgressBar and onProgressChanged check for
		// null, so the page still loads without it.
		termsProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_progressbar"));

		if (null == termsProgressBar) {
			Log.w(
				TAG,
				"nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}

		personalProgressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_progressbar"));

		if (null == personalProgressBar) {
			Log.w(
				TAG,
				"nm_tos_view_progressbar is not found. nm_tos.xml is modified?");
		}
	}

	// 에러페이지 표시
	private void setErrorViewTerms() {

		// Called from onPageFinished; visibility follows the error flag of the load that just
		// finished.
		if (null == errorViewTerms) {
			Log.w(TAG, "errorViewTerms is null");
			return ;
		}

		Log.v(TAG, "isErrorTerms : " + isErrorTerms);

		errorViewTerms.setVisibility(isErrorTerms ? View.VISIBLE : View.GONE);
	}

	// 프로그래스바 표시
	private void setTermsProgressBar(int visibility) {

		if (null == termsProgressBar) {
			Log.w(TAG, "termsProgressBar is null");
			return ;
		}

		termsProgressBar.setVisibility(visibility);
	}

	// 에러페이지 표시
	private void setErrorViewPersonal() {

		if (null == errorViewPersonal) {
			Log.w(TAG, "errorViewPersonal is null");
			return ;
		}

		Log.v(TAG, "isErrorPersonal : " + isErrorPersonal);

		errorViewPersonal.setVisibility(isErrorPersonal ? View.VISIBLE : View.GONE);
	}

	// 프로그래스바 표시
	private void setPersonalProgressBar(int visibility) {

		if (null == personalProgressBar) {
			Log.w(TAG, "personalProgressBar is null");
			return ;
		}

		personalProgressBar.setVisibility(visibility);
	}

	// 레이아웃 설정
	private void initLayout() {

		// tos_agree layout
		tosAgreeTotalLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_total_layout"));
		// Depends on initButtonLayout having run, since it sets selection on the button layouts;
		// these layouts and the button layouts are used without null checks.
		tosAgreeLayout      = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_agree_layout"));

		// 약관 lay out
		termsAgreeLayout   = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_layout"));
		personalAgreeLayout= (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_layout"));

		// An empty or null terms URL hides that section and preselects both its toggles, so
		// checkAllAgree waits only on the personal side.
		if( true == TextUtils.isEmpty(termsURL)) {
			termsAgreeLayout.setVisibility(View.GONE);

			termsAgreeButtonLayout.setSelected(true);
			termsAgreeCancelButtonLayout.setSelected(true);
		}

		if( true == TextUtils.isEmpty(personalURL)) {
			personalAgreeLayout.setVisibility(View.GONE);

			personalAgreeButtonLayout.setSelected(true);
			personalAgreeCancelButtonLayout.setSelected(true);
		}

		// Outside the location variant the cancel toggles are hidden and preselected.
		if( TermsOfService.LOCATION_INFO != location ) {
			termsAgreeCancelButtonLayout.setVisibility(View.GONE);
			termsAgreeCancelButtonLayout.setSelected(true);

			personalAgreeCancelButtonLayout.setVisibility(View.GONE);
			personalAgreeCancelButtonLayout.setSelected(true);
		}

		// With the personal page absent, the agree area drops its weight sum and gravity and gets
		// 50-pixel padding: top and bottom in portrait, left and right in any other orientation.
		if( true == TextUtils.isEmpty(personalURL) ) {

			tosAgreeLayout.setWeightSum(0);
			tosAgreeLayout.setGravity(Gravity.NO_GRAVITY);

			if( activity.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
				tosAgreeTotalLayout.setPadding(0, 50, 0, 50);
			} else {
				tosAgreeTotalLayout.setPadding(50, 0, 50, 0);
			}
		}
	}

	// WebView 설정
	private void initWebView() {

		// Unlike the progress bars, a missing WebView throws an Error, so the dialog fails while
		// building its layout instead of showing no page.
		termsWebView = (WebView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_webview"));

		if (null == termsWebView) {

			throw new Error("nm_tos_terms_webview is not found. nm_tos.xml is modified?");
		}

		// JavaScript, plugins and multiple windows are enabled the same way on both views, and
		// both share one client pair told apart by the tag.
		termsWebView.getSettings().setJavaScriptEnabled(true);
		termsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		termsWebView.getSettings().setSupportMultipleWindows(true);

		termsWebView.setTag(TERMS_WEBVIEW_TAG);
		termsWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		termsWebView.setWebViewClient(webViewClient);
		termsWebView.setWebChromeClient(webChromeClient);
		// loadUrl returns at once; onPageStarted, onProgressChanged and onPageFinished follow
		// through the shared clients.
		termsWebView.loadUrl(this.termsURL);

		personalWebView = (WebView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_webview"));

		if (null == personalWebView) {

			throw new Error("nm_tos_personal_webview is not found. nm_tos.xml is modified?");
		}

		personalWebView.getSettings().setJavaScriptEnabled(true);
		personalWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		personalWebView.getSettings().setSupportMultipleWindows(true);

		personalWebView.setTag(PERSONAL_WEBVIEW_TAG);
		personalWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		personalWebView.setWebViewClient(webViewClient);
		personalWebView.setWebChromeClient(webChromeClient);
		personalWebView.loadUrl(this.personalURL);
	}

	// 버튼 설정
	private void initButton() {

		// The check image views are the ones the click listeners swap between normal and pressed
		// drawables.
		termsAgreeCheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_imageview"));
		personalAgreecheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_imageview"));

		termsAgreeCancelCheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_imageview"));
		personalAgreeCancelcheckImageView = (ImageView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_imageview"));

		termsAgreeTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_textview"));
		int id = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_accept");
		String str = activity.getApplicationContext().getResources().getString(id);
		termsAgreeTextView.setText(str);

		termsAgreeCancelTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_textview"));
		id = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_terms_of_service_cancel");
		str = activity.getApplicationContext().getResources().getString(id);
		termsAgreeCancelTextView.setText(str);

		personalAgreeTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_textview"));
		// The personal agree label copies the terms agree text instead of loading its own string,
		// while the personal cancel label keeps the text from the layout.
		personalAgreeTextView.setText(termsAgreeTextView.getText());

		personalAgreeCancelTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_textview"));

		// In the location variant the terms agree button gets the pressed drawable as its
		// background, and its text is made transparent so only that drawable shows.
		if( TermsOfService.LOCATION_INFO == location ) {

			id = Utils.getResourceId(activity, "drawable", "nm_tos_agree_pressed");
			termsAgreeButtonLayout.setBackgroundResource(id);

			termsAgreeTextView.setTextColor(Color.TRANSPARENT);
		}
	}

	// 버튼 레이아웃 설정
	private void initButtonLayout() {

		termsAgreeButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_button_layout"));
		personalAgreeButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_button_layout"));

		termsAgreeCancelButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_terms_cancel_button_layout"));
		personalAgreeCancelButtonLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_personal_cancel_button_layout"));

		// Gives the anonymous listeners a reference to the dialog for its activity and
		// checkAllAgree.
		final TermsOfServiceDialog dialog = this;

		termsAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.v(TAG, "termsAgreeButtonLayout click");

				// All four listeners follow this pattern: flip the selected flag, switch the check
				// image between normal and pressed, then call checkAllAgree. A first click on an
				// unselected toggle selects it and shows the pressed image; a second click undoes
				// both.
				if( true == termsAgreeButtonLayout.isSelected() ) {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check");
					termsAgreeCheckImageView.setBackgroundResource(id);
					termsAgreeButtonLayout.setSelected(false);
				}
				else {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check_pressed");
					termsAgreeCheckImageView.setBackgroundResource(id);
					termsAgreeButtonLayout.setSelected(true);
				}

				// Called after every click, so deselecting a toggle also runs the check, which
				// then returns without dismissing.
				dialog.checkAllAgree();
			}
		});

		termsAgreeCancelButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if( true == termsAgreeCancelButtonLayout.isSelected() ) {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check");
					termsAgreeCancelCheckImageView.setBackgroundResource(id);
					termsAgreeCancelButtonLayout.setSelected(false);
				}
				else {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check_pressed");
					termsAgreeCancelCheckImageView.setBackgroundResource(id);
					termsAgreeCancelButtonLayout.setSelected(true);
				}

				dialog.checkAllAgree();
			}
		});

		// 개인 정보 수집 및 이용
		personalAgreeButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if( true == personalAgreeButtonLayout.isSelected() ) {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check");
					personalAgreecheckImageView.setBackgroundResource(id);
					personalAgreeButtonLayout.setSelected(false);
				}
				else {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check_pressed");
					personalAgreecheckImageView.setBackgroundResource(id);
					personalAgreeButtonLayout.setSelected(true);
				}

				dialog.checkAllAgree();
			}
		});

		personalAgreeCancelButtonLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if( true == personalAgreeCancelButtonLayout.isSelected() ) {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check");
					personalAgreeCancelcheckImageView.setBackgroundResource(id);
					personalAgreeCancelButtonLayout.setSelected(false);
				}
				else {
					int id = Utils.getResourceId(dialog.activity, "drawable", "nm_tos_agree_check_pressed");
					personalAgreeCancelcheckImageView.setBackgroundResource(id);
					personalAgreeCancelButtonLayout.setSelected(true);
				}

				dialog.checkAllAgree();
			}
		});
	}

	// 타이틀 표시
	private void initTitleTextView() {

		// A missing title view only logs a warning and leaves the title text as inflated.
		titleTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));

		if (null == titleTextView) {
			Log.w(
				TAG,
				"nm_termsOfService_view_title is not found. nm_tos_view.xml is modified?");

			return;
		}

		String strTitlename;
		Context context = null;
		// The location variant uses the LBS title string, every other location the default title.
		if (TermsOfService.LOCATION_INFO == location) {

			context = activity.getApplicationContext();
			strTitlename = "nm_terms_of_service_lbs_title";
		} else {

			context = activity.getApplicationContext();
			strTitlename = "nm_terms_of_service_title";
		}

		// Resolves the string id by name at runtime.
		int title_id = Utils.getResourceId(context, "string", strTitlename);
		String title_str = activity.getApplicationContext().getResources().getString(title_id);
		titleTextView.setText(title_str);
	}
}
