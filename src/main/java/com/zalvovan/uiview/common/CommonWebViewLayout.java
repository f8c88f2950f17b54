/*
 * Binds the views of an inflated dialog layout to a shared WebView and a configuration object.
 * When the constructor gets a dialog, it runs initLayout. That method looks up each named view in
 * the dialog and wires click handlers. The handlers drive the WebView (back, forward, reload,
 * stop, open in browser, share) or close the dialog, and sections are shown or hidden according to
 * the configuration. Each init step logs a warning and returns early when a view it needs is
 * absent, leaving that step's later fields null. The "not show today" controls save the current
 * date and the dialog URL through CommonWebViewDataManager before closing the dialog.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the dialog's views once found so that other code can reach them through the getters; every
 * view field stays null until initLayout finds it.
 */
public class CommonWebViewLayout implements WebViewParts {

    private static final String TAG = CommonWebViewLayout.class.getName();

    private Activity activity;
    /**
     * Used only to load display strings by resource name, separate from activity, which is used
     * for view id lookups and for starting intents.
     */
    private Context resourceContext;
    private CommonWebViewDialog dialog;
    private WebView webView;
    private CommonWebViewConfiguration configuration;
    /**
     * Optional frame that initWebView moves into the dialog's top frame layout; it is kept only to
     * be handed back by getFullScreenView.
     */
    private FrameLayout fullScreenView;

    private TextView titleTextView;
    private LinearLayout titlebarLayout;
    private FrameLayout webViewView;
    private Button closeButton;
    private View errorView;
    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private Button floatingBackButton;
    private RelativeLayout notShowToday;
    private TextView notShowTodayTextView;
    private CheckBox notShowTodayCheckBox;
    private ProgressBar progressBar;


    /**
     * With a null dialog no lookup happens, so every view field stays null and the view getters
     * return null; webView, fullScreenView and configuration are still kept.
     */
    public CommonWebViewLayout(Activity activity, Context resourceContext, CommonWebViewDialog dialog, WebView webView, FrameLayout fullScreenView, CommonWebViewConfiguration configuration) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;
        if (this.dialog != null) {
            initLayout();
        }
    }

    /**
     * Without a close button the dialog has no close handler from this class, but the other init
     * steps still run because this method only returns from itself.
     */
    private void initCloseButton() {
        closeButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_common_webview_close is not found. nm_common_webview.xml is modified?");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    /**
     * The lookups run in a fixed sequence and each missing view returns from the whole method. If,
     * say, the share button is absent, every earlier button already has its handler but the
     * configuration block at the end never runs, so the controller bar keeps whatever visibility
     * the layout gives it.
     */
    private void initController() {
        controllerLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
            return;
        }

        backPressedButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
        if (backPressedButton == null) {
            Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
            return;
        }

        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                // canGoBack guards against calling goBack on an empty history, so a tap on the
                // first page does nothing.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));
        if (forwardButton == null) {
            Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });


        refreshButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));
        if (refreshButton == null) {
            Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
            return;
        }

        // After starting a reload the refresh button is hidden and the stop button shown, so only
        // one of the pair is visible while the page loads.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        stopButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));
        if (stopButton == null) {
            Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Mirror of the refresh handler: stopping the load hides stop and brings refresh back,
        // keeping exactly one of the two visible.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        browserButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));
        if (browserButton == null) {
            Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
            return;
        }

        // Opens the current page in an external app through an ACTION_VIEW intent; a null or empty
        // URL does nothing, and a device with no matching app only prints the stack trace.
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        shareButton = (ImageButton) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));
        if (shareButton == null) {
            Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
            return;
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Sends the current URL as plain text through an ACTION_SEND intent,
                            // so the system lists whatever apps accept text; with no such app the
                            // exception is only printed.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


        // A null configuration, or one with the controller bar turned off, hides the whole bar;
        // otherwise each button's enabled state follows its own flag in the controller bar
        // configuration.
        if (configuration != null && configuration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                backPressedButton.setEnabled(true);
            } else {
                backPressedButton.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }
            // In both branches stop is shown and refresh hidden; the flag only decides whether
            // that pair is enabled, so the initial state assumes a page is loading.
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                browserButton.setEnabled(true);
            } else {
                browserButton.setEnabled(false);
            }
            if (configuration.getControllerBarConfiguration().isUseShare()) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        } else {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Treats the error layout as a ViewGroup whose second child, when it is a TextView, carries
     * the message. The cast to ViewGroup needs the view found under this id to be a ViewGroup.
     */
    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
            return;
        }

        ViewGroup g = (ViewGroup) errorView;
        // A layout with fewer than two children keeps its own text; only the message replacement
        // is skipped, and the tap-to-reload handler below is still attached.
        if (g.getChildCount() >= 2) {
            View v = g.getChildAt(1);
            if (v != null && v instanceof TextView) {
                if (resourceContext != null) {
                    try {
                        // Resolves the string by name in resourceContext; when that name cannot be
                        // resolved, the NotFoundException is caught and the layout's text stays.
                        String errorMsg = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ((TextView) v).setText(errorMsg);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Tapping anywhere on the error view retries by reloading the WebView.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    /**
     * Places the given WebView inside the dialog's web frame, then the optional full-screen frame
     * inside the top frame. If the web frame is missing, the method returns before the full-screen
     * frame is placed.
     */
    private void initWebView() {
        webViewView = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
        if (webViewView == null) {
            Log.w(TAG, "nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (webView != null) {
            // A view can have only one parent and addView throws IllegalStateException otherwise,
            // so the WebView is detached first; the cast assumes the old parent is a FrameLayout.
            if (webView.getParent() != null) {
                ((FrameLayout) webView.getParent()).removeView(webView);
            }
            // Index 0 puts the WebView first among the frame's children, so any other children in
            // the frame, such as the error view when it is inside it, are drawn on top of it.
            webViewView.addView(webView, 0);
        }


        FrameLayout topLayout = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_Frame"));
        if (topLayout == null) {
            Log.w(TAG, "nm_common_webview_Frame is not found. nm_common_webview.xml is modified?");
            return;
        }
        // Same detach-then-add sequence as the WebView, with the full-screen frame added last so
        // it sits above the other children of the top frame.
        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);
            }
            topLayout.addView(fullScreenView);
        }
    }

    private void initTitleBar() {
        titlebarLayout = (LinearLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
            return;
        }

        titleTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
            return;
        }

        // The title bar shows only when a configuration exists and enables it; a null
        // configuration hides it.
        if (configuration != null && configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            titlebarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The floating back button shares the back logic of the controller bar but is shown at most
     * once here, at setup time.
     */
    private void initFloatingBack() {
        floatingBackButton = (Button) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_floating_back"));
        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_common_webview.xml is modified?");
            return;
        }

        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        if (configuration != null) {
            // When there is no dim and the "not show today" row is used, the button's bottom
            // margin is set to 16 pixels; the cast needs the button's parent to be a LinearLayout.
            if (!configuration.isUseDim() && configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                params.bottomMargin = 16;
                floatingBackButton.setLayoutParams(params);
            }

            // Visibility is only ever set to VISIBLE here, and only if the WebView already has
            // history at setup; otherwise the button keeps the visibility from the layout.
            if (configuration.isUseFloatingBackButton() && webView!= null && webView.canGoBack()) {
                floatingBackButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Chooses the stroke color from the configuration, with a fixed fallback for a null
     * configuration or an empty value. The color is applied to the title stroke view and,
     * separately, to the dim stroke.
     */
    private void initStroke() {
        String strokeColor = configuration == null ? null : configuration.getStrokeColor();
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }

        // A missing title stroke view returns from the whole method, so the dimmed stroke below is
        // also skipped even when dim is enabled.
        if (configuration != null && configuration.isUseTitleBar()) {
            View strokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title_stroke_view"));
            if (strokeView == null) {
                Log.w(TAG, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
                return;
            }

            // Color.parseColor throws IllegalArgumentException for a string it cannot read, so a
            // malformed configured color falls back to the default rather than failing.
            try {
                strokeView.setBackgroundColor(Color.parseColor(strokeColor));
            } catch (IllegalArgumentException e) {
                strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
            }
        }

        if (configuration != null && configuration.isUseDim()) {
            View strokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view"));
            if (strokeView == null) {
                Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
                return;
            }

            // The stroke width goes through Utils.dpToPixel with a value of 0.0f.
            int stroke = Utils.dpToPixel(0.0f, dialog.getContext());
            // The cast requires the dimmed stroke view's background to be a GradientDrawable, and
            // a null background skips the stroke.
            GradientDrawable background = (GradientDrawable) strokeView.getBackground();
            if (null != background) {
                try {
                    background.setStroke(stroke, Color.parseColor(strokeColor));
                } catch (IllegalArgumentException e) {
                    background.setStroke(stroke, Color.parseColor("#FFCC00"));
                }
            }
        }
    }

    /**
     * Shows the "not show today" row only when the configuration enables it. Both the checkbox and
     * its label get the same handler: save the date and the dialog URL, then close.
     */
    private void initNotShowToday() {
        notShowToday = (RelativeLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
            return;
        }

        if (configuration != null && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = (CheckBox) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // Tapping the checkbox does not toggle a setting in this class; it records the choice
        // immediately and closes the dialog.
        notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WebView URL is only checked for emptiness; the saved url comes from
                // dialog.getUrl(), so the record holds the dialog's URL even after navigation.
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    // The date is formatted as yyyyMMdd in the default locale, giving an
                    // eight-digit day stamp with no time part.
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("date", date);
                        obj.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + obj);
                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), obj);
                }
                // The dialog closes whether or not anything was saved, so taps before a page URL
                // exists still dismiss it.
                dialog.close();
            }
        });

        notShowTodayTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview"));
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // Replaces the label text with a string looked up by name when one is found and non-empty;
        // otherwise the text from the layout stays.
        if (resourceContext != null) {
            try {
                String notShowTodayString = resourceContext.getString(Utils.getStringId(resourceContext, "nm_common_webview_not_show_today"));
                if (!TextUtils.isEmpty(notShowTodayString)) {
                    notShowTodayTextView.setText(notShowTodayString);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // The label repeats the checkbox handler so a tap on the text behaves the same as a tap on
        // the box.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("date", date);
                        obj.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + obj);
                    CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), obj);
                }
                dialog.close();
            }
        });
    }

    private void initProgressBar() {
        progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
            return;
        }
        // The progress bar starts hidden; other code reaches it through getProgressBar.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Each init step looks up its own views and returns only from itself, so a missing view in one
     * step never stops the steps after it. The WebView is placed by initWebView before
     * initFloatingBack reads its history.
     */
    public void initLayout() {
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
     * The getters return fields set during initLayout, so each returns null when the dialog was
     * null or its view was not found.
     */
    public TextView getTitleTextView() {
        return titleTextView;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    public View getErrorView() {
        return errorView;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    /**
     * Returns the WebView given to the constructor, whether or not it was placed in the dialog.
     */
    public WebView getWebView() {
        return webView;
    }
    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }
    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
