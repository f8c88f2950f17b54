/*
 * Builds a kit's web page dialog. The constructor fixes the window style and captures the
 * activity's system UI flags; onCreate makes one WebView and one full-screen frame, then initViews
 * inflates the layout and wires them in. Each inflation yields a Parts map of the layout's views,
 * which both the page client and the chrome client receive, so page events and the dialog's own
 * buttons change the same views. After a rotation onConfigurationChanged inflates again and
 * reattaches the same WebView, and the clients move their state to the new views. dismiss tears
 * the WebView down, after which the methods that check for it do nothing.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.zalvovan.uiview.common.CommonWebViewClient.setEnabled;
import static com.zalvovan.uiview.common.CommonWebViewClient.setVisible;

/**
 * A kit's web page in a dialog, for the kits whose dialogs differ only in names (NoticeDialog,
 * CouponDialog). The layout is &lt;prefix&gt;_view, or &lt;prefix&gt;_dimmed_view with useDim, with the
 * ids of CommonWebViewLayout under the kit's prefix (&lt;prefix&gt;_close, _titlebar, _title,
 * _title_stroke_view, _dimmed_stroke_view, _error_layout, _webview, _frame, _floating_back,
 * _controller, _backpressed, _forward, _refresh, _stop, _browser, _share, _not_show_today,
 * _checkbox, _textview, _progressbar). The page's load state and commands are the shared
 * CommonWebViewClient and CommonWebChromeClient; the subclass names the user agent, where "not
 * today" is kept and which kit the page's links to other kits name.
 */
public abstract class KitWebViewDialog extends Dialog {
    private static final String TAG = KitWebViewDialog.class.getName();

    /**
     * Each suffix is looked up as prefix_suffix in Parts; a suffix left out here reads null from
     * Parts.get, and its view gets no handling.
     */
    private static final String[] IDS = {"close", "titlebar", "title", "title_stroke_view",
            "dimmed_stroke_view", "error_layout", "webview", "frame", "floating_back", "controller",
            "backpressed", "forward", "refresh", "stop", "browser", "share", "not_show_today",
            "checkbox", "textview", "progressbar"};

    protected final Activity activity;
    protected final UIView.UIViewListener uiViewListener;
    private final String prefix;
    private final String url;
    private final String gameInfoUrl;
    /** The view configuration's toJSONObject(). */
    private final JSONObject options;
    /**
     * The activity's flags at construction, put back on the dialog's window whenever it gains
     * focus with useImmersiveSticky 0.
     */
    private final int systemUiVisibility;

    private WebView webView;
    private FrameLayout fullScreenView;
    private CommonWebViewClient webViewClient;
    private CommonWebChromeClient webChromeClient;

    protected KitWebViewDialog(Activity activity, int themeResId, String prefix, String url, String gameInfoUrl,
                               JSONObject options, UIView.UIViewListener uiViewListener) {
        super(activity, themeResId);

        // Window features must be requested before any content is set, and initViews sets content
        // later in onCreate, so this runs in the constructor.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.activity = activity;
        this.prefix = prefix;
        this.url = url;
        this.gameInfoUrl = gameInfoUrl;
        this.options = options == null ? new JSONObject() : options;
        this.uiViewListener = uiViewListener;
        this.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    /** Appended to the user agent after " CommonWebView/&lt;version&gt;", e.g. " Notice/1.4.1.4100.3". */
    protected abstract String getUserAgent();

    /** Keeps the "not today" choice {date: yyyyMMdd, url: getNotShowTodayUrl()}. */
    protected abstract void saveTransaction(Context context, JSONObject dateAndUrl);

    /** The kit named in close= and callback= of the page's links to other kits; null forwards them unchanged. */
    protected abstract String getKitName();

    /** The kit that asked for this view through a deep link, if any. */
    protected String getCallbackKit() {
        return null;
    }

    /** The URL "not today" is kept for: the loaded one unless the kit checks another. */
    protected String getNotShowTodayUrl() {
        return url;
    }

    /**
     * optBoolean reads false for a missing or non-boolean key, so every feature is off unless the
     * configuration turns it on.
     */
    private boolean use(String key) {
        return options.optBoolean(key);
    }

    /**
     * Unlike the page client's check, this does not also require useControllerBar; a missing
     * controllerBarConfiguration reads false.
     */
    private boolean useBar(String key) {
        JSONObject bar = options.optJSONObject("controllerBarConfiguration");
        return bar != null && bar.optBoolean(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One WebView for the dialog's lifetime, kept across rotations so the page and its history
        // survive re-inflation.
        webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setTextZoom(100);
        // With version "1.2" stored and a subclass suffix " Notice/1.0", the agent ends "
        // CommonWebView/1.2 Notice/1.0"; with no version stored it ends " CommonWebView/
        // Notice/1.0".
        String userAgent = webSettings.getUserAgentString() + " CommonWebView/"
                + CommonWebViewDataManager.getVersion(activity.getApplicationContext()) + getUserAgent();
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Hidden frame for full-screen content; Parts hands it to the chrome client, and
        // onBackPressed checks its visibility.
        fullScreenView = new FrameLayout(activity);
        fullScreenView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fullScreenView.setVisibility(View.GONE);

        // The views must exist before the clients, which take this inflation's Parts.
        Parts parts = initViews();
        webViewClient = new CommonWebViewClient(options, parts);
        // The anonymous subclass routes the chrome client's hooks back to this dialog: the kit
        // names, closing and the game info URL.
        webChromeClient = new CommonWebChromeClient(activity, parts, uiViewListener) {
            @Override
            protected String getKitName() {
                return KitWebViewDialog.this.getKitName();
            }

            @Override
            protected String getCallbackKit() {
                return KitWebViewDialog.this.getCallbackKit();
            }

            @Override
            protected void closeView() {
                close();
            }

            @Override
            protected String getGameInfoUrl() {
                return gameInfoUrl;
            }
        };
        // Linked before any load, so the page's first link already reaches checkUrlLoading.
        webViewClient.setChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // With useLocalData nothing is loaded here.
        if (!use("useLocalData")) {
            webView.loadUrl(url);
        }
    }

    /** Inflates the layout again (after rotation); the views take over the state of the old ones. */
    public void onConfigurationChanged() {
        // Null before onCreate and after dismiss; with no WebView there is nothing to lay out
        // again.
        if (webView == null) {
            return;
        }
        // The new Parts replaces the content; setLayout then copies visibility and enabled state
        // from the old views over the defaults initViews just set.
        Parts parts = initViews();
        webViewClient.setLayout(parts);
        webChromeClient.setLayout(parts);
    }

    private Parts initViews() {
        // The layout name is the prefix plus _dimmed_view with useDim, else _view; setContentView
        // replaces any earlier inflation, so Parts must be built after it.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), prefix + (use("useDim") ? "_dimmed_view" : "_view")));
        Parts parts = new Parts();

        onClick(parts.get("close"), this::close);
        setVisible(parts.get("titlebar"), use("useTitleBar"));
        initStroke(parts);
        // A click on the error view reloads the page.
        onClick(parts.get("error_layout"), () -> webView.reload());

        // Index 0 puts the page beneath the container's other children; the full-screen frame goes
        // last, above them.
        attach(webView, parts.get("webview"), 0);
        attach(fullScreenView, parts.get("frame"), -1);

        View floatingBack = parts.get("floating_back");
        onClick(floatingBack, this::goBack);
        // After a rotation the page may already have history, so the floating button's first state
        // is read from the WebView.
        setVisible(floatingBack, use("useFloatingBackButton") && webView.canGoBack());

        setVisible(parts.get("controller"), use("useControllerBar"));
        String[] buttons = {"backpressed", "forward", "refresh", "browser", "share"};
        String[] flags = {"useBack", "useForward", "useRefresh", "useBrowser", "useShare"};
        // buttons and flags pair by index, so the two arrays must keep the same length and order.
        for (int i = 0; i < buttons.length; i++) {
            setEnabled(parts.get(buttons[i]), useBar(flags[i]));
        }
        setEnabled(parts.get("stop"), useBar("useRefresh"));
        // Stop shows and refresh hides, the state of a page still loading; the page client swaps
        // them on each start and finish when useRefresh is set.
        setVisible(parts.get("stop"), true);
        setVisible(parts.get("refresh"), false);
        onClick(parts.get("backpressed"), this::goBack);
        // These lambdas capture this inflation's parts, so after a rotation the new handlers
        // update the new views.
        onClick(parts.get("forward"), () -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });
        onClick(parts.get("refresh"), () -> {
            webView.reload();
            setVisible(parts.get("refresh"), false);
            setVisible(parts.get("stop"), true);
        });
        onClick(parts.get("stop"), () -> {
            webView.stopLoading();
            setVisible(parts.get("stop"), false);
            setVisible(parts.get("refresh"), true);
        });
        onClick(parts.get("browser"), () -> openWith(false));
        onClick(parts.get("share"), () -> openWith(true));

        setVisible(parts.get("progressbar"), false);

        // Both the checkbox and its label save the choice and close the dialog.
        setVisible(parts.get("not_show_today"), use("useNotShowToday"));
        onClick(parts.get("checkbox"), this::notShowToday);
        onClick(parts.get("textview"), this::notShowToday);
        return parts;
    }

    private void initStroke(Parts parts) {
        // The default stroke color, kept when strokeColor is absent or cannot be parsed.
        int color = Color.parseColor("#FFCC00");
        try {
            color = Color.parseColor(options.optString("strokeColor", "#FFCC00"));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "strokeColor is not a color: " + options.optString("strokeColor"));
        }
        View titleStroke = parts.get("title_stroke_view");
        if (titleStroke != null) {
            titleStroke.setBackgroundColor(color);
        }
        View dimmedStroke = parts.get("dimmed_stroke_view");
        Drawable background = dimmedStroke == null ? null : dimmedStroke.getBackground();
        // mutate gives this view its own drawable state, so the 2dp stroke does not change other
        // views that share the same drawable resource.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setStroke(Utils.dpToPixel(2f, getContext()), color);
        }
    }

    /**
     * A view can have only one parent, so on re-inflation the WebView and the frame are taken from
     * the old layout first; a missing or non-group container leaves the child detached.
     */
    private static void attach(View child, View parent, int index) {
        if (child == null || !(parent instanceof ViewGroup)) {
            return;
        }
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        ((ViewGroup) parent).addView(child, index);
    }

    /**
     * Missing views are skipped, so a layout that lacks some ids still opens.
     */
    private static void onClick(View view, Runnable action) {
        if (view != null) {
            view.setOnClickListener(v -> action.run());
        }
    }

    private void goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    /** Hands the current page to another app: the browser, or a share target. */
    private void openWith(boolean share) {
        // A page not yet loaded or a torn-down WebView gives no URL, and then nothing is opened.
        String current = webView == null ? null : webView.getUrl();
        if (TextUtils.isEmpty(current)) {
            return;
        }
        Intent intent = share
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, current).setType("text/plain")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(current));
        // With no app to handle the intent, the click only logs.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + intent);
        }
    }

    private void notShowToday() {
        JSONObject dateAndUrl = new JSONObject();
        try {
            // The date is eight digits, yyyyMMdd, in the default locale; the subclass decides
            // where it is kept.
            dateAndUrl.put("date", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
            dateAndUrl.put("url", getNotShowTodayUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "User clicked not show today. save info.\n" + dateAndUrl);
        saveTransaction(activity.getApplicationContext(), dateAndUrl);
        // Closes right after saving, through close, so a subclass override of close still runs.
        close();
    }

    /** Closes the dialog. NoticeDialog reports onClosed first; Coupon reports it from its dismiss listener. */
    public void close() {
        dismiss();
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // Cleared so that a second dismiss and the null checks elsewhere skip the destroyed
            // WebView.
            webView = null;
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then steps back in history, and closes the dialog only
        // when neither applies.
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            webChromeClient.onHideCustomView();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    /**
     * Dialog has no pause or resume callbacks of its own, so the owner must forward its activity's
     * pause and resume here.
     */
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /** useImmersiveSticky: 0 NONE keeps the activity's system UI flags, 1 USE hides the bars, 2 leaves them. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Window window = getWindow();
        // Losing focus changes nothing, and the flags are reapplied on each gain; values other
        // than 0 and 1 leave the window as it is.
        if (!hasFocus || window == null) {
            return;
        }
        int mode = options.optInt("useImmersiveSticky");
        if (mode == 0) {
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        } else if (mode == 1) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** The views of one inflation of the layout, by id suffix. */
    private final class Parts implements WebViewParts {
        /**
         * Every suffix in IDS gets an entry, null when the layout lacks that view.
         */
        private final Map<String, View> views = new HashMap<>();

        Parts() {
            for (String id : IDS) {
                View view = findViewById(Utils.getViewId(activity.getApplicationContext(), prefix + "_" + id));
                // A missing view is logged, not fatal, and every getter then returns null for it.
                if (view == null) {
                    Log.w(TAG, prefix + "_" + id + " is not found. " + prefix + "_view.xml is modified?");
                }
                views.put(id, view);
            }
        }

        View get(String id) {
            return views.get(id);
        }

        @Override
        public View getErrorView() {
            return get("error_layout");
        }

        @Override
        public View getWebViewFrameLayout() {
            return get("webview");
        }

        @Override
        public TextView getTitleTextView() {
            // The cast assumes the layout's title view is a TextView.
            return (TextView) get("title");
        }

        @Override
        public View getBackPressedButton() {
            return get("backpressed");
        }

        @Override
        public View getForwardButton() {
            return get("forward");
        }

        @Override
        public View getRefreshButton() {
            return get("refresh");
        }

        @Override
        public View getStopButton() {
            return get("stop");
        }

        @Override
        public View getFloatingBackButton() {
            return get("floating_back");
        }

        @Override
        public ProgressBar getProgressBar() {
            return (ProgressBar) get("progressbar");
        }

        @Override
        public FrameLayout getFullScreenView() {
            // Not from the layout: this is the same frame onCreate made, whichever inflation asks
            // for it.
            return fullScreenView;
        }
    }
}
