/*
 * Opens a customer-support web page in a dialog, either through show(location, listener) or
 * through deep links handled in onDeepLink. Both paths check the INTERNET permission, the
 * session's consult URL and its game token. getConsultUrl then builds a query string from session,
 * configuration, channel IDs and cached network extensions, and showCustomerSupportDialog posts
 * dialog creation to the main thread. setLocation must run before pages are requested, because it
 * fixes the public location numbers that getPageName maps back to page names. onCreatedSession
 * records the activity's requested orientation, which the dialog restores on dismiss, and the
 * lifecycle callbacks forward to the dialog while it exists.
 */
package com.zalvovan.uiview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.UIView.UIViewListener;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.customersupport.CustomerSupportDataManager;
import com.zalvovan.uiview.customersupport.CustomerSupportDeepLinkManager;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;
import com.zalvovan.uiview.customersupport.CustomerSupportLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CustomerSupport implements IUIView, IDeepLink {
    private static final String TAG = CustomerSupport.class.getName();

    public static final String VERSION = "1.4.1.4002.2";

    /**
     * Callback value taken from a "/show" deep link and exposed by getCallback while the dialog is
     * up. It is cleared when that dialog closes, on "/close", and in savedListener.onClosed.
     */
    private String callbackKit;

    private CustomerSupportDialog customerSupportDialog;

    /**
     * Indexed by location minus DEFAULT_LOCATION, so the order must match the LOC_ offsets below;
     * offset 2 (LOC_INQUIRY) selects "consult".
     */
    private static final String[] CUSTOMER_SUPPORT_PAGE_NAMES = {"home", "faq", "consult", "guide", "myList"};

    /**
     * Offsets that setLocation adds to the call key; they double as indexes into
     * CUSTOMER_SUPPORT_PAGE_NAMES.
     */
    private static final int LOC_HOME = 0;
    private static final int LOC_FAQ = LOC_HOME + 1;
    private static final int LOC_INQUIRY = LOC_HOME + 2;
    private static final int LOC_GUIDE = LOC_HOME + 3;
    private static final int LOC_INQUIRY_HISTORY = LOC_HOME + 4;

    // request code forwarded to the dialog's file chooser
    private static final int REQUEST_CODE_FILE_CHOOSER = 40828;

    /**
     * Shared view configuration set by setViewConfiguration; show and the "/show" deep link build
     * a default one when it is still null.
     */
    private CustomerSupportViewConfiguration configuration;

    /**
     * Public location numbers, zero until setLocation assigns them; callers pass one of these to
     * show. With call key 100 they become HOME 100, FAQ 101, INQUIRY 102, GUIDE 103 and
     * INQUIRY_HISTORY 104.
     */
    public static int HOME;
    public static int FAQ;
    public static int INQUIRY;
    public static int GUIDE;
    public static int INQUIRY_HISTORY;
    private static int DEFAULT_LOCATION;

    /**
     * Filled by initializeConsult only when it succeeds, and read by getConsultUrl.
     */
    private String gameCode;
    private String pinId;

    /**
     * Fixed values sent as consultType, partnerCode and osType in every consult URL.
     */
    private String consultType = "SDTY0003";
    private String partnerCode = "zalvovan";
    private final String osType = "DVTY0001";

    /**
     * Requested orientation captured in onCreatedSession; reapplied when a dialog opens without
     * rotation and again on dismiss, both only while useOrientation is true.
     */
    private static int savedOrientation;

    /**
     * True from the constructor; when false the dialog leaves the activity's orientation alone.
     */
    private boolean useOrientation;
    private String mobileNumber;

    /**
     * Wrapper listener built by showConsult; a "/callback" deep link calls its onClosed. The
     * "/show" deep-link path never sets it.
     */
    private UIView.UIViewListener savedListener;

    /**
     * Private so that the holder below creates the only instance.
     */
    private CustomerSupport() {
        android.util.Log.i(TAG, "[Plug-in Version] CustomerSupport : " + VERSION);

        useOrientation = true;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization runs it once.
     */
    private static class CustomerSupportHolder {
        static final CustomerSupport instance = new CustomerSupport();
    }

    /**
     * Builds a JSON-style object mapping each channel key to its non-empty channel ID. With a→"1",
     * b→"" and c→"3" it writes {"a":"1 then ","c":"3 and closes to {"a":"1","c":"3"}; b is
     * skipped.
     */
    private String getChannelUserIDList() {
        StringBuilder channelUserIdsString = new StringBuilder();
        Set<String> channelKeys = ChannelManager.getInstance().getChannelKeys();
        if (channelKeys != null) {
            for (String channelKey : channelKeys) {
                String channelId = ChannelManager.getInstance().getChannelID(channelKey);
                if (TextUtils.isEmpty(channelId))
                    continue;

                // Only the first entry opens the brace; later entries first close the previous
                // value's quote and add the comma.
                channelUserIdsString.append((channelUserIdsString.length() == 0) ? "{\"" : "\",\"");
                channelUserIdsString.append(channelKey).append("\":");
                channelUserIdsString.append("\"").append(channelId);
            }
        }

        // The closing quote and brace are added only if an entry was written, so with no channel
        // IDs the result is an empty string.
        if (channelUserIdsString.length() != 0)
            channelUserIdsString.append("\"}");

        return channelUserIdsString.toString();
    }

    /**
     * Appends to the base consultUrl a query string with the page name, user and game identity,
     * device, locale, channel IDs, an optional mobile number, store and SDK values, then every
     * cached network extension pair. pinId must already be set by initializeConsult.
     */
    private String getConsultUrl(Context context, String consultUrl, int location) {

        String cc = SessionImpl.getInstance().getCountryCode();

        String language = ConfigurationImpl.getInstance().getLanguage();
        // Falls back to the default locale's string form, such as "en_US", when the configuration
        // has no language.
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }
        String osVersion = Build.VERSION.RELEASE;
        String gameVersion = Utils.getAppVersion(context);
        String device = Build.MODEL;

        StringBuffer url = new StringBuffer();

        url.append(consultUrl)                                                      // host
            .append("?urlparam=").append(Uri.encode(getPageName(location)))
            .append("&gameCode=").append(Uri.encode(gameCode))
            .append("&consultType=").append(Uri.encode(consultType))
            .append("&consultUserPinId=").append(Uri.encode(pinId))
            .append("&pinId=").append(Uri.encode(pinId))
            .append("&nickName=").append(Uri.encode(pinId))
            .append("&userId=").append(Uri.encode(pinId))                           // Nick Name 과 userId 는 pinId 와 동일
            .append("&partnerCode=").append(Uri.encode(partnerCode))
            .append("&osType=").append(Uri.encode(osType))
            .append("&osVersion=").append(Uri.encode(osVersion))
            .append("&gameVersion=").append(Uri.encode(gameVersion))
            .append("&lcCountry=").append(Uri.encode(cc))
            .append("&lcLocale=").append(Uri.encode(language))
            .append("&device=").append(Uri.encode(device))
            .append("&channelUserId=").append(Uri.encode(getChannelUserIDList()))
            .append("&nickNameOpenFlag=1");

        // The mobileNumber parameter is added only when the field is non-empty.
        if (!TextUtils.isEmpty(mobileNumber)) {
            url.append("&mobileNumber=")
                .append(Uri.encode(mobileNumber));
        }

        url.append("&store=").append(Uri.encode(Configuration.getMarket()));
        url.append("&sdkVer=").append(Uri.encode(Configuration.getSDKVersion()));
        url.append("&nmlocalizedlevel=").append(Uri.encode(Configuration.getLocalizedLevel()));

        // Each NetworkExtensionCache entry becomes one more parameter; its value goes through
        // Uri.encode, its key is appended as it is.
        Set<String> keys = NetworkExtensionCache.getInstance().keySet();
        if (keys != null) {
            for (String key : keys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                url.append("&")
                    .append(key)
                    .append("=")
                    .append(Uri.encode(value));
            }
        }

        return url.toString();
    }

    public static CustomerSupport getInstance() {
        return CustomerSupportHolder.instance;
    }

    /**
     * Maps a location number back to a page name by subtracting DEFAULT_LOCATION. With
     * DEFAULT_LOCATION 100, location 103 gives index 3, "guide"; anything outside
     * HOME..INQUIRY_HISTORY returns null.
     */
    private String getPageName(int location) {
        String name = null;
        if (DEFAULT_LOCATION <= location && CustomerSupport.INQUIRY_HISTORY >= location) {
            int idx = location - DEFAULT_LOCATION;
            name = CUSTOMER_SUPPORT_PAGE_NAMES[idx];
        }
        return name;
    }

    /**
     * Returns false and logs the manifest line to add when INTERNET permission is missing, leaving
     * gameCode and pinId as they were. On success it loads both for getConsultUrl, so it has to
     * run before the URL is built.
     */
    private boolean initializeConsult(Context context) {
        boolean initialized = true;
        StringBuffer errorBuffer = new StringBuffer();

        {
            if (!Utils.checkPermission(context, Manifest.permission.INTERNET)) {
                errorBuffer.append("Permission Denied")
                    .append("\nPlease Check AndroidManifest")
                    .append("\n<uses-permission android:name=\"")
                    .append(Manifest.permission.INTERNET)
                    .append("\"/>\n");

                initialized = false;
            }
        }

        if (!initialized) {
            Log.i(TAG, errorBuffer.toString());
        } else {
            gameCode = Configuration.getGameCode();
            pinId = SessionImpl.getInstance().getPlayerID();
        }

        return initialized;
    }

    /**
     * Static; replaces the configuration used by later opens from show and from deep links.
     * Passing null makes the next open build a default one.
     */
    public static void setViewConfiguration(CustomerSupportViewConfiguration configuration){
        String msg = "Parameters\nconfiguration : " + configuration;
        Log.APICalled("void CustomerSupport.setViewConfiguration()", msg);
        Log.d(TAG, msg);

        getInstance().configuration = configuration;
    }
    /**
     * Shows the localized unexpected-error text with the code in brackets, e.g. "... [-5510100]",
     * plus a confirm button that only dismisses. A failed resource lookup is caught and only
     * printed.
     */
    private void showAlertDialog(Activity activity, String errorCode){
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            String deepLinkErrorMessage = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_customersupport_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_customersupport_confirm"));
            ad.setMessage(deepLinkErrorMessage+ " " + "[" + errorCode + "]" );
            ad.setPositiveButton(confirm, null);
            ad.create().show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in order a null activity, initializeConsult, an empty consult URL and a missing game
     * token; each failure reports onFailed and returns before any dialog is built.
     */
    private void showConsult(final Activity activity, final int location, final CustomerSupportViewConfiguration configuration, final UIViewListener uiViewListener) {
        if (activity == null) {
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        if (!initializeConsult(activity.getApplicationContext())) {
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        String consultUrl = SessionImpl.getInstance().getUrl("consultUrl");
        if (TextUtils.isEmpty(consultUrl)) {
            Log.e(TAG, "consultUrl: " + consultUrl);

            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Log.w(TAG, "not authenticated.");

            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        Log.d(TAG, "consultUrl: " + consultUrl);

        String url = getConsultUrl(activity.getApplicationContext(), consultUrl, location);

        Log.d(TAG, "url: " + url);

        // The stored value is keyed by the full URL and compared with today's date as yyyyMMdd; a
        // match means the page was suppressed for today, so the caller gets onClosed instead of a
        // dialog.
        String transactions = CustomerSupportDataManager.loadTransactions(activity.getApplicationContext(), url);
        String lastDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        if (transactions.equals(lastDay)) {
            Log.i(TAG, "Not Show Today");
            
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        // Wraps the caller's listener so a "/callback" deep link can close the flow. onClosed
        // clears savedListener and callbackKit before forwarding; the other events only forward.
        savedListener = new UIViewListener() {
            @Override
            public void onClosed() {
                CustomerSupport.this.savedListener = null;
                callbackKit = null;

                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
            }

            @Override
            public void onFailed() {
                if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
            }

            @Override
            public void onOpened() {
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }

            @Override
            public void onRewarded() {
                if (uiViewListener != null) {
                    uiViewListener.onRewarded();
                }
            }
        };

        showCustomerSupportDialog(activity, url, configuration, savedListener);
    }

    /**
     * Logs the view, then posts to the main looper because the dialog and orientation changes must
     * be made on the UI thread while callers may run on any thread. onOpened fires right after
     * show, inside the posted task.
     */
    private void showCustomerSupportDialog(final Activity activity, final String url, final CustomerSupportViewConfiguration configuration, final UIViewListener uiViewListener) {
        CustomerSupportLog.showConsultView();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"useOrientation :" + useOrientation);
                if (useOrientation){
                    Log.d(TAG,"change Android Orientation");
                    // Rotation enabled means sensor orientation; otherwise the orientation
                    // captured at session creation is reapplied.
                    if (configuration != null && configuration.isUseRotation()) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    } else {
                        activity.setRequestedOrientation(savedOrientation);
                    }
                }

                // Session cookies are set before the dialog is created so the page loads with
                // them.
                Map<String, String> zalvovanCommonCookie = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, zalvovanCommonCookie);

                int theme = Configuration.UIVIEW_DEFAULT_THEME;

                Log.d(TAG, "consultUrl : " + url);

                customerSupportDialog = new CustomerSupportDialog(activity, theme, url, configuration, uiViewListener);
                // On dismiss the saved orientation goes to the activity ActivityManager currently
                // returns. The field is cleared only if it still holds this dialog, so an older
                // dialog's dismissal can't drop a newer one.
                customerSupportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (useOrientation) {
                            Log.d(TAG,"restore saved Orientation");
                            ActivityManager.getInstance().getActivity().setRequestedOrientation(savedOrientation);
                        }
                        if (customerSupportDialog == dialog) {
                            customerSupportDialog = null;
                        }
                    }
                });
                customerSupportDialog.show();
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Closes the dialog if one exists; otherwise does nothing.
     */
    @Override
    public void close() {
        if (customerSupportDialog != null)
            customerSupportDialog.close();
    }

    public String getCallback() {
        return callbackKit;
    }

    /**
     * Compares the stored version with VERSION; on a mismatch it stores VERSION and returns true,
     * so only the first session after a change reports it.
     */
    boolean isNewVersion(Context context) {
        String oldVersion = CustomerSupportDataManager.getVersion(context);
        if (!oldVersion.equals(VERSION)) {
            CustomerSupportDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * Only the file-chooser request code reaches the dialog; other results are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            if (customerSupportDialog != null)
                customerSupportDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
            customerSupportDialog.onConfigurationChanged();
        }
    }

    /**
     * Sends the new-version log once per version change, then snapshots the activity's requested
     * orientation for later restores.
     */
    @Override
    public void onCreatedSession() {
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            CustomerSupportLog.sendNewVersion("CustomerSupport", CustomerSupport.VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
        savedOrientation = ActivityManager.getInstance().getActivity().getRequestedOrientation();
    }

    /**
     * Returns silently without an activity; every other invalid input shows an alert with its own
     * error code.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity,"-5510100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity,"-5510101");
            return;
        }

        // "/show" opens the page named by the location query, "/close" dismisses the dialog,
        // "/callback" runs savedListener.onClosed, and any other path gets an alert.
        switch (path) {
            case "/show":
                final String location = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");

                Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);

                try {
                    String consultUrl = SessionImpl.getInstance().getUrl("consultUrl");
                    if (TextUtils.isEmpty(consultUrl)) {
                        Log.w(TAG, "consultUrl is null or empty");
                        showAlertDialog(activity,"-5511002");
                        break;
                    }

                    // parseInt throws on a missing or non-numeric location; the catch below
                    // reports it with the same code as an undefined location.
                    int loc = Integer.parseInt(location);
                    if (loc != HOME && loc != FAQ && loc != INQUIRY && loc != GUIDE && loc != INQUIRY_HISTORY) {
                        Log.w(TAG,"not defined location.");
                        showAlertDialog(activity,"-5511101");
                        break;
                    }

                    if (!initializeConsult(activity.getApplicationContext())) {
                        Log.w(TAG,"invalid configuration.");
                        showAlertDialog(activity,"-5511102");
                        break;
                    }

                    if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                        Log.w(TAG,"not authenticated.");
                        showAlertDialog(activity,"-5510001");
                        break;
                    }

                    String url = getConsultUrl(activity.getApplicationContext(), consultUrl, loc);

                    Log.d(TAG, "url: " + url);

                    if (configuration == null) {
                        configuration = new CustomerSupportViewConfiguration.Builder().build();
                    }

                    // Set before the open so getCallback sees it while the dialog is up. A close
                    // parameter fires its deep link at once, before the posted dialog appears.
                    callbackKit = callback;
                    if(!TextUtils.isEmpty(close)){
                        Log.d(TAG, "start close deeplink.");
                        CustomerSupportDeepLinkManager.startDeepLink(CustomerSupportDeepLinkManager.getCloseUri(close));
                    }

                    // On close a non-empty callback fires the callback deep link; a reward always
                    // fires the rewarded deep link. Open and failure are only logged.
                    showCustomerSupportDialog(activity, url, configuration, new UIViewListener() {
                        @Override
                        public void onOpened() {
                            Log.d(TAG, "onDeepLink CustomerSupport Opened");
                        }

                        @Override
                        public void onClosed() {
                            Log.d(TAG, "onDeepLink CustomerSupport Closed");
                            if(!TextUtils.isEmpty(callback)){
                                Log.d(TAG, "start callback deeplink.");
                                CustomerSupportDeepLinkManager.startDeepLink(CustomerSupportDeepLinkManager.getCallbackUri(callback));
                            }
                            callbackKit = null;
                        }

                        @Override
                        public void onRewarded() {
                            Log.d(TAG, "onDeepLink CustomerSupport Rewarded");
                            CustomerSupportDeepLinkManager.startDeepLink(CustomerSupportDeepLinkManager.getRewardedUri());
                        }

                        @Override
                        public void onFailed() {
                            Log.d(TAG, "onDeepLink CustomerSupport Failed");
                        }
                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG,"wrong location.");
                    showAlertDialog(activity,"-5511101");
                }
                break;

            // Dismissing runs the dismiss listener, which restores orientation and clears the
            // dialog field.
            case "/close":
                if (customerSupportDialog != null) {
                    customerSupportDialog.dismiss();
                }
                callbackKit = null;
                break;

            // Acts only on dialogs opened through show, since only showConsult sets savedListener.
            case "/callback":
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;

            default:
                Log.w(TAG,"undefined path.");
                showAlertDialog(activity,"-5510102");
                break;
        }
    }

    /**
     * Closes any open dialog when the host is destroyed.
     */
    @Override
    public void onDestroy() {
        if (customerSupportDialog != null)
            customerSupportDialog.close();
    }

    @Override
    public void onInitializedSession() {

    }

    /**
     * Forwarded only while the dialog is showing, as in onResume.
     */
    @Override
    public void onPause() {
        if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
            customerSupportDialog.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {
        if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
            customerSupportDialog.onResume();
        }
    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onUpdatedSession(int result) {

    }

    /**
     * callKey becomes DEFAULT_LOCATION and the five public location numbers follow it
     * consecutively.
     */
    @Override
    public void setLocation(int callKey, int locationStartIndex) {
        DEFAULT_LOCATION = callKey;
        HOME = DEFAULT_LOCATION + LOC_HOME;
        FAQ = DEFAULT_LOCATION + LOC_FAQ;
        INQUIRY = DEFAULT_LOCATION + LOC_INQUIRY;
        GUIDE = DEFAULT_LOCATION + LOC_GUIDE;
        INQUIRY_HISTORY = DEFAULT_LOCATION + LOC_INQUIRY_HISTORY;
    }

    /**
     * Read when a dialog opens and again when it is dismissed, so a change also affects the
     * restore of a dialog already open.
     */
    public void setUseOrientation(boolean value) {
        Log.d(TAG,"setUseOrientation " + value);
        useOrientation = value;
    }
    
    /**
     * Fills a default configuration if none was set and uses ActivityManager's current activity; a
     * null activity ends in onFailed.
     */
    @Override
    public void show(int location, UIViewListener uiViewListener) {
        if (configuration == null){
            configuration = new CustomerSupportViewConfiguration.Builder().build();
        }
        showConsult(ActivityManager.getInstance().getActivity(), location, configuration, uiViewListener);
    }
}
