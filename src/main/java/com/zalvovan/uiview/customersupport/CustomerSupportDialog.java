/*
 * Shows a customer-support web page inside an Android dialog, with a WebView that is rebound into
 * a layout chosen by configuration: a dimmed layout or a plain one. The constructor only stores
 * its inputs. onCreate builds the WebView, prepares a locale-adjusted resource context, inflates
 * and wires the views, then loads the URL unless local data is configured. Page navigation passes
 * through the inner WebViewClient into checkUrlLoading, which turns custom-scheme, intent and
 * market links into deep links, activity launches or JavaScript callbacks. The inner chrome client
 * handles alerts, full-screen views, titles, progress and file choosers, and leaves pending
 * callbacks that onActivityResult completes; close and dismiss tear the WebView down.
 */
package com.zalvovan.uiview.customersupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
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

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.CustomerSupportViewConfiguration;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only some callbacks here are real Dialog overrides. onActivityResult, onPause, onResume and
 * onConfigurationChanged are plain public methods, so the hosting activity must forward those
 * events or file uploads, WebView pausing and layout rebuilds never happen.
 */
public class CustomerSupportDialog extends Dialog
{
    private static final String TAG = CustomerSupportDialog.class.getName();

    /**
     * checkUrlLoading matches these scheme and host values by plain string prefix and equality.
     * CUSTOMER_SUPPORT_SCHEME is also the default callback name when CustomerSupport supplies
     * none.
     */
    public static final String CUSTOMER_SUPPORT_SCHEME = "customersupport";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";
    public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";

    /**
     * Passed to the file uploader and matched in onActivityResult; results arriving with any other
     * request code are ignored.
     */
    public static final int UPLOAD_FILE_REQUEST_CODE = 40828;

    /**
     * The target package name is appended to this prefix when an intent link cannot be opened and
     * has no browser fallback URL.
     */
    private final String MARKET_LINK_URL = "market://details?id=";

    /**
     * Loaded in onCreate and saved with the "not show today" record; dismiss sets it to null.
     */
    private String url;

    private WebView webView;

    /**
     * Container for HTML5 full-screen custom views. It stays GONE except while the chrome client
     * holds a custom view, and onBackPressed checks that visibility first.
     */
    private FrameLayout fullScreenView;

    private UIView.UIViewListener uiViewListener;
    private CustomerSupportViewConfiguration configuration;

    private Activity activity;
    /**
     * Sent with every purchase deep link, so all purchases started from one dialog instance share
     * the same value.
     */
    private String trackingId;
    /**
     * Context whose configuration carries the adjusted locale. Localized strings are read from it;
     * it stays null until modifyResourcesLocale runs in onCreate.
     */
    private Context resourceContext;

    CustomerSupportWebViewClient customerSupportWebViewClient;
    CustomerSupportWebChromeClient customerSupportWebChromeClient;

    private CustomerSupportFileUploader fileUploader;

    /**
     * Pending WebView file-chooser replies. The chrome client sets one of them, and
     * onActivityResult answers it once and clears it. While either is non-null, the JavaScript
     * uploader path in onActivityResult is skipped.
     */
    private ValueCallback<Uri> valueCallback;
    private ValueCallback<Uri[]> valueCallbackForLollipop;
    /**
     * Activity decor flags captured before the dialog changes anything. onWindowFocusChanged
     * restores them when immersive mode is NONE.
     */
    private int systemUiVisibility;

    public CustomerSupportDialog(Activity activity, int themeResId, String url, CustomerSupportViewConfiguration configuration,
            UIView.UIViewListener uiViewListener) {
        super(activity, themeResId);

        // requestFeature must run before any content is set, so it happens here rather than in
        // onCreate, where setContentView is called. The transparent background lets the layout's
        // own shape and dimming show instead of the default dialog frame.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;
        // Captured at construction, before onWindowFocusChanged can apply other flags, so the NONE
        // mode restores the activity's original look.
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // A random UUID with its hyphens removed and letters uppercased, for example
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123E4567E89B12D3A456426614174000, always 32
        // characters.
        trackingId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    //region onCreate
    private void createWebView() {
        // Builds the single WebView and the hidden full-screen container that live for the whole
        // dialog. Later layout rebuilds only move these two views between parents and never
        // recreate them.
        webView = new WebView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);                             // Web Storage API localStorage, sessionStorage 이용하기 위해 필요.
        webSettings.setNeedInitialFocus(false);                             // 웹뷰가 최초 로드 될때 포커스를 부여할지 여부.

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);                // 캐시 처리 않함
        webSettings.setSaveFormData(false);                                 // formdata 저장 않함
        webSettings.setSupportMultipleWindows(false);                       // javascript window.open 차단
        // Fixing text zoom at 100 keeps the page layout independent of the system font-size
        // setting.
        webSettings.setTextZoom(100);

        String commonWebViewVersion = CustomerSupportDataManager.getCommonWebViewVersion(activity.getApplicationContext());
        // Appends version tokens to the platform user agent so the served page can identify the
        // embedding; the first version comes from CustomerSupportDataManager.
        String userAgent = webSettings.getUserAgentString() + " CommonWebView/" + commonWebViewVersion + " CustomerSupport/1.4.1.4002.2";
        Log.i(TAG, "UserAgent: " + userAgent);
        webSettings.setUserAgentString(userAgent);

        webSettings.setDomStorageEnabled(true);

        webView.setVerticalScrollbarOverlay(true);                          // 세로 스크롤바를 오버레이로 표시
        webView.setHorizontalScrollBarEnabled(false);                       // 가로 스크롤바 보이지 않게 함
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The uploader is exposed to page JavaScript under the interface name given on the next
        // line, and it receives this dialog and UPLOAD_FILE_REQUEST_CODE so that picker results
        // return through onActivityResult.
        fileUploader = new CustomerSupportFileUploader(activity, this, webView, UPLOAD_FILE_REQUEST_CODE);
        webView.addJavascriptInterface(fileUploader, "ZalvovanS");

        // Kept as fields because onBackPressed calls into the chrome client directly, to hide a
        // full-screen view.
        customerSupportWebViewClient = new CustomerSupportWebViewClient();
        customerSupportWebChromeClient = new CustomerSupportWebChromeClient();

        webView.setWebViewClient(customerSupportWebViewClient);
        webView.setWebChromeClient(customerSupportWebChromeClient);

        // Created hidden and detached. initWebView attaches it as the last child of the frame
        // layout so it draws above the page.
        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(layoutParams1);
        fullScreenView.setBackgroundColor(Color.TRANSPARENT);
        fullScreenView.setVisibility(View.GONE);
    }
    //endregion

    //region init
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;
    private View errorView;
    private FrameLayout webViewFame;
    private Button floatingBackButton;
    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private Button closeButton;
    private ProgressBar progressBar;

    /**
     * Uses close rather than dismiss so the listener's onClosed fires before teardown.
     */
    private void initCloseButton() {
        closeButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_customersupport_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_customersupport_close is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        final CustomerSupportDialog dialog = this;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : closeButton");
                dialog.close();
            }
        });
    }

    /**
     * Wires the controller-bar buttons and applies the controller-bar configuration. If any view
     * is missing the method returns at that point, so later buttons stay unwired and none of the
     * stored fields are replaced.
     */
    private void initController() {
        LinearLayout currentControllerLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_controller"));
        if (currentControllerLayout == null) {
            Log.w(TAG, "nm_customersupport_controller is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        ImageButton currentBackButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_backpressed"));
        if (currentBackButton == null) {
            Log.w(TAG, "nm_customersupport_backpressed is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        final CustomerSupportDialog dialog = this;
        currentBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : backPressedButton");
                // canGoBack also guards against a destroyed WebView, because dismiss sets webView
                // to null.
                if (dialog.webView != null && dialog.webView.canGoBack()) {
                    dialog.webView.goBack();
                }
            }
        });

        ImageButton currentForwardButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_forward"));
        if (currentForwardButton == null) {
            Log.w(TAG, "nm_customersupport_forward is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        currentForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : forwardButton");
                if (dialog.webView != null && dialog.webView.canGoForward()) {
                    dialog.webView.goForward();
                }
            }
        });

        ImageButton currentRefreshButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_refresh"));
        if (currentRefreshButton == null) {
            Log.w(TAG, "nm_customersupport_refresh is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        currentRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : refreshButton");
                if (dialog.webView != null) {
                    // The swap below puts the bar into the loading state at once; setRefresh in
                    // onPageFinished swaps it back when the reload completes.
                    dialog.webView.reload();

                    if (dialog.refreshButton != null) {
                        dialog.refreshButton.setVisibility(View.GONE);
                    }
                    if (dialog.stopButton != null) {
                        dialog.stopButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton currentStopButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_stop"));
        if (currentStopButton == null) {
            Log.w(TAG, "nm_customersupport_stop is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        currentStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : stopButton");
                if (dialog.webView != null) {
                    // Stopping may not produce onPageFinished, so the bar is switched back to
                    // refresh here directly.
                    dialog.webView.stopLoading();

                    if (dialog.stopButton != null) {
                        dialog.stopButton.setVisibility(View.GONE);
                    }
                    if (dialog.refreshButton != null) {
                        dialog.refreshButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        ImageButton currentBrowserButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_browser"));
        if (currentBrowserButton == null) {
            Log.w(TAG, "nm_customersupport_browser is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        currentBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : browserButton");
                if (dialog.webView != null) {
                    // Opens the page currently shown, which can differ from the initial url field,
                    // in an external viewer; if nothing can handle it the failure is only logged.
                    String url = dialog.webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            dialog.activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        ImageButton currentShareButton = (ImageButton) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_share"));
        if (currentShareButton == null) {
            Log.w(TAG, "nm_customersupport_share is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        currentShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : shareButton");
                if (dialog.webView != null) {
                    String url = dialog.webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Shares the current URL as plain text through the system chooser
                            // flow; an empty or null URL does nothing.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            intent.setType("text/plain");
                            dialog.activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Buttons that are disabled by configuration stay in the layout but cannot be pressed.
        // Stop starts visible and refresh hidden because the first load is usually in progress,
        // and setRefresh swaps them when it finishes.
        if (configuration != null && configuration.isUseControllerBar()) {
            currentControllerLayout.setVisibility(View.VISIBLE);
            if (configuration.getControllerBarConfiguration().isUseBack()) {
                currentBackButton.setEnabled(true);
            } else {
                currentBackButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseForward()) {
                currentForwardButton.setEnabled(true);
            } else {
                currentForwardButton.setEnabled(false);
            }

            boolean isUseRefresh = configuration.getControllerBarConfiguration().isUseRefresh();
            currentStopButton.setVisibility(View.VISIBLE);
            currentRefreshButton.setVisibility(View.GONE);
            if (isUseRefresh) {
                currentStopButton.setEnabled(true);
                currentRefreshButton.setEnabled(true);
            } else {
                currentStopButton.setEnabled(false);
                currentRefreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                currentBrowserButton.setEnabled(true);
            } else {
                currentBrowserButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseShare()) {
                currentShareButton.setEnabled(true);
            } else {
                currentShareButton.setEnabled(false);
            }
        } else {
            currentControllerLayout.setVisibility(View.GONE);
        }

        // On a rebuild, the old views' state overrides the configuration defaults set above. For
        // example, a back button that setBackForward disabled on the first page stays disabled
        // after a rotation.
        if (controllerLayout != null) {
            currentControllerLayout.setVisibility(controllerLayout.getVisibility());
            currentControllerLayout.setEnabled(controllerLayout.isEnabled());
        }
        controllerLayout = currentControllerLayout;

        if (backButton != null) {
            currentBackButton.setVisibility(backButton.getVisibility());
            currentBackButton.setEnabled(backButton.isEnabled());
        }
        backButton = currentBackButton;

        if (forwardButton != null) {
            currentForwardButton.setVisibility(forwardButton.getVisibility());
            currentForwardButton.setEnabled(forwardButton.isEnabled());
        }
        forwardButton = currentForwardButton;

        if (refreshButton != null) {
            currentRefreshButton.setVisibility(refreshButton.getVisibility());
            currentRefreshButton.setEnabled(refreshButton.isEnabled());
        }
        refreshButton = currentRefreshButton;

        if (stopButton != null) {
            currentStopButton.setVisibility(stopButton.getVisibility());
            currentStopButton.setEnabled(stopButton.isEnabled());
        }
        stopButton = currentStopButton;

        if (browserButton != null) {
            currentBrowserButton.setVisibility(browserButton.getVisibility());
            currentBrowserButton.setEnabled(browserButton.isEnabled());
        }
        browserButton = currentBrowserButton;

        if (shareButton != null) {
            currentShareButton.setVisibility(shareButton.getVisibility());
            currentShareButton.setEnabled(shareButton.isEnabled());
        }
        shareButton = currentShareButton;
    }

    /**
     * Replaces the second child's text with the localized network-error string when the layout has
     * at least two children and that child is a TextView; otherwise the layout's own text stays.
     */
    private void initErrorView() {
        View currentErrorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_error_layout"));
        if (currentErrorView == null) {
            Log.w(TAG, "nm_customersupport_error_layout is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        ViewGroup errorLayer = (ViewGroup) currentErrorView;
        if (errorLayer.getChildCount() >= 2) {
            View errorMessageView = errorLayer.getChildAt(1);
            if (errorMessageView != null && errorMessageView instanceof TextView) {
                if (resourceContext != null) {
                    try {
                        String errorMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(errorMessage)) {
                            ((TextView)errorMessageView).setText(errorMessage);
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        final CustomerSupportDialog dialog = this;
        // Tapping the error view reloads. The resulting onPageStarted clears the error flag, and
        // onPageFinished then shows the page again if no new error arrives.
        currentErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "errorView click");
                if (dialog.webView != null) {
                    dialog.webView.reload();
                }
            }
        });

        if (errorView != null) {
            currentErrorView.setVisibility(errorView.getVisibility());
            currentErrorView.setEnabled(errorView.isEnabled());
        }
        errorView = currentErrorView;
    }

    /**
     * Wires the floating back button, which is shown only while the WebView has history and the
     * controller bar is off; setFloatingBack keeps it updated on each page event.
     */
    private void initFloatingBack() {
        Button currentFloatingBackButton = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_floating_back"));
        if (currentFloatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        final CustomerSupportDialog dialog = this;
        currentFloatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (dialog.webView != null && dialog.webView.canGoBack()) {
                    dialog.webView.goBack();
                }
            }
        });

        // Layout margins are in pixels, so this sets a 16-pixel bottom margin. The cast requires
        // the button's parent to be a LinearLayout.
        if (configuration != null && !configuration.isUseDim() && configuration.isUseNotShowToday()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) currentFloatingBackButton.getLayoutParams();
            layoutParams.bottomMargin = 16;
            currentFloatingBackButton.setLayoutParams(layoutParams);
        }

        if (configuration != null && configuration.isUseFloatingBackButton()) {
            // Reads webView directly, so createWebView must have run first, as onCreate ensures.
            currentFloatingBackButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
        }

        // Previous visibility wins on a rebuild, so this overrides the canGoBack result just
        // computed.
        if (floatingBackButton != null) {
            currentFloatingBackButton.setVisibility(floatingBackButton.getVisibility());
            currentFloatingBackButton.setEnabled(floatingBackButton.isEnabled());
        }
        floatingBackButton = currentFloatingBackButton;
    }

    /**
     * Unlike the other init methods, this one copies no earlier state. Its fields are overwritten
     * directly, and the row's visibility always comes from configuration.
     */
    private void initNotShowToday() {
        notShowToday = (RelativeLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_customersupport_not_show_today is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        if (configuration != null && configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = (CheckBox) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_checkbox"));
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_customersupport_checkbox is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        final CustomerSupportDialog dialog = this;
        notShowTodayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves a JSON record with keys date and url, the date formatted as four-digit
                // year, two-digit month and two-digit day in the default locale. The dialog closes
                // even when url is empty and nothing is saved.
                if (!TextUtils.isEmpty(dialog.url)) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String date = simpleDateFormat.format(new Date());

                    JSONObject saveInfo = new JSONObject();

                    try {
                        saveInfo.put("date", date);
                        saveInfo.put("url", dialog.url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + saveInfo);
                    CustomerSupportDataManager.saveTransaction(dialog.activity.getApplicationContext(), saveInfo);
                }

                close();
            }
        });

        notShowTodayTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_textview"));
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_customersupport_textview is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        // Uses the locale-adjusted context; if the string is missing or empty, the layout's own
        // text stays.
        if (resourceContext != null) {
            try {
                String notShowTodayMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_not_show_today"));
                if (!TextUtils.isEmpty(notShowTodayMessage)) {
                    notShowTodayTextView.setText(notShowTodayMessage);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // The label repeats the checkbox action, so tapping either control saves the same record
        // and closes the dialog.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(dialog.url)) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String date = simpleDateFormat.format(new Date());

                    JSONObject saveInfo = new JSONObject();

                    try {
                        saveInfo.put("date", date);
                        saveInfo.put("url", dialog.url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + saveInfo);
                    CustomerSupportDataManager.saveTransaction(dialog.activity.getApplicationContext(), saveInfo);
                }

                close();
            }
        });
    }

    private void initProgressBar() {
        ProgressBar currentProgressBar = (ProgressBar) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_progressbar"));
        if (currentProgressBar == null) {
            Log.w(TAG, "nm_customersupport_progressbar is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        // The bar's initial visibility follows configuration, but on a rebuild the previous bar's
        // visibility replaces it.
        if (configuration != null && configuration.isUseProgressBar()) {
            currentProgressBar.setVisibility(View.VISIBLE);
        } else {
            currentProgressBar.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            currentProgressBar.setVisibility(progressBar.getVisibility());
            currentProgressBar.setEnabled(progressBar.isEnabled());
        }
        progressBar = currentProgressBar;
    }

    /**
     * Colors the title stroke with the configured color, using the fallback when none is set or
     * parsing fails. For example, "FFCC00" without a leading '#' is neither a hex form nor a color
     * name, so Color.parseColor throws and the fallback is used.
     */
    private void initStroke() {
        String strokeColor = null;
        if (configuration != null) {
            strokeColor = configuration.getStrokeColor();
        }

        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = "#FFCC00";
        }

        View strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_title_stroke_view"));
        if (strokeView == null) {
            Log.w(TAG, "nm_customersupport_stroke_view is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        try {
            strokeView.setBackgroundColor(Color.parseColor(strokeColor));
        } catch (IllegalArgumentException e) {
            strokeView.setBackgroundColor(Color.parseColor("#FFCC00"));
        }

        // Only the dimmed layout has this extra outline. Its background must be a GradientDrawable
        // or the cast fails, and its stroke color follows the same parse-and-fallback rule.
        if (configuration != null && configuration.isUseDim()) {
            View dimmedStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_customersupport_dimmed_stroke_view is not found. nm_customersupport_view.xml is modified?");
                return;
            }

            int strokeWidth = Utils.dpToPixel(0f, getContext());
            GradientDrawable gradientDrawable = (GradientDrawable) dimmedStrokeView.getBackground();
            if (gradientDrawable != null) {
                try {
                    gradientDrawable.setStroke(strokeWidth, Color.parseColor(strokeColor));
                } catch (IllegalArgumentException e) {
                    gradientDrawable.setStroke(strokeWidth, Color.parseColor("#FFCC00"));
                }
            }
        }
    }

    /**
     * Title bar visibility comes from configuration on the first build and from the previous view
     * afterwards. The page title is carried over so a rotation does not blank it before
     * onReceivedTitle fires again.
     */
    private void initTitleBar() {
        LinearLayout currentTitleBarLayout = (LinearLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_titlebar"));
        if (currentTitleBarLayout == null) {
            Log.w(TAG, "nm_customersupport_titlebar is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        TextView currentTitleTextView = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_title"));
        if (currentTitleTextView == null) {
            Log.w(TAG, "nm_customersupport_title is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        if (configuration != null && configuration.isUseTitleBar()) {
            currentTitleBarLayout.setVisibility(View.VISIBLE);
        } else {
            currentTitleBarLayout.setVisibility(View.GONE);
        }

        if (titlebarLayout != null) {
            currentTitleBarLayout.setVisibility(titlebarLayout.getVisibility());
        }
        titlebarLayout = currentTitleBarLayout;

        if (titleTextView != null) {
            CharSequence title = titleTextView.getText();
            currentTitleTextView.setText(title);
        }
        titleTextView = currentTitleTextView;
    }

    /**
     * setContentView replaces every view, so each init method must run again after it; this is
     * what onConfigurationChanged relies on. initWebView detaches the existing WebView from the
     * old layout before adding it to the new one.
     */
    private void initViews() {
        if (configuration != null && configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_customersupport_dimmed_view"));
        } else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_customersupport_view"));
        }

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
     * The WebView is inserted at index 0, so any other children of the frame draw above it.
     */
    private void initWebView() {
        FrameLayout currentWebViewFame = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_webview"));
        if (currentWebViewFame == null) {
            Log.w(TAG, "nm_customersupport_webview is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        if (webView != null) {
            // A view can have only one parent, so it is removed from the previous layout's frame
            // before being re-added.
            if (webView.getParent() != null) {
                ((FrameLayout)webView.getParent()).removeView(webView);
            }
            currentWebViewFame.addView(webView, 0);
        }

        FrameLayout currentFrameLayout = (FrameLayout) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_frame"));
        if (currentFrameLayout == null) {
            Log.w(TAG, "nm_customersupport_frame is not found. nm_customersupport_view.xml is modified?");
            return;
        }

        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null) {
                ((FrameLayout)fullScreenView.getParent()).removeView(fullScreenView);
            }
            currentFrameLayout.addView(fullScreenView);
        }

        if (webViewFame != null) {
            currentWebViewFame.setVisibility(webViewFame.getVisibility());
            currentWebViewFame.setEnabled(webViewFame.isEnabled());
        }
        webViewFame = currentWebViewFame;
    }
    //endregion

    private void modifyResourcesLocale() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            Log.w(TAG, "Locale.getDefault() is null");
            return;
        }

        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (configuration == null) {
            Log.w(TAG, "android.content.res.Configuration is null");
            return;
        }

        LocaleList localeList = configuration.getLocales();
        Locale deviceLocale = null;
        // An empty locale list leaves deviceLocaleStr empty, which never equals a locale string,
        // so the update always runs in that case.
        if (localeList.size() > 0) {
            deviceLocale = localeList.get(0);
        }

        String deviceLocaleStr = "";
        if (deviceLocale != null) {
            deviceLocaleStr = deviceLocale.toString();
        }

        Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + deviceLocaleStr);
        if (!locale.toString().equals(deviceLocaleStr)) {
            Log.d(TAG, "Set Default Locale.");

            configuration.setLocales(new LocaleList(locale));
            Resources resources = activity.getBaseContext().getResources();
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            resources.updateConfiguration(configuration, displayMetrics);
        }

        resourceContext = activity.getBaseContext();
        resourceContext = activity.getBaseContext().createConfigurationContext(configuration);
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it. It returns
     * false to let the WebView load normally, which is the case for empty, unparseable or
     * schemeless URLs and for ordinary schemes such as https.
     */
    public boolean checkUrlLoading(WebView view, String url) {
        Log.v(TAG, "checkUrlLoading : " + url);

        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "url is null or empty");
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

        // For the deep-link scheme, every branch returns true, even when a required parameter is
        // missing, so such URLs never reach the WebView.
        if (scheme.equalsIgnoreCase(CustomerSupportDeepLinkManager.getScheme())) {
            if (TextUtils.isEmpty(host)) {
                Log.w(TAG, "host is null or empty");
                return true;
            }

            // The nmwebview host is a command channel from the page, and the path selects the
            // action. Unknown paths are logged and still consumed.
            if (host.equalsIgnoreCase("nmwebview")) {
                if (TextUtils.isEmpty(path)) {
                    Log.w(TAG, "path is null or empty");
                    return true;
                }

                switch (path) {
                    case "/run": {
                        // For example, a run URL with gamecode=abc passes "abc" to DialogUtility
                        // together with the session's game info URL.
                        String gameCode = uri.getQueryParameter("gamecode");
                        Log.d(TAG, "/run gameCode:" + gameCode);
                        if (TextUtils.isEmpty(gameCode)) {
                            Log.d(TAG, "/run gameCode is null or empty");
                            return true;
                        }

                        String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
                        DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);
                    }
                    break;

                    case "/show": {
                        // The url parameter is parsed and handed to the deep-link manager as is;
                        // an empty value stops the action.
                        String targetUrl = uri.getQueryParameter("url");
                        Log.d(TAG, "/show url:" + targetUrl);
                        if (TextUtils.isEmpty(targetUrl)) {
                            Log.d(TAG, "/show url is null or empty");
                            return true;
                        }

                        Uri targetUri = Uri.parse(targetUrl);
                        CustomerSupportDeepLinkManager.startDeepLink(targetUri);
                    }
                    break;

                    case "/purchase": {
                        String productCode = uri.getQueryParameter("productCode");
                        if (TextUtils.isEmpty(productCode)) {
                            Log.d(TAG, "/purchase productCode is null or empty");
                            return true;
                        }

                        // Builds the purchase deep link from this dialog's tracking id and the
                        // requested product code.
                        Uri deeplinkUri = CustomerSupportDeepLinkManager.getPurchaseUri(trackingId, productCode);
                        CustomerSupportDeepLinkManager.startDeepLink(deeplinkUri);
                    }

                    break;

                    case "/paste": {
                        String callback = uri.getQueryParameter("callback");

                        // The clipboard is read before the callback name is checked. Only a name
                        // that Utils.isCallbackName accepts is placed into the injected script.
                        String clipData = Utils.getClipData(activity);
                        Log.v(TAG, "/paste clipData read");

                        if (TextUtils.isEmpty(callback) || !Utils.isCallbackName(callback)) {
                            Log.d(TAG, "callback is null, empty or not a function name");
                            return true;
                        }

                        if (!TextUtils.isEmpty(clipData)) {
                            // 클립보드 내용은 JS 문자열 리터럴로 이스케이프해서 전달
                            String clipDataJS = "javascript:" + callback + "(" + JSONObject.quote(clipData) + ")";
                            view.loadUrl(clipDataJS);
                        } else {
                            Log.w(TAG, "clipData is null or empty");
                        }
                    }
                    break;

                    case "/reward": {
                        // The listener is told of the reward before the callback is checked, so
                        // the reward is reported even when no valid callback is given.
                        if (uiViewListener != null) {
                            uiViewListener.onRewarded();
                        }

                        String callback = uri.getQueryParameter("callback");
                        if (!TextUtils.isEmpty(callback) && Utils.isCallbackName(callback)) {
                            String callbackJS = "javascript:" + callback + "()";
                            view.loadUrl(callbackJS);
                        }
                    }
                    break;

                    default: {
                        Log.w(TAG, "undefined path.");
                    }
                    break;
                }

                return true;
            }

            // This host is handed to the deep-link manager unchanged and then the dialog closes,
            // with onClosed firing first.
            if (host.equalsIgnoreCase("app.event.manager")) {
                CustomerSupportDeepLinkManager.startDeepLink(uri);
                close();
                return true;
            }

            // Any other host under the deep-link scheme gets close and callback parameters
            // appended before launch, using CustomerSupport's callback or CUSTOMER_SUPPORT_SCHEME
            // when that is empty.
            Uri closeUri = CustomerSupportDeepLinkManager.appendClose(url);

            String callback = CustomerSupport.getInstance().getCallback();
            if (TextUtils.isEmpty(callback)) {
                callback = CUSTOMER_SUPPORT_SCHEME;
            }

            Uri deeplinkUri = CustomerSupportDeepLinkManager.appendCallback(closeUri.toString(), callback);
            CustomerSupportDeepLinkManager.startDeepLink(deeplinkUri);
            return true;
        } else if (scheme.equalsIgnoreCase("intent")) {
            Intent intent = null;

            try {
                // Parses the intent URI, then clears component and selector and adds BROWSABLE, so
                // the target is resolved through browsable intent filters rather than a component
                // named inside the URL.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // 앱 실행
                activity.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                // Fallback order when no activity matches: load browser_fallback_url in this
                // WebView, otherwise open the store page for the intent's package, otherwise do
                // nothing. The link is consumed in every case.
                if (intent != null) {
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");

                    // 폴백 URL이 있으면, 리다이렉션을 수행한다.
                    if (!TextUtils.isEmpty(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                        return true;
                    }

                    // 폴백 URL 없으면, 스토어로 이동
                    String targetPackage = intent.getPackage();
                    if (!TextUtils.isEmpty(targetPackage)) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK_URL + targetPackage));
                        try {
                            activity.startActivity(marketIntent);
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        return true;
                    }
                }
            }

            return true;
        } else if (scheme.equalsIgnoreCase("market")) {
            try {
                // Store links are always opened outside the WebView; a missing handler is only
                // logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        } else if (url.startsWith(CustomerSupportDialog.CUSTOMER_SUPPORT_SCHEME)) {
            if (host.equals(CustomerSupportDialog.CLICK_HOST) && path.equals(CustomerSupportDialog.DEEPLINK_PATH)) {
                String targetUrl = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(targetUrl)) {
                    uri = Uri.parse(targetUrl);
                    CustomerSupportDeepLinkManager.startDeepLink(uri);
                } else {
                    Log.e(TAG, "click event: deeplink url is null");
                }
            }

            return true;
        } else if (url.startsWith(CustomerSupportDialog.COMMONWEBSHOP_SCHEME)) {
            // Every click on this scheme starts a purchase deep link with the productCode
            // parameter, which may be null.
            if (host.equals(CustomerSupportDialog.CLICK_HOST)) {
                String productCode = uri.getQueryParameter("productCode");

                Uri deeplinkUri = CustomerSupportDeepLinkManager.getPurchaseUri(trackingId, productCode);
                CustomerSupportDeepLinkManager.startDeepLink(deeplinkUri);
            }

            return true;
        }

        return false;
    }

    /**
     * Notifies the listener before teardown; dismiss alone, as called by other code, does not fire
     * onClosed.
     */
    public void close() {
        if (uiViewListener != null) {
            uiViewListener.onClosed();
        }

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
            webView = null;
        }

        activity = null;
        url = null;

        super.dismiss();
    }

    /**
     * Null until onCreate has run modifyResourcesLocale.
     */
    public Context getResourceContext() {
        return resourceContext;
    }

    /**
     * Routes picker results in three ways. If no WebView callback is pending, the JavaScript
     * uploader gets the chosen Uri, or a cancel code when data is null. Otherwise the pending
     * single-Uri or array callback is answered once and cleared; a non-OK result yields null,
     * which the array path wraps as a one-element array holding null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UPLOAD_FILE_REQUEST_CODE) {
            if (fileUploader != null && valueCallback == null && valueCallbackForLollipop == null) {
                if (data == null) {
                    Log.w(TAG, "data is null");
                    fileUploader.callJSCallback(String.valueOf(131073), "USER_CANCELED");
                    return;
                }

                Uri uri = data.getData();
                fileUploader.executeUpload(uri);
            }

            if (valueCallback != null) {
                if (data == null) {
                    valueCallback.onReceiveValue(null);
                    valueCallback = null;
                    Log.w(TAG, "data is null");
                    return;
                }

                Uri result = resultCode != Activity.RESULT_OK ? null : data.getData();
                valueCallback.onReceiveValue(result);
                valueCallback = null;
            }

            if (valueCallbackForLollipop != null) {
                if (data == null) {
                    valueCallbackForLollipop.onReceiveValue(null);
                    valueCallbackForLollipop = null;
                    Log.w(TAG, "data is null");
                    return;
                }

                Uri result = resultCode != Activity.RESULT_OK ? null : data.getData();
                valueCallbackForLollipop.onReceiveValue(new Uri[]{result});
                valueCallbackForLollipop = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a full-screen view, then walks page history, and only then closes the
        // dialog with listener notification.
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            if (customerSupportWebChromeClient != null) {
                customerSupportWebChromeClient.onHideCustomView();
            }
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            close();
        }
    }

    /**
     * Must be called by the host; it re-inflates the layout for the new configuration while
     * keeping the same WebView and page.
     */
    public void onConfigurationChanged() {
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.setFlags(0, 0);
        }

        // createWebView must come before initViews, which attaches the WebView and reads its
        // history. modifyResourcesLocale must also come first, so that resourceContext exists for
        // the localized texts.
        createWebView();
        modifyResourcesLocale();
        initViews();

        // No page is loaded when configuration is null or local data is used.
        if (webView != null && configuration != null && !configuration.isUseLocalData()) {
            webView.loadUrl(url);
        }
    }

    /**
     * WebView를 일시 정지한다.
     */
    public void onPause() {
        // After dismiss the WebView is null, so a late call from the host does nothing.
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * WebView를 다시 시작한다.
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flags are applied again on each focus gain, because the system can clear system UI flags
        // while another window has focus.
        if (!hasFocus) {
            return;
        }

        CustomerSupportViewConfiguration.ImmersiveMode immersiveMode = CustomerSupportViewConfiguration.ImmersiveMode.NONE;
        if (configuration != null) {
            immersiveMode = configuration.getUseImmersiveSticky();
        }

        View decorView = null;
        int uiOption = 0;
        // NONE restores the activity's captured flags, USE applies sticky immersive full screen,
        // and any other mode leaves the decor view untouched.
        if (immersiveMode == CustomerSupportViewConfiguration.ImmersiveMode.NONE) {
            Window window = getWindow();
            if (window == null) {
                return;
            }
            decorView = window.getDecorView();
            if (decorView == null) {
                return;
            }

            uiOption = systemUiVisibility;
        } else if (immersiveMode == CustomerSupportViewConfiguration.ImmersiveMode.USE) {
            Window window = getWindow();
            if (window == null) {
                return;
            }
            decorView = window.getDecorView();
            if (decorView == null) {
                return;
            }

            uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            return;
        }

        decorView.setSystemUiVisibility(uiOption);
    }

    /**
     * Holds at most one custom view and its callback; onShowCustomView rejects a second view until
     * the first is hidden.
     */
    class CustomerSupportWebChromeClient extends WebChromeClient {
        private final CustomerSupportDialog dialog;
        private View customView;
        private CustomViewCallback customViewCallback;

        private CustomerSupportWebChromeClient() {
            super();
            dialog = CustomerSupportDialog.this;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.e("Console Webview", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId() );
            // Returning true marks the console message as handled after it is logged.
            return true;
        }

        /**
         * Supplies a temporary WebView that exists only to capture the new window's first URL.
         * That URL goes back through checkUrlLoading or is loaded in the opener, and the temporary
         * view stops loading at once.
         */
        @Override
        public boolean onCreateWindow(WebView windowWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.v(TAG, "onCreateWindow");

            WebView newWebView = new WebView(dialog.activity);
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (windowWebView != null && !dialog.checkUrlLoading(windowWebView, url)) {
                        windowWebView.loadUrl(url);
                    }

                    if (view != null) {
                        view.stopLoading();
                    }
                }
            });

            if (resultMsg != null) {
                // The WebView that requested the window waits for this message; sending it with
                // the transport filled in completes the request.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                if (transport != null) {
                    transport.setWebView(newWebView);
                }

                resultMsg.sendToTarget();
            }

            return true;
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");
            // A hide without a current view does nothing, which makes repeated calls from
            // onBackPressed harmless.
            if (customView == null) {
                return;
            }

            if (dialog.fullScreenView != null) {
                dialog.fullScreenView.setVisibility(View.GONE);
                dialog.fullScreenView.removeView(customView);
            }

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }

            customView = null;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.w(TAG, "onJsAlert : " + message);

            // No dialog can be shown without a live activity, so the alert is cancelled to release
            // the page's waiting script.
            if (dialog.activity == null) {
                Log.w("webview", "this activity is null");
                result.cancel();
                return true;
            } else if (dialog.activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
                return true;
            }

            // The button label falls back step by step: the system OK string, then the app string,
            // then the locale-adjusted string. If a lookup throws, the last label that resolved is
            // kept.
            String confirmMessage = dialog.activity.getString(android.R.string.ok);
            try {
                confirmMessage = dialog.activity.getString(Utils.getStringId(dialog.activity.getApplicationContext(), "nm_customersupport_confirm"));
                if (resourceContext != null) {
                    confirmMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_confirm"));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            new AlertDialog.Builder(dialog.activity)
                    .setMessage(message)
                    .setPositiveButton(confirmMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            // Because the alert cannot be cancelled, the only way out is the button, and the
            // JsResult always gets its confirm.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Log.w(TAG, "onJsConfirm : " + message);

            if (dialog.activity == null) {
                Log.w("webview", "this activity is null");
                result.cancel();
                return true;
            } else if (dialog.activity.isFinishing()) {
                Log.w("webview", "this activity is closed");
                result.cancel();
                return true;
            }

            // Uses the same label fallback chain as onJsAlert, for both buttons.
            String confirmMessage = dialog.activity.getString(android.R.string.ok);
            try {
                confirmMessage = dialog.activity.getString(Utils.getStringId(dialog.activity.getApplicationContext(), "nm_customersupport_confirm"));
                if (resourceContext != null) {
                    confirmMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_confirm"));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            String cancelMessage = dialog.activity.getString(android.R.string.cancel);
            try {
                cancelMessage = dialog.activity.getString(Utils.getStringId(dialog.activity.getApplicationContext(), "nm_customersupport_cancel"));
                if (resourceContext != null) {
                    cancelMessage = resourceContext.getString(Utils.getStringId(resourceContext, "nm_customersupport_cancel"));
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            new AlertDialog.Builder(dialog.activity)
                    .setMessage(message)
                    .setPositiveButton(confirmMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(cancelMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            // Not cancelable, so the page always receives exactly one confirm or cancel.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress updates only while the bar is visible; setProgressBar hides it and resets
            // it to 0 at page finish.
            if (dialog.progressBar != null && dialog.progressBar.getVisibility() == View.VISIBLE) {
                dialog.progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.v(TAG, "onReceivedTitle. title: " + title);

            if (dialog.titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
                return;
            }

            // Titles that are empty, contain "://" or are longer than 50 characters are shown
            // blank. For example, a 51-character title is blanked, while a 50-character one is
            // kept.
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            if (title.contains("://")) {
                title = "";
            }
            final int MAX_LENGTH = 50;
            if (title.length() > MAX_LENGTH) {
                title = "";
            }

            dialog.titleTextView.setText(title);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");
            // Only one custom view at a time: a second request is refused at once through its own
            // callback.
            if (customView != null && callback != null) {
                callback.onCustomViewHidden();
                return;
            }

            if (dialog.fullScreenView != null) {
                dialog.fullScreenView.setVisibility(View.VISIBLE);
                dialog.fullScreenView.addView(view);
            }

            customView = view;
            customViewCallback = callback;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.v(TAG, "onShowFileChooser");

            // Returning true commits to answering this callback. onActivityResult does so when the
            // picker result comes back with UPLOAD_FILE_REQUEST_CODE.
            valueCallbackForLollipop = filePathCallback;

            if (fileUploader != null) {
                fileUploader.openSelectImage();
            }

            return true;
        }

        // For Android < 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.v(TAG, "openFileChooser For Android < 3.0");

            // Stores the single-Uri callback that onActivityResult answers when the picker
            // returns.
            valueCallback = uploadMsg;

            if (fileUploader != null) {
                fileUploader.openSelectImage();
            }
        }

        // For Android  >= 3.0
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            Log.v(TAG, "openFileChooser For For Android 3.0+");

            valueCallback = uploadMsg;

            if (fileUploader != null) {
                fileUploader.openSelectImage();
            }
        }

        // For Android  >= 4.1
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.v(TAG, "openFileChooser For For Android 4.1+");

            valueCallback = uploadMsg;

            if (fileUploader != null) {
                fileUploader.openSelectImage();
            }
        }
    }

    /**
     * isError is reset when a load starts or a URL is overridden, set by onReceivedError, and
     * applied in onPageFinished, so one failed load swaps the page for the error view until the
     * next successful load.
     */
    private class CustomerSupportWebViewClient extends WebViewClient {
        private final CustomerSupportDialog dialog;
        private boolean isError = false;

        private CustomerSupportWebViewClient() {
            super();
            dialog = CustomerSupportDialog.this;
        }

        /**
         * Buttons disabled by configuration are never touched here, so only allowed buttons follow
         * the history state.
         */
        private void setBackForward(WebView view) {
            if (dialog.configuration != null && dialog.configuration.isUseControllerBar()) {
                if (dialog.configuration.getControllerBarConfiguration().isUseBack() && dialog.backButton != null) {
                    if (view != null && view.canGoBack()) {
                        dialog.backButton.setEnabled(true);
                    } else {
                        dialog.backButton.setEnabled(false);
                    }
                }
                if (dialog.configuration.getControllerBarConfiguration().isUseForward() && dialog.forwardButton != null) {
                    if (view != null && view.canGoForward()) {
                        dialog.forwardButton.setEnabled(true);
                    } else {
                        dialog.forwardButton.setEnabled(false);
                    }
                }
            }
        }

        /**
         * Changes nothing unless the WebView, error view, title and frame all exist; otherwise the
         * screen keeps its last state.
         */
        private void setErrorView(WebView view) {
            if (view == null) {
                Log.w(TAG, "webView is null");
                return;
            }

            if (dialog.errorView == null) {
                Log.w(TAG, "errorView is null");
                return;
            }

            if (dialog.titleTextView == null) {
                Log.w(TAG, "titleTextView is null");
                return;
            }

            if (dialog.webViewFame == null) {
                Log.w(TAG, "webViewFame is null");
                return;
            }

            if (isError) {
                dialog.webViewFame.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
                dialog.errorView.setVisibility(View.VISIBLE);
                dialog.titleTextView.setVisibility(View.GONE);
            } else {
                dialog.webViewFame.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                dialog.errorView.setVisibility(View.GONE);
                dialog.titleTextView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The floating back button is updated only when the controller bar is off, because the bar
         * provides its own back button.
         */
        private void setFloatingBack(WebView view) {
            if (dialog.configuration != null && !dialog.configuration.isUseControllerBar() && dialog.configuration.isUseFloatingBackButton() && dialog.floatingBackButton != null) {
                if (view != null && view.canGoBack()) {
                    dialog.floatingBackButton.setVisibility(View.VISIBLE);
                } else {
                    dialog.floatingBackButton.setVisibility(View.GONE);
                }
            }
        }

        private void setProgressBar(int visibility) {
            if (dialog.configuration != null && dialog.configuration.isUseProgressBar() && dialog.progressBar != null) {
                // Resetting to 0 makes each new load start the bar empty, and does the same when
                // it is hidden.
                dialog.progressBar.setProgress(0);
                dialog.progressBar.setVisibility(visibility);
            }
        }

        /**
         * setRefresh and setStop toggle the pair only when refresh is allowed by configuration and
         * both buttons exist.
         */
        private void setRefresh() {
            if (dialog.configuration != null && dialog.configuration.isUseControllerBar() && dialog.configuration.getControllerBarConfiguration().isUseRefresh() && dialog.refreshButton != null && dialog.stopButton != null) {
                dialog.refreshButton.setVisibility(View.VISIBLE);
                dialog.stopButton.setVisibility(View.GONE);
            }
        }

        private void setStop() {
            if (dialog.configuration != null && dialog.configuration.isUseControllerBar() && dialog.configuration.getControllerBarConfiguration().isUseRefresh() && dialog.refreshButton != null && dialog.stopButton != null) {
                dialog.stopButton.setVisibility(View.VISIBLE);
                dialog.refreshButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG, "onPageFinished : " + url);

            // Updates run in this order: hide the progress bar, show the page or the error view,
            // then refresh navigation buttons now that history includes the finished page.
            setProgressBar(View.GONE);
            setErrorView(view);
            setFloatingBack(view);
            setBackForward(view);
            setRefresh();

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG, "onPageStarted : " + url);

            // A new load starts without an error; an error received during this load sets the flag
            // again before onPageFinished reads it.
            isError = false;

            setProgressBar(View.VISIBLE);
            setFloatingBack(view);
            setBackForward(view);
            setStop();

            super.onPageStarted(view, url, favicon);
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
            // URLs handled by checkUrlLoading are consumed; the rest fall through to the default
            // behaviour, which lets the WebView load them.
            return checkUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
        }
    }
}
