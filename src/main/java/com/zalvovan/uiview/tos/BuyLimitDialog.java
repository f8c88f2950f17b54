/*
 * Shows a full-window dialog that hosts a WebView, loads a buy-limit page in it, and turns
 * custom-scheme links from that page into listener callbacks, deep links and external intents. The
 * constructor only stores the activity, URL and listener. onCreate then builds the WebView, binds
 * a resource context to the default locale, inflates the layout and loads the URL, in that order,
 * because the init methods attach the existing WebView and read the resourceContext field. The
 * inner WebViewClient and WebChromeClient update the progress bar, the back, forward, refresh and
 * stop buttons, the error view and the title as pages load, and they share the isError flag.
 * checkUrlLoading routes every intercepted URL, both from normal navigation and from popup
 * windows. onConfigurationChanged re-inflates the layout, and most init methods copy visibility
 * and enabled state from the previous view before replacing the field.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that owns one WebView for its whole life, from onCreate to dismiss, and reports page
 * events to the Listener given at construction.
 */
public class BuyLimitDialog extends Dialog {
    private static final String TAG = BuyLimitDialog.class.getName();

    private Activity activity;
    private String buyLimitUrl;
    /**
     * Built from the default Builder in the constructor and never reassigned, so every isUse flag
     * read below comes from those builder defaults.
     */
    private BuyLimitViewConfiguration configuration;
    private Listener listener;

    /**
     * The view fields always point at the most recently inflated views; when initViews runs again
     * they serve as the source of the previous state that the new views copy.
     */
    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private CheckBox notShowTodayCheckBox;
    private FrameLayout webViewView;
    private View errorView;
    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout fullScreenView;
    /**
     * Random per-dialog id passed to purchase deep links; a UUID loses its four dashes and becomes
     * 32 uppercase hex characters.
     */
    private String trackingId;
    private Button floatingBackButton;
    private TextView notShowTodayTextView;
    private RelativeLayout notShowToday;
    /**
     * Context bound to the locale chosen in modifyResourcesLocale; stays null if that method
     * returned early, and then the layout's own strings are kept.
     */
    private Context resourceContext;
    private Button closeButton;

    /**
     * Set only by onReceivedError and cleared on page start and on each overridden URL;
     * setErrorView and onReceivedTitle read it to pick error or normal display.
     */
    private boolean isError = false;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    /**
     * System UI flags of the host activity's decor view, captured once in the constructor and
     * reapplied whenever the dialog gains focus.
     */
    private int systemUiVisibility;

    /**
     * Callbacks raised from checkUrlLoading: onReceived then onClosed for /buylimit, onRewarded
     * for /reward, onClosed for the event manager host, and the two report methods for bad or
     * missing query values.
     */
    public interface Listener {
        void onReceived(int badge, long expire);
        void onClosed();
        void onRewarded();
        void onReportHandledException(Exception exception);
        void onReportPlatformLog(String message, int errorCode);
    }

    /**
     * Window features and the transparent background are set here, before any content view exists,
     * since a window feature has to be requested before content is added.
     */
    public BuyLimitDialog(Activity activity, String url, Listener listener) {
        super(activity, Configuration.UIVIEW_DEFAULT_THEME);

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.activity = activity;
        this.buyLimitUrl = url;
        this.listener = listener;
        configuration = new BuyLimitViewConfiguration.Builder().build();
        // Reads the activity's window, so the activity must already have its window attached when
        // the dialog is constructed.
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Creates the WebView and the hidden full-screen container but attaches neither; initWebView
     * places both into the inflated layout, so this must run before initViews.
     */
    private void createWebView() {
        webView = new WebView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        // Fixing text zoom at 100 keeps page text at the page's own size regardless of the system
        // font scale setting.
        webSettings.setTextZoom(100);

        String commonWebViewVersion = TosDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        String defaultUserAgent = webSettings.getUserAgentString();
        // Appends two product tokens to the platform user agent, so requests carry the common web
        // view version reported by TosDataManager.
        String clientUserAgent = defaultUserAgent + " CommonWebView/" + commonWebViewVersion + " TermsOfService/2.0.0.4200.35";
        Log.i(TAG, "UserAgent: " + clientUserAgent);
        webSettings.setUserAgentString(clientUserAgent);
        webSettings.setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webViewClient = new BuyLimitWebViewClient();
        webChromeClient = new BuyLimitWebChromeClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // Container for custom views such as full-screen video from onShowCustomView; it starts
        // GONE and is added on top of the nm_tos_frame layout by initWebView.
        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams fullscrren_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(fullscrren_params);
        fullScreenView.setBackgroundColor(Color.TRANSPARENT);
        fullScreenView.setVisibility(View.GONE);
    }

    /**
     * setContentView replaces every view in the dialog, so each init method below looks its views
     * up again by id; the dimmed layout is used only when the configuration asks for dim.
     */
    private void initViews() {
        int layoutId;
        if (configuration != null && configuration.isUseDim()) {
            layoutId = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_buy_limit_dimmed");
        } else {
            layoutId = Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_tos_buy_limit");
        }

        setContentView(layoutId);
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    /**
     * Each early return leaves the later pieces unset, so a missing checkbox also skips the text
     * lookup.
     */
    private void initNotShowToday() {
        notShowToday = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_tos_not_show_today is not found.");
            return;
        }
        if (configuration != null && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }
        notShowTodayCheckBox = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_checkbox"));
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_tos_checkbox is not found.");
            return;
        }
        notShowTodayTextView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_textview"));
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_tos_textview is not found.");
            return;
        }
        if (resourceContext != null) {
            try {
                // The string id is resolved against resourceContext, so the label follows the
                // locale applied in modifyResourcesLocale; a NotFoundException keeps the text from
                // the layout.
                String notShowToday = resourceContext.getString(Utils.getStringId(resourceContext, "nm_tos_not_show_today"));
                if (!TextUtils.isEmpty(notShowToday)) {
                    notShowTodayTextView.setText(notShowToday);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void initCloseButton() {
        closeButton = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_tos_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_tos_close is not found.");
            return;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    // Loading a blank page unloads the current page, stopping its scripts, before
                    // the dialog closes.
                    webView.loadUrl("about:blank");
                }
                Log.d(TAG, "View closed");
                // Close directly, skipping the web history navigation of onBackPressed()
                BuyLimitDialog.super.onBackPressed();
            }
        });
    }

    /**
     * Fills the error layout's text from localized resources and makes a tap on the layout reload
     * the page, then carries over the previous error view's state.
     */
    private void initErrorView() {
        View layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_error_layout"));
        if (layout == null) {
            Log.w(TAG, "nm_tos_error_layout is not found.");
            return;
        }
        ViewGroup vg = (ViewGroup)layout;
        // Only the child at index 1 is changed, and only when it is a TextView; a layout with
        // fewer than two children keeps its text.
        if (vg.getChildCount() >= 2) {
            View textView = vg.getChildAt(1);
            if (textView != null && textView instanceof TextView) {
                if (resourceContext != null) {
                    try {
                        String networkError = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(networkError))
                            ((TextView) textView).setText(networkError);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        // On re-inflation the old error view's visibility and enabled state move to the new one,
        // so an error screen stays visible after a configuration change.
        if (errorView != null) {
            layout.setVisibility(errorView.getVisibility());
            layout.setEnabled(errorView.isEnabled());
        }
        errorView = layout;
    }

    /**
     * Both the bar and its title view must exist; otherwise neither field is reassigned and the
     * old references stay.
     */
    private void initTitleBar() {
        LinearLayout layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_titlebar"));
        if (layout == null) {
            Log.w(TAG, "nm_tos_titlebar is not found.");
            return;
        }

        TextView textView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title"));
        if (textView == null) {
            Log.w(TAG, "nm_tos_title is not found.");
            return;
        }

        if (configuration != null && configuration.isUseTitleBar()) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
        // The configuration sets visibility first, then any previous bar's visibility overrides
        // it, so after a re-inflation the state at that moment wins over the configured default.
        if (titlebarLayout != null) {
            layout.setVisibility(titlebarLayout.getVisibility());
        }
        titlebarLayout = layout;

        if (titleTextView != null) {
            textView.setText(titleTextView.getText());
        }
        titleTextView = textView;
    }

    /**
     * An empty or null stroke color falls back to "#FFCC00" before parsing.
     */
    private void initStroke() {
        String color = configuration == null ? null : configuration.getStrokeColor();
        color = TextUtils.isEmpty(color) ? "#FFCC00" : color;

        View layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_title_stroke_view"));
        if (layout != null) {
            try {
                // Color.parseColor throws IllegalArgumentException for malformed input; for
                // example "#12345" has the wrong length, so the fallback color is applied instead.
                layout.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                layout.setBackgroundColor(Color.parseColor("#FFCC00"));
            }

            // The second, dimmed stroke exists only in the dimmed layout, so the method stops here
            // unless dim is in use.
            if (configuration == null || !configuration.isUseDim()) {
                return;
            }

            layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_dimmed_stroke_view"));
            if (layout != null) {
                // The width of 0 dp converts to 0 pixels; the view's background must be a
                // GradientDrawable or the cast throws ClassCastException.
                int strokeWidth = Utils.dpToPixel(0, getContext());
                GradientDrawable gd = (GradientDrawable) layout.getBackground();
                if (gd != null) {
                    try {
                        gd.setStroke(strokeWidth, Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        gd.setStroke(strokeWidth, Color.parseColor("#FFCC00"));
                    }
                }
            } else {
                Log.w(TAG, "nm_tos_dimmed_stroke_view is not found.");
            }
        } else {
            Log.w(TAG, "nm_tos_stroke_view is not found.");
        }
    }

    /**
     * Moves the WebView out of any earlier container and into the new one at index 0, so in the
     * FrameLayout it is drawn beneath that frame's other children.
     */
    private void initWebView() {
        FrameLayout layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_webview"));
        if (layout == null) {
            Log.w(TAG, "nm_tos_webview is not found.");
            return;
        }
        if (webView != null) {
            if (webView.getParent() != null) {
                ((FrameLayout)webView.getParent()).removeView(webView);
            }
            layout.addView(webView, 0);
        }

        FrameLayout frameLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_frame"));
        if (frameLayout == null) {
            Log.w(TAG, "nm_tos_frame is not found.");
            return;
        }
        // The full-screen container is added last to nm_tos_frame, so it is drawn over everything
        // else in that frame while visible.
        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                ((FrameLayout)fullScreenView.getParent()).removeView(fullScreenView);
            }
            frameLayout.addView(fullScreenView);
        }

        // Copies visibility and enabled state from the old container so a hidden web view stays
        // hidden after re-inflation.
        if (webViewView != null) {
            layout.setVisibility(webViewView.getVisibility());
            layout.setEnabled(webViewView.isEnabled());
        }
        webViewView = layout;
    }

    /**
     * The local variable shadows the field until the last line; the old bar's state overrides the
     * configured visibility when one exists.
     */
    private void initProgressBar() {
        ProgressBar progressBar = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_tos_progressbar is not found.");
            return;
        }
        if (configuration != null && configuration.isUseProgressBar()) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        if (this.progressBar != null) {
            progressBar.setVisibility(this.progressBar.getVisibility());
            progressBar.setEnabled(this.progressBar.isEnabled());
        }
        this.progressBar = progressBar;
    }

    /**
     * Wires six controller buttons in sequence. A missing button ends the method early, so that
     * button and every later one get no listener, no configuration and no field assignment.
     */
    private void initController() {
        LinearLayout layout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_controller"));
        if (layout == null) {
            Log.w(TAG, "nm_tos_controller is not found.");
            return;
        }

        ImageButton backPressedBtn = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_backpressed"));
        if (backPressedBtn == null) {
            Log.w(TAG, "nm_tos_backpressed is not found.");
            return;
        }
        backPressedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : backPressedButton");
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });

        ImageButton forwardBtn = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_forward"));
        if (forwardBtn == null) {
            Log.w(TAG, "nm_tos_forward is not found.");
            return;
        }
        forwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView != null) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            }
        });

        final ImageButton refreshBtn = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_refresh"));
        if (refreshBtn == null) {
            Log.w(TAG, "nm_tos_refresh is not found.");
            return;
        }
        // Reads the refreshButton and stopButton fields at click time rather than the locals, so
        // it acts on whichever buttons are current after a re-inflation.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : refreshButton");
                if (webView != null) {
                    webView.reload();
                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.GONE);
                    }
                    if (stopButton != null) {
                        stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        final ImageButton stopBtn = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_stop"));
        if (stopBtn == null) {
            Log.w(TAG, "nm_tos_stop is not found.");
            return;
        }
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : stopButton");
                if (webView != null) {
                    webView.stopLoading();
                    if (stopButton != null) {
                        stopButton.setVisibility(View.GONE);
                    }
                    if (refreshButton != null) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton browserBtn = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_browser"));
        if (browserBtn == null) {
            Log.w(TAG, "nm_tos_browser is not found.");
            return;
        }
        // Hands the current page URL to any app that handles ACTION_VIEW; with no handler the
        // exception is caught and nothing opens.
        browserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : browserButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        ImageButton shareBtn = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_share"));
        if (shareBtn == null) {
            Log.w(TAG, "nm_tos_share is not found.");
            return;
        }
        // Offers the current URL as plain text through ACTION_SEND; an empty URL does nothing.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : shareButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                            sendIntent.setType("text/plain");
                            activity.startActivity(sendIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // When the bar is used, each button is enabled by its own flag. Stop is shown and refresh
        // hidden, matching the load that onCreate starts right after initViews; a single refresh
        // flag covers both buttons.
        if (configuration != null && configuration.isUseControllerBar()) {
            layout.setVisibility(View.VISIBLE);
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                backPressedBtn.setEnabled(true);
            } else {
                backPressedBtn.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseForward()) {
                forwardBtn.setEnabled(true);
            } else {
                forwardBtn.setEnabled(false);
            }
            boolean refresh = configuration.getControllerBarConfiguration().isUseRefresh();
            stopBtn.setVisibility(View.VISIBLE);
            refreshBtn.setVisibility(View.GONE);
            if (refresh) {
                stopBtn.setEnabled(true);
                refreshBtn.setEnabled(true);
            } else {
                stopBtn.setEnabled(false);
                refreshBtn.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                browserBtn.setEnabled(true);
            } else {
                browserBtn.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseShare()) {
                shareBtn.setEnabled(true);
            } else {
                shareBtn.setEnabled(false);
            }
        } else {
            layout.setVisibility(View.GONE);
        }
        // Each old view's visibility and enabled state replace the values just configured, then
        // the field is repointed to the new view; the same pattern repeats for all six buttons.
        if (controllerLayout != null) {
            layout.setVisibility(controllerLayout.getVisibility());
            layout.setEnabled(controllerLayout.isEnabled());
        }
        controllerLayout = layout;
        if (backPressedButton != null) {
            backPressedBtn.setVisibility(backPressedButton.getVisibility());
            backPressedBtn.setEnabled(backPressedButton.isEnabled());
        }
        backPressedButton = backPressedBtn;
        if (forwardButton != null) {
            forwardBtn.setVisibility(forwardButton.getVisibility());
            forwardBtn.setEnabled(forwardButton.isEnabled());
        }
        forwardButton = forwardBtn;
        if (refreshButton != null) {
            refreshBtn.setVisibility(refreshButton.getVisibility());
            refreshBtn.setEnabled(refreshButton.isEnabled());
        }
        refreshButton = refreshBtn;
        if (stopButton != null) {
            stopBtn.setVisibility(this.stopButton.getVisibility());
            stopBtn.setEnabled(this.stopButton.isEnabled());
        }
        stopButton = stopBtn;
        if (browserButton != null) {
            browserBtn.setVisibility(this.browserButton.getVisibility());
            browserBtn.setEnabled(this.browserButton.isEnabled());
        }
        browserButton = browserBtn;
        if (shareButton != null) {
            shareBtn.setVisibility(this.shareButton.getVisibility());
            shareBtn.setEnabled(this.shareButton.isEnabled());
        }
        shareButton = shareBtn;
    }

    /**
     * Sets up the floating back button, which goes back in web history; it is shown only when the
     * web view can already go back.
     */
    private void initFloatingBack() {
        Button floatingBackBtn = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_floating_back"));
        if (floatingBackBtn == null) {
            Log.w(TAG, "floatingBackButton is not found.");
            return;
        }
        floatingBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });

        if (configuration != null && !configuration.isUseDim() && configuration.isUseNotShowToday()) {
            // The cast requires the button's parent to be a LinearLayout; bottomMargin is set in
            // pixels, so 16 here is 16 px, not 16 dp.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatingBackBtn.getLayoutParams();
            params.bottomMargin = 16;
            floatingBackBtn.setLayoutParams(params);
        }
        if (configuration != null && configuration.isUseFloatingBackButton()) {
            if (webView != null && webView.canGoBack()) {
                floatingBackBtn.setVisibility(View.VISIBLE);
            } else {
                floatingBackBtn.setVisibility(View.GONE);
            }
        }

        if (floatingBackButton != null) {
            floatingBackBtn.setVisibility(this.floatingBackButton.getVisibility());
            floatingBackBtn.setEnabled(this.floatingBackButton.isEnabled());
        }
        floatingBackButton = floatingBackBtn;
    }

    /**
     * Resets progress to 0 on every toggle, so a new load starts from an empty bar; does nothing
     * when the progress bar is disabled in the configuration.
     */
    private void setProgressBar(int visible) {
        if (configuration != null && configuration.isUseProgressBar()) {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(visible);
            }
        }
    }

    /**
     * Enables back and forward by the web view's history, but only for buttons whose flag is on;
     * buttons with the flag off keep the disabled state set in initController.
     */
    private void setBackForward(WebView wv) {
        if (configuration != null && configuration.isUseControllerBar()) {
            if (configuration.getControllerBarConfiguration().isUseBack() && backPressedButton != null) {
                if (wv != null && wv.canGoBack()) {
                    backPressedButton.setEnabled(true);
                } else {
                    backPressedButton.setEnabled(false);
                }
            }
            if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
                if (wv != null && wv.canGoForward()) {
                    forwardButton.setEnabled(true);
                } else {
                    forwardButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Manages the floating button only when the controller bar is off and the floating button is
     * on; in every other case its visibility is left as it is.
     */
    private void setFloatingBack(WebView wv) {
        if (configuration != null) {
            if (!configuration.isUseControllerBar() && configuration.isUseFloatingBackButton() && floatingBackButton != null) {
                if (wv != null && wv.canGoBack()) {
                    floatingBackButton.setVisibility(View.VISIBLE);
                } else {
                    floatingBackButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Swaps to the refresh button after a load ends; both buttons must exist, or neither changes.
     */
    private void setRefresh() {
        if (configuration != null && configuration.isUseControllerBar()) {
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                if (refreshButton != null && stopButton != null) {
                    refreshButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opposite swap of setRefresh, used when a load starts.
     */
    private void setStop() {
        if (configuration != null && configuration.isUseControllerBar()) {
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                if (refreshButton != null && stopButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The swap between web content and error view is skipped if any of the four references is
     * null, including the title view, even though the title is not touched here.
     */
    private void setErrorView(WebView wv) {
        if (webViewView == null) {
            Log.w(TAG, "webViewView is null");
            return;
        }
        if (wv == null) {
            Log.w(TAG, "webView is null");
            return;
        }
        if (errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }
        if (titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }
        if (isError) {
            webViewView.setVisibility(View.GONE);
            wv.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        } else {
            webViewView.setVisibility(View.VISIBLE);
            wv.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Client
     */
    private class BuyLimitWebViewClient extends WebViewClient {
        /**
         * Runs after a load ends: hides progress, shows either the error or the page depending on
         * isError from this load, refreshes navigation buttons and shows refresh.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            setProgressBar(View.GONE);
            setErrorView(view);
            setBackForward(view);
            setFloatingBack(view);
            setRefresh();

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);
            // Clearing the flag at start keeps an earlier failure from showing the error view for
            // a new load that succeeds.
            isError = false;

            setProgressBar(View.VISIBLE);
            setBackForward(view);
            setFloatingBack(view);
            setStop();

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG, "onReceivedError : " + description);
            // Only records the failure; the view switch happens later in onPageFinished through
            // setErrorView.
            isError = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "shouldOverrideUrlLoading : " + url);
            // Returning true when checkUrlLoading handled the URL stops the WebView from loading
            // it; otherwise the default lets the WebView load it.
            isError = false;

            if (checkUrlLoading(view, url)) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Keeps the dialog's system UI flags the same as the activity's, as captured in the
     * constructor, each time the dialog window gains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View line = window.getDecorView();
                if (line != null) {
                    line.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }

    /**
     * Tracks at most one custom full-screen view at a time in customView, together with the
     * callback needed to release it.
     */
    class BuyLimitWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is written only while the bar is visible, so with the bar disabled these
            // updates are ignored.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);
            if (titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
                return;
            }
            if (isError) {
                titleTextView.setText(TermsOfService.ERROR_TITLE);
            } else {
                String tmpTitle = "";
                if (!TextUtils.isEmpty(title)) {
                    if ((!title.contains("://")) && title.length() <= 50) {
                        tmpTitle = title;
                    }
                }
                titleTextView.setText(tmpTitle);
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");
            WebView newWebView = new WebView(activity);
            // Redirect loads of the popup window into the current web view
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView wv, String url, Bitmap bitmap) {
                    if (view != null) {
                        boolean result = checkUrlLoading(view, url);
                        if (!result) {
                            view.loadUrl(url);
                        }
                    }
                    if (wv != null) {
                        wv.stopLoading();
                    }
                }
            });
            // resultMsg.obj must be a WebViewTransport; sendToTarget completes the window
            // creation, and returning true tells the WebView a window was supplied.
            if (resultMsg != null) {
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if (transport != null) {
                    transport.setWebView(newWebView);
                }
                resultMsg.sendToTarget();
            }
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (activity == null) {
                Log.w(TAG, "onJsAlert. activity is null");
                result.cancel();
                return true;
            }
            if (activity.isFinishing()) {
                Log.w(TAG, "onJsAlert. activity is finishing");
                result.cancel();
                return true;
            }
            AlertDialog.Builder p = new AlertDialog.Builder(activity);
            p.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    result.cancel();
                }
            }).create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (activity == null) {
                Log.w(TAG, "onJsConfirm. activity is null");
                result.cancel();
                return true;
            }
            if (activity.isFinishing()) {
                Log.w(TAG, "onJsConfirm. activity is finishing");
                result.cancel();
                return true;
            }
            AlertDialog.Builder p = new AlertDialog.Builder(activity);
            p.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                public void onCancel(DialogInterface di) {
                    result.cancel();
                }
            }).create().show();
            return true;
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            if (customView == null)
                return;
            if (fullScreenView != null) {
                fullScreenView.setVisibility(View.GONE);
                fullScreenView.removeView(customView);
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            customView = null;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
            // A second request while one custom view is showing is refused at once by reporting it
            // hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            if (fullScreenView != null) {
                fullScreenView.setVisibility(View.VISIBLE);
                fullScreenView.addView(view);
            }
            customView = view;
            customViewCallback = callback;
        }
    }

    /**
     * Life Cycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: createWebView must run before initViews attaches the view, and
        // modifyResourcesLocale must set resourceContext before initViews reads localized strings;
        // the URL is loaded only once the views exist.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            window.setFlags(0, 0);
        }

        createWebView();
        modifyResourcesLocale();
        initViews();
        if (webView != null) {
            webView.loadUrl(buyLimitUrl);
        }
    }

    @Override
    public void onBackPressed() {
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            if (webChromeClient != null) {
                webChromeClient.onHideCustomView();
            }
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            Log.d(TAG, "View closed");
            super.onBackPressed();
        }
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.dismiss();
    }

    /**
     * The dialog never calls this itself; the host has to forward its own pause so page timers and
     * media pause.
     */
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Counterpart of onPause, also forwarded by the host.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Returns true when the URL was consumed and the WebView must not load it. Empty URLs and URLs
     * without a scheme give false. The deep-link scheme, "intent" and "market" always give true.
     * Any other scheme, such as https, gives false and loads in place.
     */
    public boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            Log.w(TAG, "Uri.parse(url) is null.");
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

        if (TextUtils.isEmpty(scheme)) {
            Log.d(TAG, "scheme is null of empty.");
            return false;
        }

        // Under the app's own scheme nothing ever reaches the WebView: even a URL without a host
        // is swallowed with true.
        if (scheme.equalsIgnoreCase(TosDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }
            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }
                // Routes by path under the nmwebview host. For example, "/purchase?productCode=A1"
                // builds a purchase URI from trackingId and A1 and starts it as a deep link.
                switch (path) {
                    case "/purchase":
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }
                        Uri appended = TosDeepLinkManager.getPurchaseUri(trackingId, productCode);
                        TosDeepLinkManager.startDeepLink(appended);
                        return true;
                    // For "level=3&expire=600", the listener gets onReceived(3, 600) then onClosed
                    // and the dialog is dismissed. A missing expire or a non-numeric level throws
                    // NumberFormatException, which is reported while the dialog stays open.
                    case "/buylimit":
                        String level = uri.getQueryParameter("level");
                        String expire = uri.getQueryParameter("expire");

                        if (TextUtils.isEmpty(level)) {
                            Log.d(TAG, "/buylimit level is null or empty");
                            if (listener != null) {
                                String message = "[BUYLIMIT] DeepLink /buylimit level null or empty";
                                listener.onReportPlatformLog(message, -5104005);
                            }
                            return true;
                        }

                        try {
                            int ibeLevel = Integer.parseInt(level);
                            long ibeExpire = Long.parseLong(expire);
                            if (listener != null) {
                                listener.onReceived(ibeLevel, ibeExpire);
                                listener.onClosed();
                            }
                            // dismiss destroys the WebView and nulls the field while this callback
                            // is still running; the method then returns true.
                            this.dismiss();
                            return true;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                            return true;
                        }
                    // A missing logId or logDetailId makes parseInt throw NumberFormatException;
                    // bad or missing logDes fails in the JSON step. Each of the three caught types
                    // is reported to the listener and the URL is still consumed.
                    case "/sendlog":
                        String logId = uri.getQueryParameter("logId");
                        String logDetailId = uri.getQueryParameter("logDetailId");
                        String encodedData = uri.getQueryParameter("logDes");
                        try {
                            TosLog.send(Integer.parseInt(logId), Integer.parseInt(logDetailId), Utils.toMap(new JSONObject(encodedData)));
                            return true;
                        } catch (NumberFormatException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                            return true;
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                            return true;
                        } catch (NullPointerException e) {
                            if (listener != null) {
                                listener.onReportHandledException(e);
                            }
                            return true;
                        }
                    case "/run":
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }
                        // Looks up the game info URL by key from the session and opens the
                        // run-or-install dialog for the requested game code.
                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                        return true;
                    case "/show":
                        String urlKey = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + urlKey);
                        if (TextUtils.isEmpty(urlKey)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }
                        // The url parameter is parsed as given and started as a deep link without
                        // further checks; the appended variable from the /purchase case is reused
                        // here.
                        appended = Uri.parse(urlKey);
                        TosDeepLinkManager.startDeepLink(appended);
                        return true;
                    case "/reward":
                        // onRewarded fires before the callback is checked, so it is raised even
                        // when no valid callback name is given; with callback=done the page then
                        // runs "javascript:done()".
                        if (listener != null) {
                            listener.onRewarded();
                        }
                        String rewardCallback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(rewardCallback) && Utils.isCallbackName(rewardCallback)) {
                            String rewardCallbackScript = "javascript:" + rewardCallback + "()";
                            view.loadUrl(rewardCallbackScript);
                            return true;
                        }
                        return true;
                    case "/paste":
                        String pasteCallback = uri.getQueryParameter("callback");
                        // The clipboard is read on every /paste; with clip text a"b and callback
                        // cb, the page runs javascript:cb("a\"b"), and an empty clipboard or
                        // invalid name skips the call.
                        String clipData = Utils.getClipData(activity);
                        Log.v(TAG, "/paste clipData read");
                        if (!TextUtils.isEmpty(pasteCallback) && !TextUtils.isEmpty(clipData) && Utils.isCallbackName(pasteCallback)) {
                            // Clipboard text is passed as an escaped JavaScript string literal
                            pasteCallback = "javascript:" + pasteCallback + "(" + JSONObject.quote(clipData) + ")";
                            view.loadUrl(pasteCallback);
                            return true;
                        }
                        Log.w(TAG, "clipData is null or empty");
                        return true;
                    // Unknown paths are swallowed: the URL is consumed and nothing else happens.
                    default:
                        Log.w(TAG, "undefined path.");
                        return true;
                }
            } else if (host.equalsIgnoreCase("app.event.manager")) {
                // Passes the whole URI to the deep-link manager, then reports onClosed and
                // dismisses, the same closing sequence as /buylimit but without onReceived.
                TosDeepLinkManager.startDeepLink(uri);
                if (listener != null) {
                    listener.onClosed();
                }
                this.dismiss();
                return true;
            }

            // Any other host under the app's scheme gets a close marker and a callback value
            // appended before being started as a deep link; the callback defaults to
            // "termsofservice" when TermsOfService has none.
            Uri appended = TosDeepLinkManager.appendClose(url);
            String platform = TermsOfService.getInstance().getCallback();
            platform = TextUtils.isEmpty(platform) ? "termsofservice" : platform;
            appended = TosDeepLinkManager.appendCallback(appended.toString(), platform);
            TosDeepLinkManager.startDeepLink(appended);
            return true;
        }

        // Clearing component and selector and adding BROWSABLE makes the intent resolve only by
        // its action, data and categories, never by a named target. If no app handles it, the
        // browser_fallback_url extra is loaded in place, else the package's market details page is
        // opened.
        if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // If parseUri throws URISyntaxException, intent stays null and the fallback steps
                // are skipped; the URL is still consumed.
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }
                    String pkg = intent.getPackage();
                    if (!TextUtils.isEmpty(pkg)) {
                        Uri uriMarket = Uri.parse("market://details?id=" + pkg);
                        Intent intentMarket = new Intent(Intent.ACTION_VIEW, uriMarket);
                        try {
                            activity.startActivity(intentMarket);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }
            }
            return true;
        }

        // market URLs always go to an external app; with no handler the exception is caught and
        // the URL is still consumed.
        if (scheme.equalsIgnoreCase("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        // Reached for ordinary schemes such as http and https, which the WebView then loads
        // itself.
        return false;
    }

    /**
     * Not the framework override; the host must call it after a configuration change. It
     * re-inflates and carries view state over but does not rerun modifyResourcesLocale, so
     * resourceContext keeps its earlier locale.
     */
    public void onConfigurationChanged() {
        initViews();
    }

    /**
     * Compares the default locale with the first locale in the application's resource
     * configuration. For example, a default of ko_KR against en_US pushes ko_KR into the base
     * context's resources; either way, resourceContext is then built from that configuration.
     */
    private void modifyResourcesLocale() {
        Locale localeDefault = Locale.getDefault();
        if (localeDefault == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }
        android.content.res.Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (configuration != null) {
            String localeConfig = "";
            LocaleList localeList = configuration.getLocales();
            final Locale currentLocale;
            // An empty locale list leaves localeConfig empty, and the update below runs whenever
            // the default locale's string differs from it.
            if (localeList.size() > 0) {
                currentLocale = localeList.get(0);
            } else {
                currentLocale = null;
            }
            if (currentLocale != null) {
                localeConfig = currentLocale.toString();
            }
            Log.d(TAG, "Locale.getDefault(): " + localeDefault.toString() + ", Configuration.locale: " + localeConfig);
            if (!localeDefault.toString().equals(localeConfig)) {
                Log.d(TAG, "Set Default Locale.");
                LocaleList config = new LocaleList(localeDefault);
                configuration.setLocales(config);
                activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
            }
            resourceContext = activity.getBaseContext();
            resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
        } else {
            Log.w(TAG, "android.content.res.Configuration is null");
        }
    }
}
