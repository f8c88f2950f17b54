/*
 * Shows a URL in a dialog that holds a WebView in a window with no title and a transparent
 * background. The constructor saves the host activity's system UI flags. onCreate inflates a
 * layout chosen by the dim setting and builds the WebView, a hidden full-screen FrameLayout, the
 * CommonWebViewLayout and both clients, then loads the URL. onConfigurationChanged re-inflates the
 * layout and wraps the same WebView in a new layout object, so it must come after onCreate.
 * dismiss destroys the WebView and nulls it, so later back, pause and resume calls skip it.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.util.Locale;

public class CommonWebViewDialog extends Dialog {

    private static final String TAG = CommonWebViewDialog.class.getName();

    private Activity activity;
    /**
     * Set only at the end of modifyResourcesLocale, so it stays null if that method returns early,
     * and null is then passed to CommonWebViewLayout.
     */
    private Context resourceContext;
    private String url;
    private CommonWebViewConfiguration configuration;
    private UIView.UIViewListener uiViewListener;

    /**
     * Created in initViews and replaced by changeViews; the two clients are re-pointed at each new
     * instance.
     */
    private CommonWebViewLayout webViewLayout;
    private WebView webView;
    private FrameLayout fullScreenView;
    private CommonWebViewClient webViewClient;
    private CommonWebChromeClient webChromeClient;
    /**
     * The host activity's decor flags as they were at construction; onWindowFocusChanged restores
     * them when immersive mode is NONE.
     */
    private int systemUiVisibility;

    public CommonWebViewDialog(Activity activity, int theme, String url, CommonWebViewConfiguration configuration, UIView.UIViewListener showViewListener) {
        super(activity, theme);

        Window window = getWindow();
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // A ColorDrawable with color 0 is fully transparent, so only the inflated layout is
            // drawn.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = showViewListener;
        // Read before this dialog changes any system UI flags, so it keeps the activity's own
        // state for later restoring.
        this.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        Log.d(TAG, new StringBuffer()
                .append("CommonWebViewDialog params\n")
                .append("url : ").append(url).append("\n")
                .append("activity : ").append(activity).append("\n")
                .append("showViewListener : ").append(showViewListener)
                .toString()
            );
    }

    /**
     * Rebuilds the content view but keeps the existing webView and fullScreenView, so page state
     * survives. The client null checks cover a call made before initViews has run.
     */
    private void changeViews() {
        setContentView(Utils.getLayoutId(
                (configuration == null || !configuration.isUseDim()) ? activity.getApplicationContext() : activity.getApplicationContext(),
                (configuration == null || !configuration.isUseDim()) ? "nm_common_webview" : "nm_common_webview_dimmed"));

        webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);

        if (null != webViewClient)
            webViewClient.setLayout(webViewLayout);

        if (null != webChromeClient)
            webChromeClient.setLayout(webViewLayout);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        setContentView(Utils.getLayoutId(
                (configuration == null || !configuration.isUseDim()) ? activity.getApplicationContext() : activity.getApplicationContext(),
                (configuration == null || !configuration.isUseDim()) ? "nm_common_webview" : "nm_common_webview_dimmed"));

        // Built with the activity rather than the application context.
        webView = new WebView(activity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        // Basic
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Adds a marker to the default agent, for example "...Mobile Safari/537.36" becomes
        // "...Mobile Safari/537.36 CommonWebView/1.4.1.4007.3"; the leading space keeps the tokens
        // apart.
        String userAgent = webSettings.getUserAgentString();
        String appendString = " CommonWebView/1.4.1.4007.3";
        userAgent += appendString;
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);

        // Local Storage Enabled
        webSettings.setDomStorageEnabled(true);

        // Disabled font size adjustment by a system setting
        webSettings.setTextZoom(100);

        // Scrollbars drawn as an overlay inside the content area
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // set default locale
        modifyResourcesLocale();

        // Full ScreenView
        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(frameLayoutParams);
        fullScreenView.setBackgroundColor(0);
        // Hidden until the chrome client shows a custom view; onBackPressed uses VISIBLE to tell
        // that case apart.
        fullScreenView.setVisibility(View.GONE);

        webViewLayout = new CommonWebViewLayout(activity, resourceContext, this, webView, fullScreenView, configuration);
        webViewClient = new CommonWebViewClient(activity, webViewLayout, configuration, uiViewListener);
        webChromeClient = new CommonWebChromeClient(activity, webViewLayout, uiViewListener);
        // The page client keeps a reference to the chrome client alongside the shared layout.
        webViewClient.setChromeClient(webChromeClient);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void modifyResourcesLocale() {
        Locale myLocale = Locale.getDefault();
        if (null == myLocale) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (null == configuration) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        // Compares the default locale with the first configured one, or with "" if none is set.
        // For example, a default of "en_US" against a configured "ko_KR" does not match, so the
        // configuration is switched to en_US.
        Locale systemLocale = configuration.getLocales().size() > 0 ? configuration.getLocales().get(0) : null;
        String localeString = systemLocale != null ? systemLocale.toString() : "";
        Log.d(TAG, "Locale.getDefault(): " + myLocale.toString() + ", Configuration.locale: "+localeString);
        if (!myLocale.toString().equals(localeString)) {
            Log.d(TAG, "Set Default Locale.");
            configuration.setLocales(new LocaleList(myLocale));
            // This changes the application's shared Configuration object in place and pushes it
            // into the base context's resources.
            activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        }

        resourceContext = activity.getBaseContext();
        // The context is built from the possibly updated configuration, so resources taken from it
        // resolve in the default locale.
        resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
    }

    /**
     * Tells the listener first and then dismisses; calling dismiss directly skips onClosed.
     */
    public void close() {
        if (null != uiViewListener) {
            uiViewListener.onClosed();
        }

        dismiss();
    }

    @Override
    public void dismiss() {
        // Everything below the null check also runs on a second dismiss, but the WebView is
        // destroyed only once.
        if (null != webView) {
            // Replaces the current page so its scripts and media stop before the WebView is
            // destroyed. Nulling the fields makes the later null checks skip them after dismiss.
            webView.loadUrl("about:blank");
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        webView = null;
        fullScreenView = null;

        super.dismiss();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a custom full-screen view, then steps back through page history, and
        // closes only when neither applies.
        if (null != fullScreenView && fullScreenView.getVisibility() == View.VISIBLE) {
            if (null != webChromeClient) {
                webChromeClient.onHideCustomView();
            }
        } else if (null != webView && webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    /**
     * Not a framework override; the host must forward configuration changes here.
     */
    public void onConfigurationChanged() {
        changeViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null)
            window.setFlags(0, 0);

        initViews();

        // A null configuration loads nothing, just as local-data mode does.
        if (null != configuration && !configuration.isUseLocalData() && null != webView) {
            webView.loadUrl(url);
        }
    }

    /**
     * Forwarded by the host activity; does nothing once dismiss has cleared webView.
     */
    public void onPause() {
        if (null != webView) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flags are applied only when focus is gained, and losing focus leaves them as they are.
        if (!hasFocus) return;

        CommonWebViewConfiguration.ImmersiveMode useImmersiveSticky = (null == configuration)
                ? CommonWebViewConfiguration.ImmersiveMode.NONE
                : configuration.getUseImmersiveSticky();

        // NONE puts back the flags captured in the constructor, undoing any immersive state.
        if (useImmersiveSticky == CommonWebViewConfiguration.ImmersiveMode.NONE) {
            Window window = getWindow();
            if (null == window)
                return;

            View decorView = window.getDecorView();
            if (null == decorView)
                return;

            decorView.setSystemUiVisibility(systemUiVisibility);
            return;
        }

        // Any mode other than NONE or USE leaves the flags unchanged.
        if (useImmersiveSticky != CommonWebViewConfiguration.ImmersiveMode.USE)
            return;

        Window window = getWindow();
        if (null == window)
            return;

        View decorView = window.getDecorView();
        if (null == decorView)
            return;

        // Hides the status and navigation bars and lays content out under them. Sticky immersive
        // lets a swipe show the bars for a moment without leaving the mode, and LAYOUT_STABLE
        // keeps the content size fixed while they appear.
        decorView.setSystemUiVisibility(0
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
