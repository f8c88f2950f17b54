/*
 * Shows the login web page in a full-screen WebView, saves the channel ID and tokens from the
 * cookies, and finishes with RESULT_OK once a page under the completion path starts loading.
 * onCreate sets up the window and views, then reads the session's login base URL into loginUrl. It
 * then loads the login page with the locale, game code, tracking ID and device keys as query
 * parameters. The WebViewClient shares isError with onPageFinished to choose between the web view
 * and the error view. A global layout listener drops full screen while the soft keyboard is up.
 */
package com.zalvovan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.everynetmarble.EveryZalvovanDataManager;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.Locale;

/**
 * 로그인 webview를 제공한다.
 */

public class LoginActivity extends Activity {

    private final String TAG = LoginActivity.class.getName();
    private WebView webView;
    private View progress;
    private View errorView;
    private TextView title;
    /**
     * Set by onReceivedError during a load and reset when the next page starts, so onPageFinished
     * shows the error view only after the load that failed.
     */
    private boolean isError = false;
    /**
     * Base address of the login server, read from the session in onCreate before the first load;
     * both the login page URL and the completion address are built from it.
     */
    private String loginUrl;
    /**
     * Path appended to loginUrl; a started page whose URL contains that address ends the login.
     */
    private final String completeUrl = "/catchLogin";

    /**
     * 전체화면 스크린 사이즈를 구한다.
     */
    private void calculateSize() {

        /**
         * config
         */
        if (!Configuration.IS_CLEAR_FULLSCREEN) {
            // With the config flag off, neither full screen nor keyboard tracking is set up and
            // the window keeps its normal layout.
            Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false");
            return;
        }

        Window window = getWindow();

        if (null == window) {
            Log.e(TAG, "window is null");
            return;
        }

        /**
         * set fullscreen flag
         */
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final View decordView = window.getDecorView();

        if (null == decordView) {
            Log.e(TAG, "decordView is null");
            return;
        }

        /**
         * layout listener
         */
        ViewTreeObserver viewTreeObserver = decordView.getViewTreeObserver();
        if (null == viewTreeObserver) {
            Log.e(TAG, "decordView is null");
            return;
        }

        final LoginActivity activity = this;
        ViewTreeObserver.OnGlobalLayoutListener lsitener = new ViewTreeObserver.OnGlobalLayoutListener() {
            /** The keyboard state the window was last set for; null before the first layout pass. */
            private Boolean keyboardShown = null;

            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                decordView.getWindowVisibleDisplayFrame(rect);
                int height = decordView.getRootView().getHeight();
                // heightDiff is the part of the root view below the visible frame, which is the
                // area the keyboard covers.
                int heightDiff = height - rect.bottom;
                double heightDiffRatio = 0.15;
                double length = (double) height * heightDiffRatio;

                // The keyboard counts as shown when it covers more than 15% of the root height: a
                // root of 2000 px with a visible bottom of 1400 gives 600 > 300, so it is shown; a
                // bottom of 1950 gives 50, so it is hidden.
                boolean shown = length < heightDiff;
                // Only a change of the keyboard's state touches the window: each flag change lays
                // the window out again and comes back here, so acting on every pass would never
                // settle.
                if (keyboardShown != null && keyboardShown == shown) {
                    return;
                }
                keyboardShown = shown;
                if (shown) {
                    activity.keyboradOn();
                } else {
                    activity.keyboardOff();
                }
            }
        };

        try {
            // Registered on the decor view, so it runs on every layout pass of the window;
            // calculateSize runs again from onConfigurationChanged and adds another listener on
            // each call.
            viewTreeObserver.addOnGlobalLayoutListener(lsitener);
        } catch (IllegalStateException ise) {
            // addOnGlobalLayoutListener throws IllegalStateException when the observer is no
            // longer alive; the error is only printed, and the screen then goes without keyboard
            // tracking.
            ise.printStackTrace();
        }

    }

    /**
     * Reads the cookies set for the given URL. It stores UserNumber as the "EveryZalvovan"
     * channel ID, PublicToken as that channel's token, and PersistentToken separately. Nothing is
     * stored when there are no cookies.
     */
    private void getChannelInfo(String url) {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // getCookie gives all cookies for the URL as one "name=value; name=value" string, or null
        // when there are none.
        String cookies = cookieManager.getCookie(url);

        Log.v(TAG, "cookies : " + cookies);

        if (null == cookies) {
            return;
        }

        // Each pair after the first keeps a leading space, which is why keys below are matched
        // with contains rather than equals.
        String[] cookies_ = cookies.split(";");

        for (String info : cookies_) {

            // A limit of 2 keeps any '=' inside the value: " PublicToken=ab=" gives key "
            // PublicToken" and value "ab=".
            String[] key_value = info.split("=", 2);
            if (key_value.length > 0) {
                String key = key_value[0];

                // Any key that contains the text matches, so the checks run in this order and a
                // key that contains two of the texts is handled by the first.
                if (key.contains("UserNumber")) {

                    String userNumber = key_value[1];

                    Log.v(TAG, "channelID : " + userNumber);
                    ChannelDataManager.setConnectedChannelID(getApplicationContext(), "EveryZalvovan", userNumber);
                } else if (key.contains("PublicToken")) {
                    String publicToken = key_value[1];

                    Log.v(TAG, "channelToken : " + publicToken);

                    ChannelDataManager.setChannelToken(getApplicationContext(), "EveryZalvovan", key_value[1]);
                } else if (key.contains("PersistentToken")) {
                    String persistentToken = key_value[1];

                    Log.v(TAG, "PersistentToken : " + persistentToken);

                    EveryZalvovanDataManager.setPersistentToken(getApplicationContext(), persistentToken);
                }
            }
        }

    }

    /**
     * 프로토콜과 관계없이 URL을 비교할 수 있도록 첫 ':' 앞부분을 제거한다.
     *
     * @param url
     * @return Protocol 이 없는 url
     */
    private String getUrlWithoutProtocol(String url) {

        String nameAddUrl = null;
        // null in gives null out; a string with no ':' is returned unchanged.
        if (null == url) {
            return null;
        }
        int index = url.indexOf(':');
        if (-1 != index) {
            nameAddUrl = url.substring(index);
        } else {
            nameAddUrl = url;
        }

        return nameAddUrl;

    }

    /**
     * 키보드가 내려갔을 때
     */
    private void keyboardOff() {

        Window window = this.getWindow();
        if (null == window) {
            Log.e(TAG, "window is null");
            return;
        }

        // Restores the full screen that keyboradOn removed, once the keyboard is gone.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 키보드가 올라왔을 때
     */
    private void keyboradOn() {

        Window window = this.getWindow();
        if (null == window) {
            Log.e(TAG, "window is null");
            return;
        }

        // Full screen is dropped because a full-screen window is not resized for the keyboard;
        // with it cleared, SOFT_INPUT_ADJUST_RESIZE shrinks the layout so the focused field stays
        // visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Inflates the login layout and looks up each view by resource name through Utils, then wires
     * the web view, its two clients and the header buttons. It must run before any page load,
     * because the clients use webView, errorView, progress and title.
     */
    private void setUi() {

        /**
         * setContentView
         */
        setContentView(Utils.getLayoutId(getApplicationContext(), "nm_login_activity"));

        /**
         * get view
         */
        errorView = findViewById(Utils.getViewId(getApplicationContext(), "nm_sign_activity_error"));
        progress = findViewById(Utils.getViewId(getApplicationContext(), "nm_sign_activity_progress_bar"));

        /**
         * webview setting
         */
        webView = (WebView) findViewById(Utils.getViewId(getApplicationContext(), "nm_sign_activity_webview"));
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setNeedInitialFocus(false);
        // No cache and no saved form data, so each page is fetched fresh and the web view keeps no
        // typed form values.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setSaveFormData(false);
        webView.setVerticalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);

        /**
         * set WebViewClient
         */
        final Activity activity = this;
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG, "onPageFinished " + url);

                String title_ = view.getTitle();
                // title is assigned further down in setUi, which still runs before the first load
                // in onCreate.
                title.setText(title_);

                if (isError) {
                    webView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                Log.v(TAG, "onPageStarted " + url);
                isError = false;

                String completeUrlWithoutProtocol = getUrlWithoutProtocol(loginUrl + completeUrl);

                if (url.contains(completeUrlWithoutProtocol)) {

                    // The cookies are read for the completion URL before finishing, so the channel
                    // data is stored by the time the caller receives the result.
                    getChannelInfo(url);

                    // Only this path sets RESULT_OK; leaving through the back button keeps the
                    // activity's default result, RESULT_CANCELED.
                    setResult(RESULT_OK);
                    finish();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG, "onReceivedError " + failingUrl);
                isError = true;
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.v(TAG, "shouldOverrideUrlLoading " + url);

                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);

        /**
         * set WebChromeClient
         */
        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                Log.v(TAG, "onJsAlert " + message);

                // No dialog is shown while the activity is finishing; the script's JsResult is
                // cancelled instead, so the page does not wait on an answer that never comes.
                if (isFinishing()) {
                    Log.w(TAG, "onJsAlert. activity is finishing");
                    result.cancel();
                    return true;
                }

                AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create();
                dialog.show();
                // Returning true tells the WebView that the alert is handled here, so it shows no
                // dialog of its own.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                Log.v(TAG, "onJsConfirm " + message);

                if (isFinishing()) {
                    Log.w(TAG, "onJsConfirm. activity is finishing");
                    result.cancel();
                    return true;
                }

                // OK confirms, while both Cancel and dismissing the dialog cancel, so the script's
                // confirm() returns true only when OK is pressed.
                AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).create();

                dialog.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The spinner stays visible while a page loads and hides once progress reaches
                // 100.
                if (100 <= newProgress) {
                    progress.setVisibility(View.GONE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                }

                super.onProgressChanged(view, newProgress);
            }

        };
        webView.setWebChromeClient(webChromeClient);

        /**
         * title
         */
        title = (TextView) findViewById(Utils.getViewId(getApplicationContext(), "nm_base_header_title"));

        /**
         * header back button
         */
        Button backPress = (Button) findViewById(Utils.getViewId(getApplicationContext(), "nm_base_header_backpress_button"));
        backPress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The header back button steps back through the web history first and closes the
                // screen only at the start of the history, as onBackPressed does.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        /**
         * header reload button
         */
        Button refresh = (Button) findViewById(Utils.getViewId(getApplicationContext(), "nm_base_header_refresh_button"));
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which setUi calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        calculateSize();

        setUi();

        String cookie_ = null;
        SessionImpl session = SessionImpl.getInstance();

        // Must be set before loadUrl, since onPageStarted builds the completion address from
        // loginUrl.
        loginUrl = session.getUrl("loginUrl");

        CookieManager cookieManager = CookieManager.getInstance();
        // This cookie string is only logged.
        cookie_ = cookieManager.getCookie(loginUrl);
        Log.v(TAG, "cookie : " + cookie_);

        // With a default locale of en_US, the URL reads
        // "<loginUrl>/login?locale=en_US&gameCode=..." and so on; each value is appended as it is.
        StringBuffer url = new StringBuffer();
        url.append(loginUrl);
        url.append("/login?locale=");
        url.append(Locale.getDefault().toString());
        url.append("&gameCode=");
        url.append(Configuration.getGameCode());
        url.append("&trackingId=");
        url.append(session.getTrackingID());
        url.append("&encryptedDeviceKey=");
        url.append(session.getDeviceKey());
        url.append("&nmDeviceKey=");
        url.append(Utils.getAndroidID(getApplicationContext()));

        webView.loadUrl(url.toString());
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies full screen and keyboard tracking again after a rotation or other configuration
        // change that the activity handles itself.
        calculateSize();
    }

}
