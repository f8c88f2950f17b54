/*
 * Singleton plug-in that fetches promotion web-view entries from a server, filters them by
 * location, date and locally cached content, and shows them in a PromotionDialog on the main
 * thread. Shows start from show/showWebView or from deep-link URIs handled in onDeepLink. Session
 * callbacks reset shared state, adjust a per-player skip counter, and start a preload that caches
 * each HTML entry with its img sources rewritten to local files. popupStatus and the runnable
 * queue hold back show calls that arrive before the preload finishes. isCalledPromotion rejects
 * overlapping shows, and showUrlMap plus currentLocation let close logging find the shown entry by
 * its seq.
 */
package com.zalvovan.uiview.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;
import com.zalvovan.uiview.v2.promotion.PromotionDeepLinkManager;
import com.zalvovan.uiview.v2.promotion.PromotionDialog;
import com.zalvovan.uiview.v2.promotion.PromotionLog;
import com.zalvovan.uiview.v2.promotion.PromotionNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements IUIView, IDeepLink {

    private static final String TAG = Promotion.class.getName();
    /**
     * Compared with the stored version in isNewVersion, so changing this string makes the next
     * created session send one new-version log.
     */
    public static final String VERSION = "2.0.1.4007.3";
    /**
     * Location indices stay 0 until setLocation assigns them. MAIN selects the skip-count gate in
     * showWebView, and PROMOTION_BASE and PROMOTION_UPPER bound the location a /show deep link
     * accepts.
     */
    public static int ETC = 0;
    public static int EVENT = 0;
    public static int MAIN = 0;
    public static int PROMOTION_BASE = 0;
    public static int PROMOTION_UPPER = 0;

    /*package*/ boolean isNewVersion(Context context) {
        String version = PromotionDataManager.getVersion(context);
        if (!version.equals(VERSION)) {
            PromotionDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * The JVM initializes this holder class on the first call to getInstance, so the single
     * instance is created lazily and exactly once.
     */
    private static class PromotionHolder {
        static final Promotion instance = new Promotion();
    }

    private Promotion() {
        android.util.Log.i(TAG, "[Plug-in Version] Promotion : " + VERSION);
    }

    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }

    /**
     * Filled in lazily with a default-built configuration by show and the /show deep link;
     * setViewConfiguration replaces it for later shows.
     */
    private PromotionViewConfiguration configuration;
    /**
     * Dialog currently owned by this plug-in. The dismiss listener set in showPromotionDialog
     * clears it, but only when the dismissed dialog is still this one.
     */
    private PromotionDialog promotionDialog;
    /**
     * Set only by showWebView's successful path so a /callback deep link can finish that show;
     * cleared by its own onClosed.
     */
    private UIView.UIViewListener savedListener;

    @Override
    public void onDestroy() {
        // closeAll runs even when the dialog is not showing, unlike the pause, resume and
        // configuration forwards below.
        if (promotionDialog != null) {
            promotionDialog.closeAll();
        }
    }

    @Override
    public void onPause() {
        // Lifecycle events reach the dialog only while it is on screen; a dismissed but still
        // referenced dialog is left alone.
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onPause();
        }
    }

    @Override
    public void onResume() {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onResume();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**********************************************************************************************************
     ****************************************    Deep Link     ************************************************
     **********************************************************************************************************/

    private void showAlertDialog(Activity activity, String code) {
        // Builds a one-button alert whose localized texts are looked up by resource name, with the
        // code appended, for example "message [-5210100]". A missing resource is caught and
        // logged, so no alert appears.
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            String message = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_confirm"));
            ad.setMessage(message + " [" + code + "]");
            ad.setPositiveButton(confirm, null);
            ad.create().show();
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Callback name from the /show deep link, stored only after a successful open and exposed by
     * getCallback. Every close path resets it to null.
     */
    private String callbackKit;

    @Override
    public void onDeepLink(final Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }
        // A null URI or an empty path both stop here with an alert carrying a distinct code.
        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5210100");
            return;
        }
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5210101");
            return;
        }
        switch (path) {
            case "/show":
                final String location = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);
                // Integer.parseInt also throws NumberFormatException for a missing location
                // parameter, so an absent and a non-numeric location both reach the catch below.
                try {
                    final int locationInteger = Integer.parseInt(location);
                    // The range is inclusive at both ends; after setLocation(10, 20), locations 10
                    // through 20 pass and 21 is rejected.
                    if (locationInteger < PROMOTION_BASE || locationInteger > PROMOTION_UPPER) {
                        Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5211101");
                        return;
                    }
                    if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                        Log.w(TAG, "not authenticated.");
                        showAlertDialog(activity, "-5210001");
                        return;
                    }
                    // Unlike showWebView, this path neither checks nor sets isCalledPromotion
                    // before fetching; it only clears the flag on failure or close.
                    requestPromotionViewInfo(new HttpAsyncTask.HttpAsyncTaskListener() {
                        @Override
                        public void onReceive(Result result, String response) {
                            if (result.isSuccess()) {
                                ArrayList<JSONObject> parsedPromotionList = new ArrayList<>();
                                // A JSON error keeps whatever entries were added before it,
                                // possibly none, and an empty list makes open fail below.
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray webViewsArray = jsonObject.getJSONObject("webView").getJSONArray("webViews");
                                    for (int i = 0; i < webViewsArray.length(); i++) {
                                        JSONObject object = webViewsArray.getJSONObject(i);
                                        parsedPromotionList.add(object);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // location based filtering
                                final List<JSONObject> promotionList = getAvailablePromotionList(locationInteger, parsedPromotionList, true);

                                if (!open(promotionList)) {
                                    Log.d(TAG, "WebViewPopup failed");
                                    isCalledPromotion = false;
                                    showAlertDialog(activity, "-5211103");
                                } else {
                                    if (configuration == null) {
                                        PromotionViewConfiguration.Builder builder = new PromotionViewConfiguration.Builder();
                                        configuration = builder.build();
                                    }
                                    // The callback is stored only once open has accepted the list,
                                    // so a failed show leaves any earlier value untouched.
                                    callbackKit = callback;
                                    // The close deep link starts before the dialog is posted to
                                    // the main thread, not when the dialog later closes.
                                    if (!TextUtils.isEmpty(close)) {
                                        Log.d(TAG, "start close deeplink.");
                                        PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getCloseUri(close));
                                    }
                                    // savedListener is not set on this path, so a later /callback
                                    // deep link does not reach this listener; closing runs the
                                    // callback deep link itself instead.
                                    showPromotionDialog(activity, promotionList, locationInteger, configuration, new UIView.UIViewListener() {
                                        @Override
                                        public void onFailed() {
                                            Log.d(TAG, "onDeepLink Promotion Failed");
                                        }

                                        @Override
                                        public void onOpened() {
                                            Log.d(TAG, "onDeepLink Promotion Opened");
                                        }

                                        @Override
                                        public void onClosed() {
                                            Log.d(TAG, "onDeepLink Promotion Closed");
                                            if (!TextUtils.isEmpty(callback)) {
                                                Log.d(TAG, "start callback deeplink.");
                                                PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getCallbackUri(callback));
                                            }
                                            // Clearing the flag here lets the next showWebView
                                            // call pass the repeat-call check.
                                            callbackKit = null;
                                            isCalledPromotion = false;
                                        }

                                        @Override
                                        public void onRewarded() {
                                            Log.d(TAG, "onDeepLink Promotion Rewarded");
                                            PromotionDeepLinkManager.startDeepLink(PromotionDeepLinkManager.getRewardedUri());
                                        }
                                    });
                                }
                            } else {
                                Log.e(TAG, "Fail to get promotion data");
                                isCalledPromotion = false;
                                showAlertDialog(activity, "-5211102");
                            }
                        }
                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5211101");
                }
                break;
            // Logs the close with exit value 3 and dismisses. The dismiss listener then nulls
            // promotionDialog, and the show state is reset even when no dialog existed.
            case "/close":
                if (promotionDialog != null) {
                    promotionDialog.sendWebViewCloseLog(3);
                    promotionDialog.dismiss();
                }
                callbackKit = null;
                isCalledPromotion = false;
                break;
            case "/callback":
                // Calls the listener saved by showWebView, whose onClosed clears the shared state
                // and notifies the original caller.
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;
            case "/purchaseResult":
                String resultCode = uri.getQueryParameter("resultCode");
                String resultMessage = uri.getQueryParameter("resultMessage");
                String productCode = uri.getQueryParameter("productCode");
                Log.d(TAG, "/purchaseResult resultCode: " + resultCode + ", resultMessage: " + resultMessage + ", productCode: " + productCode);
                // A purchase result that arrives while no dialog is showing is logged and dropped.
                if (promotionDialog != null && promotionDialog.isShowing()) {
                    promotionDialog.sendPurchaseResult(resultCode, productCode, resultMessage);
                }
                break;
            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5210102");
                break;
        }
    }

    /**********************************************************************************************************
     ****************************************    Session Life Cycle    ****************************************
     **********************************************************************************************************/

    private volatile int popupStatus = 0;
    /**
     * True from the moment showWebView passes its checks until a close or failure clears it; it
     * blocks a second non-retry show meanwhile.
     */
    private volatile boolean isCalledPromotion = false;
    /**
     * Show retries waiting for the preload result, drained by that request's listener. volatile
     * covers only the reference, which onInitializedSession replaces.
     */
    private volatile Queue<Runnable> queue = new LinkedList<>();
    /**
     * Last list shown per location; getWebViewData reads the list at currentLocation to match an
     * exit seq.
     */
    private Map<Integer, List<JSONObject>> showUrlMap = new HashMap<>();
    private int currentLocation = 0;

    /**
     * Replacing the queue drops any pending retries without running them, and their listeners get
     * no callback.
     */
    @Override
    public void onInitializedSession() {
        popupStatus = 0;
        isCalledPromotion = false;
        queue = new LinkedList<>();
        showUrlMap = new HashMap<>();
        currentLocation = 0;
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            // Sent once per version change because isNewVersion stores VERSION as it returns true.
            PromotionLog.sendNewVersion("Promotion_v2", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onUpdatedSession (int fields) {
        // For fields 3 or 4 the stored skip count is forced above the limit so the next MAIN show
        // is not skipped. With limit 3, a stored 1 becomes 4 and a stored 7 becomes 8.
        if (fields == 4 || fields == 3) {
            String skipCount = SessionImpl.getInstance().getUrl("skipCount");
            int limit = 3;
            if (!TextUtils.isEmpty(skipCount)) {
                try {
                    // An unparsable value keeps the default 3, because limit is assigned only when
                    // parsing succeeds.
                    limit = Integer.parseInt(skipCount);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (limit < 0) {
                    limit = 3;
                }
            }
            Context context = ActivityManager.getInstance().getApplicationContext();
            long promotionIncreaseCount = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
            if (promotionIncreaseCount <= limit) {
                promotionIncreaseCount = limit + 1;
            } else {
                promotionIncreaseCount++;
            }
            PromotionDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), promotionIncreaseCount);
        }

        // For fields 1 or 2 the promotion preload runs; it returns at once if a preload is already
        // in flight.
        if (fields == 1 || fields == 2) {
            requestPromotionViewInfoForLoadImage();
        }
    }

    @Override
    public void onSignedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        long promotionIncreaseCount = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
        promotionIncreaseCount++;
        PromotionDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), promotionIncreaseCount);
        requestPromotionViewInfoForLoadImage();
    }

    /**********************************************************************************************************
     ****************************************    ImageView Logic    *******************************************
     **********************************************************************************************************/

    public void setIsCalledPromotion(boolean isCalledPromotion) {
        this.isCalledPromotion = isCalledPromotion;
    }

    /**
     * Caches HTML for entries of type "0" that are not already marked with today's date; other
     * types are only counted, never downloaded.
     */
    private void preLoading(JSONArray webViews) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        ArrayList<JSONObject> parsedPromotionList = new ArrayList<>();
        try {
            for (int i = 0; i < webViews.length(); i++) {
                parsedPromotionList.add(webViews.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < parsedPromotionList.size(); i++) {
            String fileUrl = parsedPromotionList.get(i).optString("fileUrl");

            // Today's date is built with the default locale in year-month-day digits and compared
            // as a string with the value stored per fileUrl.
            String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            String lastDateFromDb = PromotionDataManager.loadTransactions(context, fileUrl);
            if (lastDateFromDb.equals(todayDate)) {
                continue;
            }

            String webViewType = parsedPromotionList.get(i).optString("webViewTypeCd");
            StringBuffer msg = new StringBuffer("preLoading UiView fileUrl\n");
            msg.append(fileUrl);
            msg.append("\n");
            if(webViewType.equals("0")) {
                // The cache key is the last path segment of fileUrl, the same key
                // getFileNameFromUrl produces when the entry is shown later.
                String[] array = fileUrl.split("/");
                String webViewFileName = array[array.length - 1];

                // A cached file skips the download; otherwise getHTMLData fetches it
                // asynchronously and this loop moves on without waiting.
                if (PromotionDataManager.getFileData(context, webViewFileName) == null) {
                    Log.v(TAG, msg.toString());
                    getHTMLData(fileUrl);
                } else {
                    msg.append("preLoading UiView fileUrl is already cached");
                    Log.v(TAG, msg.toString());
                }
            }
        }
    }

    /**
     * Downloads the HTML, saves every image it references, and stores a copy whose img sources
     * point at the local files.
     */
    private void getHTMLData(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            return;
        }
        final Context context = ActivityManager.getInstance().getApplicationContext();

        String[] array = fileUrl.split("/");
        final String webViewFileName = array[array.length - 1];

        new HttpAsyncTask(fileUrl, "GET").execute(new HashMap<String, String>(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, final String response) {

                // The work runs on the pool or a new thread because saveBitmapFromUrl performs
                // blocking network reads.
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (result.isSuccess()) {

                            List<String> imageList = new ArrayList<String>();
                            // The lookbehind captures only src values written exactly as <img
                            // src="...">, so other attribute orders or single quotes are not
                            // rewritten.
                            Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
                            Matcher matcher = pattern.matcher(response);
                            while (matcher.find()) {
                                imageList.add(matcher.group());
                            }

                            // Splitting on the same pattern removes each URL, leaving the text
                            // between them. One image URL yields two pieces, the text up to and
                            // including src=" and the rest.
                            String[] parsedHtmlData = response.split("(?<=<img src=\")[^\"]*");
                            String[] parsedImgFileData = new String[imageList.size()];

                            boolean isSuccess = true;

                            StringBuffer changedURL = new StringBuffer();
                            StringBuffer changedFileName = new StringBuffer();
                            for (int i = 0; i < imageList.size(); i++) {
                                String fileUrl = imageList.get(i);
                                // A failed image only clears isSuccess; the loop continues so the
                                // other images are still cached.
                                if (!saveBitmapFromUrl(fileUrl)) {
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download FAIL.");
                                    isSuccess = false;
                                } else {
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download SUCCESS.");
                                }
                                String[] array = fileUrl.split("/");
                                parsedImgFileData[i] = array[array.length - 1];
                            }
                            for (int i = 0; i < parsedHtmlData.length; i++) {
                                changedURL.append(parsedHtmlData[i]);
                                // Only the first N pieces get a path appended for N images, so the
                                // trailing text piece is copied unchanged.
                                if (i + 1 <= parsedImgFileData.length) {
                                    changedURL.append("file://" + context.getFilesDir() + "/");
                                    changedURL.append(parsedImgFileData[i]);
                                    changedFileName.append(parsedImgFileData[i] + "/");
                                }
                            }
                            // The HTML is stored only when every image downloaded. Otherwise
                            // getFileData stays empty and the next preload tries the whole file
                            // again.
                            if (isSuccess) {
                                Log.v(TAG, "WebViewFileName : " + webViewFileName + " / Image Download COMPLETE.");
                                PromotionDataManager.insertHtmlToDB(context, webViewFileName, changedURL.toString());
                            }
                        }
                    }
                };
                ThreadPoolExecutor pool = ThreadPoolManager.getInstance().getThreadPool();
                if (pool == null) {
                    new Thread(runnable).start();
                } else {
                    pool.execute(runnable);
                }
            }
        });
    }

    /**
     * Fetches the promotion list to start preloading and to move popupStatus from 0 to 1 and then
     * to 2 or back to 0.
     */
    private void requestPromotionViewInfoForLoadImage() {
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonMessage) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonMessage);
                        JSONObject webViewObject = jsonObject.getJSONObject("webView");
                        JSONArray webViewsArray = webViewObject.getJSONArray("webViews");
                        preLoading(webViewsArray);
                        popupStatus = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupStatus = 0;
                    }
                } else {
                    popupStatus = 0;
                }

                // Runs queued showWebView retries on the listener's thread. Each retry has
                // checkRetry true, so it fails at once if popupStatus did not reach 2.
                while (queue.peek() != null) {
                    Log.d(TAG, "queue poll...");
                    queue.poll().run();
                }
            }
        };
        // A request already in flight is not duplicated; callers that queued a retry are served
        // when it completes.
        if (1 == popupStatus) {
            Log.v(TAG, "popupStatus : " + popupStatus);
            return;
        }
        SessionImpl session = SessionImpl.getInstance();
        PromotionNetwork.requestPromotionViewInfo(ActivityManager.getInstance().getApplicationContext(), session.getUrl("marblePopUrl"), session.getPlayerID(), listener);
        // Status becomes 1 after the request is issued, which is what makes a concurrent call
        // return early above.
        popupStatus = 1;
    }

    /**
     * Downloads one image into the files directory under its last URL segment, or returns true at
     * once if that file already exists. The download goes to a "temp" file first, so a partial
     * download never sits under the cache name.
     */
    private boolean saveBitmapFromUrl(String urlString) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        StringBuffer msg = new StringBuffer("preLoading UiView imageUrl\n");
        msg.append(urlString);
        msg.append("\n");

        String[] array = urlString.split("/");
        String cacheFileName = array[array.length - 1];
        String tempFileName = cacheFileName + "temp";

        File cacheFile = new File(context.getFilesDir(), cacheFileName);
        File tempFile = new File(context.getFilesDir(), tempFileName);
        if (cacheFile.exists()) {
            msg.append("preLoading UiView image is already cached\npreLoading UiView End");
        } else {
            if (!saveBitmapToFile(urlString, cacheFile, tempFile)) {
                // After a failed save, any file already under the cache name is deleted, so
                // checkImageViewData sees the image as missing.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                Log.v(TAG, msg.toString());
                return false;
            } else {
                msg.append("preLoading webViewPopUp image cache completed\n");
            }
        }
        Log.v(TAG, msg.toString());
        return true;
    }

    /**
     * Copies the URL stream into tempFile in 2048-byte chunks, closing both streams in finally
     * blocks, then renames tempFile to cacheFile. Any IOException returns false.
     */
    private boolean saveBitmapToFile(String urlString, File cacheFile, File tempFile) {
        try {
            URL url = new URL(urlString);
            InputStream inputStream = url.openStream();
            try {
                OutputStream output = new FileOutputStream(tempFile);
                try {
                    byte[] data = new byte[2048];
                    int read;
                    while ((read = inputStream.read(data)) != -1) {
                        output.write(data, 0, read);
                    }
                } finally {
                    output.close();
                }
            } finally {
                inputStream.close();
            }
            if (tempFile != null && tempFile.canRead() && tempFile.renameTo(cacheFile)) {
                tempFile.delete();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**********************************************************************************************************
     ****************************************    UIView API Logic    ******************************************
     **********************************************************************************************************/

    public static void setViewConfiguration(PromotionViewConfiguration configuration) {
        String params = "Parameters\nconfiguration : " + configuration;
        Log.APICalled("void Promotion.setViewConfiguration()", params);
        Log.d(TAG, params);

        getInstance().configuration = configuration;
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        if (configuration == null) {
            PromotionViewConfiguration.Builder builder = new PromotionViewConfiguration.Builder();
            configuration = builder.build();
        }
        showWebView(location, configuration, listener, false);
    }

    /**
     * checkRetry is true only when re-entered from a queued runnable. In that case an
     * uninitialized session or unloaded popup info fails at once instead of queuing again. Every
     * failure calls onFailed when a listener exists, and all but a rejected repeat call clear
     * isCalledPromotion.
     */
    public void showWebView(final int webViewLocation, final PromotionViewConfiguration configuration, final UIView.UIViewListener listener, boolean checkRetry) {
        SessionImpl session = SessionImpl.getInstance();
        SessionStatus status = session.getStatus();

        // compare < 0 means the status is ordered before INITIALIZED, so a retry that ran while
        // initialization had not finished gives up.
        if (checkRetry && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            if (listener != null) {
                listener.onFailed();
            }
            isCalledPromotion = false;
            return;
        }
        if (checkRetry && 2 > popupStatus) {
            Log.e(TAG, "Fail to get popup Info");
            if (listener != null) {
                listener.onFailed();
            }
            isCalledPromotion = false;
            return;
        }

        // A repeat call fails without clearing the flag because the show already in progress still
        // owns it.
        if (!checkRetry && isCalledPromotion) {
            Log.e(TAG, "Already API called : showPromotionView");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        // A missing game token fails both fresh calls and retries.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            Log.w(TAG, "not authenticated.");
            if (listener != null) {
                listener.onFailed();
            }
            isCalledPromotion = false;
            return;
        }

        // Only MAIN shows are gated. The limit comes from the "skipCount" session URL, defaulting
        // to 3 when it is empty, unparsable or negative. With limit 3, a stored count of 2 skips
        // the show and 4 lets it through; nothing here increments the count.
        if (webViewLocation == Promotion.MAIN) {
            String skipCount = SessionImpl.getInstance().getUrl("skipCount");
            int limit = 3;
            if (!TextUtils.isEmpty(skipCount)) {
                try {
                    limit = Integer.parseInt(skipCount);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            if (limit < 0) {
                limit = 3;
            }
            Context context = ActivityManager.getInstance().getApplicationContext();
            long promotionIncreaseCount = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
            if (promotionIncreaseCount <= limit) {
                Log.i(TAG, "skipped Promotion. (" + promotionIncreaseCount + ")");
                if (listener != null) {
                    listener.onFailed();
                }
                isCalledPromotion = false;
                return;
            }
        }

        // The flag is set before any waiting, so a second call made while this one sits in a queue
        // is rejected as a repeat.
        isCalledPromotion = true;

        if (SessionStatus.NONE == status) {
            Log.d(TAG, "session not initialized. waiting...");
            // The retry goes on the session's own queue and initialization is started; the retry
            // runs with checkRetry true.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, configuration, listener, true);
                }
            };
            SessionImpl.getInstance().getQueue().add(runnable);
            SessionImpl.getInstance().initialize();
            return;
        } else if (SessionStatus.INITIALIZING == status) {
            // Session initialization is already running, so the retry is only queued, not started
            // again.
            Log.d(TAG, "session initialing.. waiting...");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, configuration, listener, true);
                }
            };
            SessionImpl.getInstance().getQueue().add(runnable);
            return;
        }

        // No preload has succeeded yet, so the retry joins the local queue and a preload is
        // started; its listener drains the queue.
        if (popupStatus == 0) {
            Log.d(TAG, "popup not initialized. waiting...");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, configuration, listener, true);
                }
            };
            queue.add(runnable);
            requestPromotionViewInfoForLoadImage();
            return;
        } else if (1 == popupStatus) {
            Log.d(TAG, "popup initialing.. waiting...");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, configuration, listener, true);
                }
            };

            queue.add(runnable);

            return;
        }
        // With popupStatus 2 the list is fetched again for every show rather than reused from the
        // preload.
        requestPromotionViewInfo(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonMessage) {
                if (result.isSuccess()) {
                    // parseResponse already drops entries marked today; getAvailablePromotionList
                    // repeats that check and adds the location and image filters.
                    ArrayList<JSONObject> parsedPromotionList = parseResponse(jsonMessage);

                    final List<JSONObject> promotionList = getAvailablePromotionList(webViewLocation, parsedPromotionList, false);

                    if (!open(promotionList)) {
                        Log.d(TAG, "WebViewPopup failed");
                        if (listener != null) {
                            listener.onFailed();
                        }
                        isCalledPromotion = false;
                    } else {

                        // onClosed clears savedListener, callbackKit and the guard before
                        // notifying the caller, so the caller can start another show from inside
                        // onClosed.
                        final UIView.UIViewListener innerListener = new UIView.UIViewListener() {
                            @Override
                            public void onFailed() {
                                if (listener != null) {
                                    listener.onFailed();
                                }
                            }

                            @Override
                            public void onOpened() {
                                if (listener != null) {
                                    listener.onOpened();
                                }
                            }

                            @Override
                            public void onClosed() {
                                savedListener = null;
                                callbackKit = null;
                                isCalledPromotion = false;
                                if (listener != null) {
                                    listener.onClosed();
                                }
                            }

                            @Override
                            public void onRewarded() {
                                if (listener != null) {
                                    listener.onRewarded();
                                }
                            }
                        };
                        // Saved so a /callback deep link can run this listener's onClosed and
                        // finish the show.
                        savedListener = innerListener;
                        final Activity activity = ActivityManager.getInstance().getActivity();
                        showPromotionDialog(activity, promotionList, webViewLocation, configuration, innerListener);
                    }
                } else {
                    Log.e(TAG, "Fail to get promotion data");
                    if (listener != null) {
                        listener.onFailed();
                    }
                    isCalledPromotion = false;
                }
            }
        });
    }

    /**
     * Returns the entries not marked with today's date; on a JSON error it returns what was added
     * before the error.
     */
    private ArrayList<JSONObject> parseResponse(String jsonMessage) {
        ArrayList<JSONObject> parsedPromotionList = new ArrayList<JSONObject>();
        Context context = ActivityManager.getInstance().getApplicationContext();
        try {
            JSONObject jsonObject = new JSONObject(jsonMessage);
            JSONObject webViewObject = jsonObject.getJSONObject("webView");
            JSONArray webViewsArray = webViewObject.getJSONArray("webViews");
            for (int i = 0; i < webViewsArray.length(); i++) {
                JSONObject object = webViewsArray.getJSONObject(i);
                String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                String lastDateFromDb = PromotionDataManager.loadTransactions(context, object.optString("fileUrl"));
                if (!lastDateFromDb.equals(todayDate)) {
                    parsedPromotionList.add(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parsedPromotionList;
    }

    /**
     * A null or empty list returns false; otherwise the decision is left to checkPromotionList.
     */
    private boolean open(List<JSONObject> promotionList) {
        if (promotionList == null) {
            Log.w(TAG, "promotionList is null");
            return false;
        }
        Log.v(TAG, "open. promotionList size : " + promotionList.size());
        Log.d(TAG, "promotionList: " + promotionList);
        if (promotionList.size() > 0) {
            return checkPromotionList(promotionList);
        }
        Log.v(TAG, "open. showUrls size is 0");
        return false;
    }

    /**
     * A single type "0" entry must have cached HTML, all its image files on disk, and room in the
     * heap for the images; other types always pass. With several entries, one passing the HTML and
     * image-file checks is enough, and no heap check is made.
     */
    private boolean checkPromotionList(List<JSONObject> promotionList) {
        boolean checkPromotionList = false;
        Activity activity = ActivityManager.getInstance().getActivity();
        if(1 == promotionList.size()) {
            String webViewType = promotionList.get(0).optString("webViewTypeCd", "");
            if(webViewType.equals("0")) {
                String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotionList.get(0)));
                if(TextUtils.isEmpty(fileData)) {
                    checkPromotionList = false;
                    Log.v(TAG, "fileData is null");
                } else {
                    if(checkImageViewData(fileData)) {
                        if(checkImageHeapData(fileData)) {
                            checkPromotionList = true;
                        } else {
                            checkPromotionList = false;
                            Log.v(TAG, "heapSize is overflow");
                        }
                    } else {
                        checkPromotionList = false;
                        Log.v(TAG, "imageViewData is null");
                    }
                }
            } else {
                checkPromotionList = true;
            }
        } else {
            for(JSONObject promotion : promotionList) {
                boolean possibleTry = true;
                String webViewType = promotion.optString("webViewTypeCd", "");
                if(webViewType.equals("0")) {
                    String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotion));
                    if(TextUtils.isEmpty(fileData)) {
                        possibleTry = false;
                    } else {
                        if(!checkImageViewData(fileData)) {
                            possibleTry = false;
                        }
                    }
                }

                if(possibleTry) {
                    checkPromotionList = true;
                    break;
                }
            }
            if(!checkPromotionList) {
                Log.v(TAG, "fileData is null or imageViewData is null");
            }
        }
        return checkPromotionList;
    }

    /**
     * Works in whole megabytes, so integer division counts images under 1 MB as 0. A 1080x1920
     * image at sample 1 is 8,294,400 bytes, or 7 MB; with 50 MB used and a 256 MB max, the ceiling
     * is 230 and 57 fits.
     */
    private boolean checkHeapSize(int sourceWidth, int sourceHeight, int inSampleSize) {
        // A scale of 0, from an image smaller than the display, is treated as 1.
        if (inSampleSize == 0) {
            inSampleSize = 1;
        }
        long currentHeapSize = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
        long maxHeapSize = (long) ((Runtime.getRuntime().maxMemory() / (1024L * 1024L)) * 0.90f);
        long imageSize = ((sourceWidth / inSampleSize) * (sourceHeight / inSampleSize) * 4) / (1024L * 1024L);

        Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + imageSize + " / Current Heap Size : " + currentHeapSize + " / Max Heap Size : " + maxHeapSize);

        boolean isAvailable = false;
        if (currentHeapSize + imageSize < maxHeapSize) {
            isAvailable = true;
        } else if (1 == inSampleSize) { //second try
            long scaledImageSize = (((sourceWidth / 2) * (sourceHeight / 2) * 4) / (1024L * 1024L));
            if (currentHeapSize + scaledImageSize < maxHeapSize) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * Returns true when the HTML has no img tags; otherwise every referenced file name, taken from
     * the last segment, must exist.
     */
    private boolean checkImageViewData(String htmlData) {
        List<String> imgURLList = new ArrayList<String>();
        List<String> URLList = new ArrayList<String>();

        Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher matcher = pattern.matcher(htmlData);
        while (matcher.find()) {
            imgURLList.add(matcher.group());
        }
        pattern = Pattern.compile("(?<=<a href=\")[^\"]*");
        matcher = pattern.matcher(htmlData);
        while (matcher.find()) {
            URLList.add(matcher.group());
        }

        if (imgURLList.size() == 0) {
            return true;
        }
        for (int i = 0; i < imgURLList.size(); i++) {
            String imgURL = imgURLList.get(i);
            String[] array = imgURL.split("/");
            String imgFileName = array[array.length - 1];

            if(Utils.isExistFile(ActivityManager.getInstance().getActivity(), imgFileName)==false) {
                return false;
            }
        }
        return true;
    }

    private boolean checkImageHeapData(String htmlData) {
        List<String> imgURLList = new ArrayList<String>();
        List<String> URLList = new ArrayList<String>();

        Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher matcher = pattern.matcher(htmlData);
        while (matcher.find()) {
            imgURLList.add(matcher.group());
        }
        pattern = Pattern.compile("(?<=<a href=\")[^\"]*");
        matcher = pattern.matcher(htmlData);
        while (matcher.find()) {
            URLList.add(matcher.group());
        }

        if (imgURLList.size() == 0) {
            return true;
        }

        long imageHeapSizes = 0;
        boolean isException = false;

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled; no bitmap memory is
        // allocated.
        opt.inJustDecodeBounds = true;

        for (int i = 0; i < imgURLList.size(); i++) {
            try {
                URL url = new URL(imgURLList.get(i));
                URLConnection urlConn = url.openConnection();

                InputStream imageStream = urlConn.getInputStream();
                try {
                    BitmapFactory.decodeStream(imageStream, null, opt);
                } finally {
                    imageStream.close();
                }

                // Integer megabytes per image, so several images under 1 MB each add nothing to
                // the sum.
                imageHeapSizes += ((opt.outWidth * opt.outHeight * 4) / (1024L * 1024L));
            } catch (IOException e) {
                isException = true;
            }
        }
        long currentHeapSize = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
        long maxHeapSize = (long) ((Runtime.getRuntime().maxMemory() / (1024L * 1024L)) * 0.90f);

        Log.v(TAG, "currentHeapSize : " + currentHeapSize);
        Log.v(TAG, "maxHeapSize : " + maxHeapSize);
        Log.v(TAG, "imageHeapSizeSum : " + imageHeapSizes);
        Log.v(TAG, "exceptionFlag : " + isException);

        if (currentHeapSize + imageHeapSizes >= maxHeapSize) {
            return false;
        }
        if (isException) {
            return false;
        }
        return true;
    }

    /**
     * The last path segment of fileUrl, which is the key used by preLoading and getHTMLData to
     * store the rewritten HTML.
     */
    private String getFileNameFromUrl(JSONObject promotion) {
        String urlString = promotion.optString("fileUrl", "");
        String[] array = urlString.split("/");
        return array[array.length - 1]; //get file name (ex.html)
    }

    /**
     * Same segment with "temp" appended, matching the temp-name scheme used for downloads.
     */
    private String getTempFileNameFromUrl(JSONObject promotion) {
        String urlString = promotion.optString("fileUrl", "");
        String[] array = urlString.split("/");
        return array[array.length - 1] + "temp";
    }

    /**
     * For each image in the cached HTML, reads its size from the files directory and computes a
     * scale as the smaller integer ratio to the display. A 2160x3840 image on a 1080x1920 display
     * gives scale 2. The first image that fails checkHeapSize ends the loop.
     */
    private boolean isAvailableHeapSize(JSONObject promotion) {
        Activity act = ActivityManager.getInstance().getActivity();
        String imageViewData = PromotionDataManager.getFileData(act.getApplicationContext(), getFileNameFromUrl(promotion));
        if(TextUtils.isEmpty(imageViewData)) {
            return false;
        } else {
            List<String> imgURLList = new ArrayList<String>();

            Pattern pattern = Pattern.compile("(?<=<img src=\")[^\"]*");
            Matcher matcher = pattern.matcher(imageViewData);
            while (matcher.find()) {
                imgURLList.add(matcher.group());
            }
            WindowManager wm = (WindowManager)act.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();
            boolean isAvailable = false;
            for(int i=0; i<imgURLList.size(); i++) {
                String imgUrl = imgURLList.get(i);
                String[] array = imgUrl.split("/");
                String imgFileName = array[array.length - 1];

                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(act.getFilesDir() + "/" + imgFileName, options1);
                int imgWidth = options1.outWidth;
                int imgHeight = options1.outHeight;

                int widthRatio = imgWidth / displayWidth;
                int heightRatio = imgHeight / displayHeight;
                int scale = Math.min(widthRatio, heightRatio);

                isAvailable = checkHeapSize(imgWidth, imgHeight, scale);
                if(!isAvailable) {
                    return isAvailable;
                }
            }
            return isAvailable;
        }
    }

    private boolean isImageViewType(JSONObject promotion) {
        // Type "0" marks the entries whose HTML and images are cached locally and checked before
        // display.
        return promotion.optString("webViewTypeCd").equals("0");
    }

    /**
     * Cached HTML whose images are missing counts as not cached, and files in the files directory
     * named after the HTML and its temp name are deleted.
     */
    private boolean isCached(JSONObject promotion) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String imageViewData = PromotionDataManager.getFileData(context, getFileNameFromUrl(promotion));
        if(TextUtils.isEmpty(imageViewData)) {
            return false;
        } else {
            boolean check = checkImageViewData(imageViewData);
            if(check) {
                return true;
            } else {
                File file = new File(context.getFilesDir(), getFileNameFromUrl(promotion));
                file.delete();
                file = new File(context.getFilesDir(), getTempFileNameFromUrl(promotion));
                file.delete();
                return false;
            }
        }
    }

    private boolean isSameLocation(int locationInteger, JSONObject promotion) {
        // An entry without webViewLoc is treated as location 0.
        int webViewLoc = promotion.optInt("webViewLoc", 0);
        return locationInteger == webViewLoc;
    }

    /**
     * False when the date stored for this fileUrl equals today's date string, so the entry shows
     * at most until it is marked for the day.
     */
    private boolean isAvailableToday(JSONObject promotion) {
        Boolean goodForDate = true;

        Activity act = ActivityManager.getInstance().getActivity();

        String urlString = promotion.optString("fileUrl");

        String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        String lastDateFromDb = PromotionDataManager.loadTransactions(act.getApplicationContext(), urlString);

        if (lastDateFromDb.equals(todayDate)) {
            goodForDate = false;
        }
        return goodForDate;
    }

    /**
     * Keeps input order and drops an entry for a different location, for being marked today unless
     * ignoreDate is set, or for being type "0" without complete cache or heap room. The cheaper
     * checks run first, so the heap check runs only for cached image entries.
     */
    private List<JSONObject> getAvailablePromotionList(int locationInteger, List<JSONObject> parsedPromotionList, boolean ignoreDate) {
        List<JSONObject> promotionList = new ArrayList<JSONObject>();
        for (final JSONObject promotion : parsedPromotionList) {
            if (!isSameLocation(locationInteger, promotion)) {
                continue;
            }
            if (!ignoreDate && !isAvailableToday(promotion)) {
                continue;
            }
            //check imageview
            if (isImageViewType(promotion) && (!isCached(promotion) || !isAvailableHeapSize(promotion))) {
                continue;
            }
            promotionList.add(promotion);
        }
        return promotionList;
    }

    /**
     * Same request as the preload but leaves popupStatus and the retry queue untouched.
     */
    private void requestPromotionViewInfo(com.zalvovan.network.HttpAsyncTask.HttpAsyncTaskListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        PromotionNetwork.requestPromotionViewInfo(ActivityManager.getInstance().getApplicationContext(), session.getUrl("marblePopUrl"), session.getPlayerID(), listener);
    }

    public void showPromotionDialog(
            final Activity activity,
            final List<JSONObject> promotionList,
            final int webViewLocation,
            final PromotionViewConfiguration configuration,
            final UIView.UIViewListener showViewListener) {

        // Posted to the main looper because the dialog is built from network callbacks and must be
        // created on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SessionImpl session = SessionImpl.getInstance();
                String playerId = session.getPlayerID();
                String gameInfoUrl = session.getUrl("gameInfoUrl");
                // Promotion-view cookies are set first and the common cookies second, so a common
                // cookie with the same name is the one left in place.
                Map<String, String> cookies = session.getCookieForPromotionView();
                CookieHelper.setZalvovanCookies(activity, cookies);
                cookies = session.getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookies);
                int theme = com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;
                // The list and location are recorded before the dialog exists, so close logging
                // can look up the shown entries.
                showUrlMap.put(webViewLocation, promotionList);
                currentLocation = webViewLocation;
                promotionDialog = new PromotionDialog(activity, webViewLocation, theme, promotionList, gameInfoUrl, playerId, configuration, showViewListener);
                promotionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only the dialog still held here is cleared, so an older dialog dismissed
                        // late does not null a newer one.
                        if (promotionDialog == dialog) {
                            promotionDialog = null;
                        }
                    }
                });
                promotionDialog.show();
                Log.d(TAG, "WebViewPopup opened");
                // onOpened fires right after show() is called on the main thread.
                if (showViewListener != null) {
                    showViewListener.onOpened();
                }
            }
        });
    }

    public String getCallback() {
        return callbackKit;
    }

    /**
     * Closes only a dialog that is showing; a hidden dialog reference is left as it is.
     */
    @Override
    public void close() {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.closeAll();
        }
    }

    /**
     * @deprecated This is deprecated.
     */
    public void setUseOrientation(boolean useOrientation) {
        Log.d(TAG, "setUseOrientation " + useOrientation);
        Log.w(TAG, "setUseOrientation deprecated.");
    }

    @Override
    public void setLocation(int defaultIndex, int maximumIndex) {
        MAIN = defaultIndex;
        EVENT = defaultIndex + 1;
        ETC = defaultIndex + 2;
        PROMOTION_BASE = defaultIndex;
        PROMOTION_UPPER = maximumIndex;
    }

    // reload url if has action=
    public String getActionScript(String reloadUrl) {
        // Only two casings of the prefix match. The result is everything after the first
        // "action=", so a matching prefix followed by "?action=xyz" returns "xyz"; otherwise null.
        if (reloadUrl.startsWith("http://receiveRewardOk") ||
                reloadUrl.startsWith("http://receiverewardok")) {

            String startString = "action=";
            int i = reloadUrl.indexOf(startString);

            if(i > -1) {
                String action = reloadUrl.substring(i + startString.length());
                Log.v(TAG, "reload url : " + action);
                return action;
            }
        }
        return null;
    }

    /**
     * exit is matched against entry seq values. The log uses seq 0 when the entry lacks one and -1
     * for each segment id when segmentInfo is missing; no match sends nothing.
     */
    public void sendClosePromotionViewLog(int exit) {
        JSONObject object = getWebViewData(exit);
        if (object == null) {
            return;
        }
        int id = object.optInt("seq", 0);
        JSONObject segmentInfo = object.optJSONObject("segmentInfo");
        int csId = -1;
        long hId = -1;
        long sId = -1;
        if(segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1);
            sId = segmentInfo.optLong("sId", -1);
        }
        ZalvovanLog.closePopupView(currentLocation, id, csId, hId, sId);
    }

    /**
     * Returns the first entry at currentLocation whose seq equals exit. An entry without seq
     * throws, which stops the search, and the result is null unless a match came earlier.
     */
    private JSONObject getWebViewData(int exit) {
        if (!showUrlMap.containsKey(currentLocation)) {
            return null;
        }
        JSONObject data = null;
        try {
            List<JSONObject> urlList = showUrlMap.get(currentLocation);
            for (JSONObject object : urlList) {
                int seq = object.getInt("seq");
                if (exit == seq) {
                    data = object;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
