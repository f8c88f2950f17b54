/*
 * Shows a web page in a dialog over the current activity, either from the static show methods or
 * from a "/show" deep link, and tracks one dialog and its callbacks in a single shared instance.
 * The static show path gives up when there is no activity or when today's date matches the date
 * stored for that URL, and otherwise wraps the caller's listener before handing off to showDialog.
 * showDialog moves to the main thread, sets session cookies, then creates and shows the dialog.
 * The "/close" and "/callback" deep links and the lifecycle callbacks act on the dialog, listener
 * and callback fields left by earlier show calls.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.common.CommonWebViewLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Interface class for Common WebView.
 */
public class CommonWebView implements IUIView, IDeepLink {
    /** Location in which the Common WebView will appear. */
    public static int COMMON_WEBVIEW;

    /**
     * Compared with the stored version in isNewVersion, so changing this string makes the next
     * created session report a new version.
     */
    public static final String VERSION="1.4.1.4007.3";

    private static final String TAG = CommonWebView.class.getName();

    /**
     * Replaced on every showDialog run and never set back to null, so callers check isShowing
     * before forwarding to it.
     */
    private CommonWebViewDialog commonWebViewDialog;
    /**
     * Set by the static show path and cleared by its own onClosed; the "/callback" deep link fires
     * it.
     */
    private UIView.UIViewListener savedListener;
    /**
     * Holds the callback query value of the latest "/show" deep link, returned by getCallback and
     * cleared on "/close", on close of the deep-link dialog, or by the wrapper's onClosed.
     */
    private String callbackKit;

    /**
     * Private so that instances come only from the holder below.
     */
    private CommonWebView() {
        Log.i(TAG, "[Plug-in Version] CommonWebView : " + VERSION);
    }

    /**
     * The instance is built on first getInstance call; the JVM runs class initialization once, so
     * concurrent callers get the same object.
     */
    private static class CommonWebViewHolder {
        public static final CommonWebView instance = new CommonWebView();
    }

    public static CommonWebView getInstance() {
        return CommonWebViewHolder.instance;
    }

    /**
     * Open the Common WebView.
     *
     * @param url      A URL to an external site.
     * @param listener This is a {@link UIView.UIViewListener} to receive an opened Common WebView event. It can be null.
     */
    public static void show(String url, UIView.UIViewListener listener) {
        String methodName = "void CommonWebView.show()";
        String message = "Parameters" + "\n" +
                "url : " + url + "\n" +
                "listener : " + listener;
        com.zalvovan.Log.APICalled(methodName, message);
        com.zalvovan.Log.d(TAG, message);
        // Uses a default configuration, whose builder reads stroke colour and floating back button
        // values from the session.
        show(url, new CommonWebViewConfiguration.Builder().build(), listener);
    }

    /**
     * Display the Common WebView.
     *
     * @param url            A URL to an external site.
     * @param configuration  {@link CommonWebViewConfiguration} is used to set preferences about Common WebView.
     * @param uiViewListener This is a {@link UIView.UIViewListener} to receive an opened Common WebView event. It can be null.
     */
    public static void show(final String url, CommonWebViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        String methodName = "void CommonWebView.show()";
        String message = "Parameters" + "\n" +
                "url : " + url + "\n" +
                "configuration : " + configuration + "\n" +
                "listener : " + uiViewListener;
        com.zalvovan.Log.APICalled(methodName, message);
        com.zalvovan.Log.d(TAG, message);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity activity = activityManager.getActivity();
        // Without an activity nothing can be shown, so the caller gets onFailed and no state is
        // changed.
        if (activity == null) {
            com.zalvovan.Log.w(TAG, "activity is null");
            if (uiViewListener != null)
                uiViewListener.onFailed();

            return;
        }

        // The stored value for this URL is compared with today's date formatted as four-digit
        // year, two-digit month and two-digit day; only an exact string match suppresses the
        // dialog.
        String notShowTodayDate = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = simpleDateFormat.format(new Date());
        // A suppressed dialog is reported as onClosed, not onFailed, so the caller sees a normal
        // close.
        if (notShowTodayDate.equals(date)) {
            com.zalvovan.Log.i(TAG, "Not Show Today");
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        // Forwards each event to the caller's listener when it is not null; onClosed first clears
        // the shared listener and callback so a later "/callback" deep link finds nothing to fire.
        final UIView.UIViewListener savedListener = new UIView.UIViewListener() {
            @Override
            public void onClosed() {

                getInstance().savedListener = null;
                getInstance().callbackKit = null;

                if (uiViewListener != null)
                    uiViewListener.onClosed();
            }

            @Override
            public void onFailed() {
                if (uiViewListener != null)
                    uiViewListener.onFailed();
            }

            @Override
            public void onOpened() {
                if (uiViewListener != null)
                    uiViewListener.onOpened();
            }

            @Override
            public void onRewarded() {
                if (uiViewListener != null)
                    uiViewListener.onRewarded();
            }
        };
        // Stored before the dialog is posted so a "/callback" deep link arriving while the page is
        // open can close through this wrapper.
        getInstance().savedListener = savedListener;

        getInstance().showDialog(activity, url, configuration, savedListener);
    }

    @SuppressWarnings("ResourceType")
    private void showAlertDialog(Activity activity, String errorCode) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_common_webview_confirm"));
            builder.setMessage(message + " [" + errorCode + "]");
            builder.setPositiveButton(confirm, null);
            builder.create().show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showDialog(final Activity activity, final String url, final CommonWebViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        // Posting to the main looper lets show be called from any thread, since the dialog must be
        // created on the main thread.
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {

                int themeId = Configuration.UIVIEW_DEFAULT_THEME;

                // Cookies are set before the dialog is constructed with the URL, so they are
                // already in place when the dialog is built.
                Map<String, String> cookieMap = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookieMap);

                getInstance().commonWebViewDialog = new CommonWebViewDialog(activity, themeId, url, configuration, uiViewListener);
                getInstance().commonWebViewDialog.show();

                // onOpened is sent right after show(), on the main thread, not when the page
                // finishes loading.
                if (uiViewListener != null)
                    uiViewListener.onOpened();

            }
        });
    }

    /**
     * Closes the Common WebView.
     *
     * @see UIView.UIViewListener#onClosed()
     */
    @Override
    public void close() {
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            this.commonWebViewDialog.close();
        }
    }

    public String getCallback() {
        return callbackKit;
    }

    /**
     * Returns true when the stored version differs from VERSION, including when none matches yet,
     * and writes VERSION back so the next call returns false while that stored value holds.
     */
    boolean isNewVersion(Context context) {
        String storedVer = CommonWebViewDataManager.getVersion(context);
        if (!storedVer.equals(VERSION)) {
            CommonWebViewDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /*
     * Methods from IUIView
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onCreatedSession() {
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext()))
            CommonWebViewLog.sendNewVersion("CommonWebView", VERSION, ConfigurationImpl.getInstance().getGameCode());
    }

    @Override
    public void onDeepLink(Uri uri) {
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

        ActivityManager activityManager = ActivityManager.getInstance();
        final Activity activity = activityManager.getActivity();
        // No alert is possible without an activity, so the link is dropped silently.
        if (activity == null) {
            com.zalvovan.Log.w(TAG, "activity is null");
            return;
        }

        // Each rejection shows its own code: null URI -5010100, empty path -5010101, missing url
        // -5011002, unknown path -5010102.
        if (uri == null) {
            com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5010100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5010101");
            return;
        }

        // Paths must match exactly; "/show/" with a trailing slash falls to the default branch.
        switch(path) {
            case "/show":
                final String url = uri.getQueryParameter("url");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");
                com.zalvovan.Log.d(TAG, "/show url: " + url + ", callback: " + callback + ", close: " + close);

                if (TextUtils.isEmpty(url)) {
                    com.zalvovan.Log.w(TAG, "url is null or empty.");
                    showAlertDialog(activity, "-5011002");
                    return;
                }

                // Set before the dialog opens so getCallback returns it while the page is shown.
                callbackKit = callback;

                // The close deep link is launched before this dialog is shown, not when it closes.
                if (!TextUtils.isEmpty(close)) {
                    com.zalvovan.Log.d(TAG, "start close deeplink.");
                    Uri closeUri = CommonWebViewDeepLinkManager.getCloseUri(close);
                    CommonWebViewDeepLinkManager.startDeepLink(closeUri);
                }

                // This dialog uses its own listener, not the wrapper, so savedListener is left as
                // any earlier static show set it; close launches the callback deep link only when
                // a callback was given, and reward always launches the rewarded deep link.
                showDialog(activity, url, new CommonWebViewConfiguration.Builder().build(), new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        com.zalvovan.Log.d(TAG, "onDeepLink CommonWebView Opened");
                    }

                    @Override
                    public void onClosed() {
                        com.zalvovan.Log.d(TAG, "onDeepLink CommonWebView Closed");
                        if (!TextUtils.isEmpty(callback)) {
                            com.zalvovan.Log.d(TAG, "start callback deeplink.");
                            Uri callbackUri = CommonWebViewDeepLinkManager.getCallbackUri(callback);
                            CommonWebViewDeepLinkManager.startDeepLink(callbackUri);
                        }
                        callbackKit = null;
                    }

                    @Override
                    public void onFailed() {
                        com.zalvovan.Log.d(TAG, "onDeepLink CommonWebView Failed");
                    }

                    @Override
                    public void onRewarded() {
                        com.zalvovan.Log.d(TAG, "onDeepLink CommonWebView Rewarded");
                        Uri rewardedUri = CommonWebViewDeepLinkManager.getRewardedUri();
                        CommonWebViewDeepLinkManager.startDeepLink(rewardedUri);
                    }
                });
                break;
            case "/close":
                // Dismisses whatever dialog was last created without checking isShowing, and
                // leaves savedListener in place.
                if (commonWebViewDialog != null)
                    commonWebViewDialog.dismiss();

                callbackKit = null;
                break;
            case "/callback":
                // Fires the wrapper's onClosed, which clears the shared listener and callback and
                // notifies the caller, but does not dismiss the dialog.
                if (this.savedListener != null)
                    this.savedListener.onClosed();

                break;
            default:
                com.zalvovan.Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5010102");
        }
    }

    @Override
    public void onDestroy() {

        // Closes a showing dialog when the host is destroyed.
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.close();
        }
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onPause() {
        // Pause and resume reach the dialog only while it is showing.
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {

        if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
            commonWebViewDialog.onResume();
        }
    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onUpdatedSession(int sessionUpdatedType) {

    }

    @Override
    public void setLocation(int where, int option) {
        // Stores the location in the static field; option is not used.
        COMMON_WEBVIEW = where;
    }

    @Override
    public void show(int where, UIView.UIViewListener listener) {
        // No URL is available through this entry point, so it always reports onFailed.
        com.zalvovan.Log.w(TAG, "Cannot know url to load");
        com.zalvovan.Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (listener != null)
            listener.onFailed();
    }
}
