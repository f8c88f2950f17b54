/*
 * Runs the browser-side events of an embedded web view. It shows the page title and load progress
 * in views taken from a WebViewParts layout, hosts full-screen custom views in a frame, and
 * answers JavaScript alert and confirm calls with dialogs. Pop-up windows are routed back into the
 * view that opened them. checkUrlLoading is the shared URL router: it returns true to claim a URL
 * itself and false to let the web view load it normally. customView and customViewCallback are the
 * state shared by the show and hide handlers, and setLayout can swap the title and progress views
 * later while keeping their state.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

/**
 * checkUrlLoading is final and package-private, so subclasses change its routing only through the
 * protected getters and closeView.
 */
public class CommonWebChromeClient extends WebChromeClient {
    private static final String TAG = CommonWebChromeClient.class.getName();

    /**
     * Titles longer than this many characters are blanked in onReceivedTitle rather than cut
     * short; a 51-character title shows as empty.
     */
    private static final int TITLE_MAX_LENGTH = 50;

    /**
     * The two custom schemes are matched near the end of checkUrlLoading with startsWith on the
     * raw URL, so case matters there, unlike the scheme checks made earlier in that method.
     */
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
    public static final String COMMONWEBVIEW_SCHEME = "commonwebview";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";
    /**
     * Prefix of run links; everything after it is passed on as the game code.
     */
    public static final String RUN_URL = "run://";
    /**
     * Two spellings of the reward marker, matched with contains anywhere in the URL, which is
     * case-sensitive, so both forms are listed.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";
    /**
     * Marks where the follow-up URL starts in a reward link; the text after it is loaded as a new
     * URL.
     */
    private static final String ACTION_STRING = "action=";

    /**
     * Notified through onRewarded by both reward paths in checkUrlLoading; may be null.
     */
    private UIView.UIViewListener uiViewListener;

    /** Provided by a {@link CommonWebViewLayout}. */
    private ProgressBar progressBar;
    /** Provided by a {@link CommonWebViewLayout}. */
    private FrameLayout fullScreenView;
    /** Provided by a {@link CommonWebViewLayout}. */
    private TextView titleTextView;

    /**
     * The full-screen view currently shown, or null; a non-null value makes onShowCustomView
     * reject a second view.
     */
    private View customView = null;
    private CustomViewCallback customViewCallback = null;

    /**
     * Used to build dialogs and new windows and to start intents; the JavaScript dialog handlers
     * check it for null and for finishing.
     */
    private Activity activity;
    /**
     * Random per-client id passed into every purchase URI this class builds.
     */
    private String trackingId;

    /**
     * The UI views are read once from the layout; with a null layout they stay null, and the
     * title, progress and full-screen handlers skip their UI work.
     */
    public CommonWebChromeClient(Activity activity, WebViewParts commonWebViewLayout, UIView.UIViewListener uiViewListener) {
        this.activity = activity;
        if (commonWebViewLayout != null) {
            progressBar = commonWebViewLayout.getProgressBar();
            fullScreenView = commonWebViewLayout.getFullScreenView();
            titleTextView = commonWebViewLayout.getTitleTextView();
        }
        this.uiViewListener = uiViewListener;
        // A random UUID with its dashes removed, upper-cased with the English locale so the 32 hex
        // characters do not depend on the device locale.
        this.trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Client of a window opened by the page: its URL is handled in the
     * current web view and the new window stops loading.
     */
    private class callClientInCreateWindow extends WebViewClient {
        /**
         * The web view that opened the window; links from the pop-up are routed or loaded here.
         */
        private final WebView currentWebView;

        callClientInCreateWindow(WebView currentWebView) {
            this.currentWebView = currentWebView;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The pop-up URL goes through the same router as the main view, and only URLs the
            // router does not claim are loaded into the opener.
            if(currentWebView != null && !checkUrlLoading(currentWebView, url)) {
                currentWebView.loadUrl(url);
            }

            if(view != null) {
                // Stops the pop-up itself, so its content appears only in the opener.
                view.stopLoading();
            }
        }
    }

    /**
     * Creates a throwaway WebView whose client redirects its page loads to the opener, hands it to
     * the engine, and returns true to accept the window; the new view is never added to a layout.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.v(TAG, "onCreateWindow");

        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient( new callClientInCreateWindow(view));

        if (resultMsg != null) {
            // The engine puts a WebViewTransport in obj; setting the view before sending the
            // message is what completes window creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(newWebView);
            }
            resultMsg.sendToTarget();
        }
        return true;
    }

    /**
     * Blank, address-like or over-long titles become an empty string; for example, a title
     * containing :// shows nothing.
     */
    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(TAG, "onReceivedTitle. title: "+title);
        if(titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        if(TextUtils.isEmpty(title) || title.contains("://") || title.length() > TITLE_MAX_LENGTH) {
            title = "";
        }
        titleTextView.setText(title);
    }

    /**
     * The requested orientation is ignored; both overloads share one path.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "onShowCustomView");
        // if a view already exists then immediately terminate the new one
        if (customView != null && callback != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Without a full-screen frame the view is not displayed but is still recorded, so a later
        // hide call can release it.
        if(fullScreenView != null) {
            fullScreenView.setVisibility(View.VISIBLE);
            fullScreenView.addView(view);
        }
        customView = view;
        customViewCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        Log.d(TAG, "onHideCustomView");
        if (customView == null)
            return;

        if(fullScreenView != null) {
            fullScreenView.setVisibility(View.GONE);
            fullScreenView.removeView(customView);
        }

        if(customViewCallback != null) {
            // The platform requires this callback so the page learns that the full-screen view has
            // ended.
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if(activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        }

        // Showing a dialog on a finishing activity can fail with a window error, so the alert is
        // cancelled instead.
        if(activity.isFinishing()) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        // The cancel listener covers dismissal by the back button, so the page's blocked alert
        // call still returns.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        alertDialog.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if(activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if(activity.isFinishing()) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        alertDialog.show();
        return true;
    }

    /**
     * The kit named in close= and callback= of the page's links to other kits; null forwards such
     * links unchanged. KitWebViewDialog overrides these four for the Notice and Coupon pages.
     */
    protected String getKitName() {
        return COMMONWEBVIEW_SCHEME;
    }

    /** The kit that asked for this view, when a deep link opened it. */
    protected String getCallbackKit() {
        return CommonWebView.getInstance().getCallback();
    }

    /** Closes the view after a link to app.event.manager. */
    protected void closeView() {
        CommonWebView.getInstance().close();
    }

    protected String getGameInfoUrl() {
        return SessionImpl.getInstance().getUrl("gameInfoUrl");
    }

    final boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);
        if(TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if(uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: "+scheme + ", host: "+host+ ", path: "+ path);

        if(TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Every URL using the deep-link manager's scheme is claimed, even one without a host or
        // path.
        if(scheme.equalsIgnoreCase(CommonWebViewDeepLinkManager.getScheme())) {
            if(TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            Uri deepLinkUri;
            // The nmwebview host carries in-page commands chosen by path. /show and /purchase fall
            // through to startDeepLink below, and the other paths return on their own.
            if(host.equalsIgnoreCase("nmwebview")) {
                if(TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/run": {
                        // For example, a link ending in nmwebview/run?gamecode=ABC opens the
                        // run-or-install dialog for ABC.
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:"+ gameCode);

                        if(TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }

                        String gameInfoUrl = getGameInfoUrl();
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        return true;
                    }
                    case "/show": {
                        String playUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:"+ playUrl);

                        if(TextUtils.isEmpty(playUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }
                        // /show forwards its url parameter itself as the deep link.
                        deepLinkUri = Uri.parse(playUrl);
                        break;
                    }
                    case "/purchase": {
                        String productCode = uri.getQueryParameter("productCode");
                        if(TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }
                        deepLinkUri = CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode);
                        break;
                    }
                    case "/reward": {
                        // The reward fires before the callback is checked, so a missing or
                        // rejected callback still counts the reward.
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }

                        String callback = uri.getQueryParameter("callback");
                        if (TextUtils.isEmpty(callback) || !Utils.isCallbackName(callback)) {
                            return true;
                        }

                        // With callback=done, this loads javascript:done(), calling the page
                        // function with no arguments.
                        String rewardSuccessUrl = "javascript:"+callback+"()";
                        view.loadUrl(rewardSuccessUrl);
                        return true;
                    }
                    case "/paste": {
                        String callback = uri.getQueryParameter("callback");
                        // Only the fact that the clipboard was read is logged, not its text.
                        String clipData = Utils.getClipData(activity);
                        Log.v(TAG, "/paste clipData read");

                        if (TextUtils.isEmpty(callback) || TextUtils.isEmpty(clipData) || !Utils.isCallbackName(callback)) {
                            Log.w(TAG, "clipData is null or empty");
                            return true;
                        }

                        // escape the clipboard text so it stays inside the JavaScript string literal
                        String escapedClipData = clipData.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        // Backslashes are doubled before quotes and newlines are escaped; doing it
                        // later would double the escapes just added. With callback=onPaste and the
                        // clipboard holding it's, a newline and ok, this loads
                        // javascript:onPaste('it\'s\nok').
                        String clipDataUrl = "javascript:"+callback+"('"+escapedClipData+"')";
                        view.loadUrl(clipDataUrl);
                        return true;
                    }
                    default: {
                        Log.w(TAG, "undefined path.");
                        return true;
                    }
                }
            } else if(host.equalsIgnoreCase("app.event.manager")) {
                // These links go to the deep-link manager unchanged, and then closeView closes
                // this view.
                CommonWebViewDeepLinkManager.startDeepLink(uri);
                closeView();
                return true;
            } else if(getKitName() == null) {
                deepLinkUri = uri;
            } else {
                // close= names this kit and callback= names the kit that opened the view, falling
                // back to this kit's own name when none is set.
                Uri closeUri = CommonWebViewDeepLinkManager.appendClose(url, getKitName());
                String callback = getCallbackKit();

                if(TextUtils.isEmpty(callback)) {
                    callback = getKitName();
                }
                deepLinkUri = CommonWebViewDeepLinkManager.appendCallback(closeUri.toString(), callback);
            }

            // Shared exit for /show, /purchase and links to any other host.
            CommonWebViewDeepLinkManager.startDeepLink(deepLinkUri);
            return true;
        }

        if(scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                // Adding BROWSABLE and clearing the component and selector makes the system pick
                // the target by action and data, instead of a class named in the URL.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                // A malformed intent URL is logged and still claimed, so the web view does not try
                // to load it.
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                // When no app handles the intent, browser_fallback_url is loaded in this view if
                // present; otherwise the store page for the intent's package is opened. With
                // neither, the URL is dropped.
                if(intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;

                    } else {
                        String packageName = intent.getPackage();
                        if(!TextUtils.isEmpty(packageName)) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + packageName));
                            try {
                                activity.startActivity(marketIntent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        }
                    }
                }
            }
            return true;
        }

        if(scheme.equalsIgnoreCase("market")) {
            try{
                // market: URLs are handed to the system unchanged; if no app handles them, the
                // failure is logged and the URL is still claimed.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri );
                activity.startActivity(marketIntent);
            }
            catch(ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
            return true;
        }

        if (url.startsWith(COMMONWEBVIEW_SCHEME)) {
            if(host.equals(CLICK_HOST) && path.equals(DEEPLINK_PATH)) {
                String deepLinkUrl = uri.getQueryParameter("url");

                if(!TextUtils.isEmpty(deepLinkUrl)) {
                    CommonWebViewDeepLinkManager.startDeepLink(Uri.parse(deepLinkUrl));
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }
            return true;
        }

        if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
            // A click passes productCode, which may be absent, to getPurchaseUri together with
            // this client's trackingId.
            if(host.equals(CLICK_HOST)) {
                String productCode = uri.getQueryParameter("productCode");
                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getPurchaseUri(trackingId, productCode));
            }
            return true;
        }

        if(url.startsWith(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");
            String gameCode = url.substring(RUN_URL.length());

            String gameInfoUrl = getGameInfoUrl();

            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
            return true;
        }

        if(url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
            Log.d(TAG, "showViewListener. onRewarded");
            if(uiViewListener != null) {
                uiViewListener.onRewarded();
            }

            int startIndex = url.indexOf(ACTION_STRING);
            if(startIndex > -1) {
                url = url.substring(startIndex + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", url);
                view.loadUrl(url);
                return true;
            }
            return false;
        }

        // Any other URL, including ordinary http and https pages, is left to the web view.
        return false;
    }

    /**
     * Copies visibility and enabled state from the old views onto the new ones so the UI looks
     * unchanged. The full-screen frame is kept, and a null layout changes nothing.
     */
    public void setLayout(WebViewParts webViewLayout) {
        if (webViewLayout != null) {
            ProgressBar newProgressBar = webViewLayout.getProgressBar();

            if (newProgressBar != null && progressBar != null) {
                newProgressBar.setVisibility(progressBar.getVisibility());
                newProgressBar.setEnabled(progressBar.isEnabled());
            }
            // Assigned even when the new bar is null, which stops progress updates.
            progressBar = newProgressBar;

            TextView newTitleTextView = webViewLayout.getTitleTextView();
            if (newTitleTextView != null && titleTextView != null) {
                newTitleTextView.setVisibility(titleTextView.getVisibility());
                newTitleTextView.setEnabled(titleTextView.isEnabled());
            }
            titleTextView = newTitleTextView;
        }
    }
}
