package com.zalvovan.uiview.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;

import org.json.JSONObject;

/**
 * Shows the page's load state in the dialog's views (progress bar, error view, floating back
 * button, the controller's back/forward/refresh/stop), as the configuration asks. The page's own
 * links go to the chrome client's checkUrlLoading, the one set of page commands of the web views.
 * Serves CommonWebViewDialog and, through KitWebViewDialog, the Notice and Coupon dialogs.
 */
public class CommonWebViewClient extends WebViewClient {
    private static final String TAG = CommonWebViewClient.class.getName();

    /** A view configuration's toJSONObject(): the Notice, Coupon and CommonWebView ones share it. */
    private final JSONObject options;
    private final JSONObject controllerBar;
    private WebViewParts views;
    private CommonWebChromeClient urlHandler;
    private boolean isError = false;

    /** Rewards reach the listener through the chrome client, which parses the page's links. */
    public CommonWebViewClient(Activity activity, CommonWebViewLayout layout, CommonWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        this(configuration == null ? null : configuration.toJSONObject(), layout);
    }

    public CommonWebViewClient(JSONObject options, WebViewParts views) {
        this.options = options == null ? new JSONObject() : options;
        JSONObject bar = this.options.optJSONObject("controllerBarConfiguration");
        this.controllerBar = bar == null ? new JSONObject() : bar;
        this.views = views;
    }

    /** The chrome client whose checkUrlLoading decides the page's links. */
    public void setChromeClient(CommonWebChromeClient chromeClient) {
        this.urlHandler = chromeClient;
    }

    /** After a rotation the dialog has new views: they take over the state of the old ones. */
    public void setLayout(WebViewParts next) {
        if (views != null && next != null) {
            copyState(views.getErrorView(), next.getErrorView());
            copyState(views.getWebViewFrameLayout(), next.getWebViewFrameLayout());
            copyState(views.getBackPressedButton(), next.getBackPressedButton());
            copyState(views.getForwardButton(), next.getForwardButton());
            copyState(views.getRefreshButton(), next.getRefreshButton());
            copyState(views.getStopButton(), next.getStopButton());
            copyState(views.getFloatingBackButton(), next.getFloatingBackButton());
        }
        views = next;
    }

    private static void copyState(View from, View to) {
        if (from != null && to != null) {
            to.setVisibility(from.getVisibility());
            to.setEnabled(from.isEnabled());
        }
    }

    static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    private boolean use(String key) {
        return options.optBoolean(key);
    }

    private boolean useBar(String key) {
        return use("useControllerBar") && controllerBar.optBoolean(key);
    }

    private void setProgressBar(boolean visible) {
        if (use("useProgressBar") && views != null && views.getProgressBar() != null) {
            views.getProgressBar().setProgress(0);
            setVisible(views.getProgressBar(), visible);
        }
    }

    /** Floating back, back and forward follow the history; refresh shows once loaded, stop while loading. */
    private void setNavigation(WebView view, boolean loaded) {
        if (views == null) {
            return;
        }
        boolean canGoBack = view != null && view.canGoBack();
        if (!use("useControllerBar") && use("useFloatingBackButton")) {
            setVisible(views.getFloatingBackButton(), canGoBack);
        }
        if (useBar("useBack")) {
            setEnabled(views.getBackPressedButton(), canGoBack);
        }
        if (useBar("useForward")) {
            setEnabled(views.getForwardButton(), view != null && view.canGoForward());
        }
        if (useBar("useRefresh")) {
            setVisible(views.getRefreshButton(), loaded);
            setVisible(views.getStopButton(), !loaded);
        }
    }

    private void setErrorView(WebView view) {
        if (views == null) {
            return;
        }
        setVisible(views.getWebViewFrameLayout(), !isError);
        setVisible(view, !isError);
        setVisible(views.getErrorView(), isError);
        setVisible(views.getTitleTextView(), !isError);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);
        isError = false;
        setProgressBar(true);
        setNavigation(view, false);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);
        setProgressBar(false);
        setErrorView(view);
        setNavigation(view, true);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);
        isError = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);
        isError = false;
        return urlHandler != null && urlHandler.checkUrlLoading(view, url);
    }
}
