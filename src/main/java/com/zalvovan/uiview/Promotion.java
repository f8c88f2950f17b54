/*
 * Shows a promotional web-view popup and keeps the data it needs ready in advance. Once the
 * session is signed or updated, it fetches the list of popup entries, caches each HTML page and
 * its images under app storage, and opens them in a full-screen PromotionDialog. A showWebView
 * call that arrives before the session or popup data is ready is wrapped in a Runnable. That
 * Runnable is parked in either the session's queue or this class's own queue, and later re-enters
 * showWebView with isQueue true. popupStatus guards the fetch, isCalledPromotion stops a second
 * display while one is pending or open, and the lifecycle callbacks act on the dialog only when
 * one exists.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.promotion.PromotionDataManager;
import com.zalvovan.uiview.promotion.PromotionDialog;
import com.zalvovan.uiview.promotion.PromotionNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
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

public class Promotion implements IUIView {

    private static final String TAG = Promotion.class.getName();

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this class,
     * and class initialization makes that creation thread-safe without locking.
     */
    private static class PromotionHolder {
        static final Promotion instance = new Promotion();
    }

    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }

    /**
     * Static and overwritten by each setLocation call; only the base is stored, and the offset
     * argument is not kept anywhere.
     */
    public static int PROMOTION_BASE = 0;

    private PromotionDialog promotionDialog;

    /**
     * Set to 1 right after the fetch request is dispatched, then to 2 or back to 0 in the fetch
     * listener, depending on success.
     */
    private volatile int popupStatus = 0; // 0 : non initialized, 1 : initialing, 2 : initialized.
    /**
     * Set true at the start of a display attempt. Cleared when the dialog is dismissed, when a
     * queued replay fails, or when the dialog reports it has nothing to show.
     */
    private volatile boolean isCalledPromotion = false;
    /**
     * Holds display attempts made while popup data was missing or loading; the fetch listener
     * drains it after popupStatus is settled.
     */
    private volatile Queue<Runnable> queue = new LinkedList<>();

    /**
     * Raw "webViews" array from the last successful fetch; preLoading filters it into showUrls.
     */
    private JSONArray webViews = new JSONArray();
    private ArrayList<JSONObject> showUrls = new ArrayList<>();

    /**
     * Maps each location that has been shown to the showUrls list in use at that time.
     * currentLocation is the last location shown and is the only key getWebViewData reads.
     */
    private Map<Integer, List<JSONObject>> showUrlMap = new HashMap<>();
    private int currentLocation = 0;

    private Promotion() {
        // empty
    }

    @Override
    public void setLocation(int base, int offset) {
        PROMOTION_BASE = base;
    }

    /**
     * Promotion 화면을 노출한다.
     *
     * @param location         조회할 Promotion WebView의 위치 정보
     * @param showViewListener {@link UIView.UIViewListener} 인스턴스
     */
    @Override
    public void show(final int location, final UIView.UIViewListener showViewListener) {
        showWebView(location, showViewListener, false);
    }

    public void setIsCalledPromotion(boolean isCalledPromotion) {
        this.isCalledPromotion = isCalledPromotion;
    }

    @Override
    public void onInitializedSession() {
        // Resets all popup state for a new session; replacing the queue drops any display attempts
        // still waiting on the old fetch.
        popupStatus = 0;
        isCalledPromotion = false;
        queue = new LinkedList<>();
        webViews = new JSONArray();
        showUrls = new ArrayList<>();
        showUrlMap = new HashMap<>();
        currentLocation = 0;
    }

    @Override
    public void onCreatedSession() {
        // empty
    }

    @Override
    public void onSignedSession() {
        requestPromotionViewInfo();
    }

    @Override
    public void onUpdatedSession(int memberTypeCd) {
        // A member type code of 2 does not trigger a refetch; every other code re-requests the
        // popup list.
        if (memberTypeCd != 2) {
            requestPromotionViewInfo();
        }
    }

    @Override
    public void onResume() {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        // empty
    }

    @Override
    public void onStop() {
        // empty
    }

    @Override
    public void onDestroy() {
        if (promotionDialog != null) {
            promotionDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // empty
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // empty
    }

    @Override
    public void close() {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.dismiss();
        }
    }

    /**
     * Searches only the list stored for currentLocation and returns the first entry whose "seq"
     * equals the argument. Returns null if that location was never shown or nothing matches. An
     * entry without an integer "seq" throws JSONException, which ends the scan and also yields
     * null.
     */
    private JSONObject getWebViewData(int seq) {
        if (!showUrlMap.containsKey(currentLocation)) {
            return null;
        }
        try {
            List<JSONObject> arrayList = showUrlMap.get(currentLocation);
            for (JSONObject jsonObject : arrayList) {
                if (seq == jsonObject.getInt("seq")) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void sendClosePromotionViewLog(int seq) {
        JSONObject jsonObject = getWebViewData(seq);
        if (jsonObject == null) {
            return;
        }

        // The segment ids below default to -1 when "segmentInfo" or one of its fields is missing,
        // so the close log is still sent with placeholders.
        int webViewSeq = jsonObject.optInt("seq", 0);

        JSONObject segmentInfoObject = jsonObject.optJSONObject("segmentInfo");

        int csId = -1;
        long hId = -1;
        long sId = -1;

        if (segmentInfoObject != null) {
            csId = segmentInfoObject.optInt("csId", -1);
            hId = segmentInfoObject.optLong("hId", -1);
            sId = segmentInfoObject.optLong("sId", -1);
        }

        ZalvovanLog.closePopupView(currentLocation, webViewSeq, csId, hId, sId);
    }

    public String getActionScript(final String linkUrl) {
        String url = null;

        if (linkUrl.startsWith("http://receiveRewardOk") || linkUrl.startsWith("http://receiverewardok")) {
            int start = linkUrl.indexOf("action=");
            if (start > -1) {
                url = linkUrl.substring(start + "action=".length());
                Log.v(TAG, "reload url : " + url);
            }
        }
        return url;
    }

    public String getCurrentWindowUrl(final String linkUrl)
    {
        String url = null;
        if(linkUrl.contains("http://[selfLink]")) {
            url = linkUrl.substring("http://[selfLink]".length());
        }
        return url;
    }

    public String getUserIDUrl(final String linkUrl)
    {
        Log.i(TAG, "USERID WINDOW");
        String url = null;
        if(linkUrl.contains("http://[userIdLink]")) {
            SessionImpl sessionImpl = SessionImpl.getInstance();

            String playerID = sessionImpl.getPlayerID();

            url = linkUrl.substring("http://[userIdLink]".length());

            if (url.contains("?")) {
                url = url + "&userId=" + playerID;
            } else {
                url = url + "?userId=" + playerID;
            }
        }
        return url;
    }

    /**
     * popup 정보를 요청한다.
     */
    private void requestPromotionViewInfo() {
        // Runs when the request completes. On success it replaces webViews, rebuilds showUrls
        // through preLoading, and only then marks the data as loaded. A failed result or any parse
        // error sets the status back to 0, so the next attempt fetches again.
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    try {
                        JSONObject clientPopInfo = new JSONObject(resultData);
                        clientPopInfo = clientPopInfo.getJSONObject("webView");
                        webViews = clientPopInfo.getJSONArray("webViews");

                        showUrls = new ArrayList<>();
                        preLoading();
                        popupStatus = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupStatus = 0;
                    }
                } else {
                    popupStatus = 0;
                }

                // Queued tasks run in FIFO order, synchronously, on the thread that delivers this
                // callback. Each one calls showWebView with isQueue true, which fails it unless
                // popupStatus is now 2.
                while (queue.peek() != null) {
                    Log.d(TAG, "queue poll...");
                    Runnable task = queue.poll();
                    task.run();
                }
            }
        };

        // Prevents a second request while one is in flight; callers that need the data have
        // already parked themselves in queue.
        if (1 == popupStatus) { // case : initialing
            Log.v(TAG, "popupStatus : " + popupStatus);
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        PromotionNetwork.requestPromotionViewInfo(
                ActivityManager.getInstance().getApplicationContext(),
                sessionImpl.getUrl("marblePopUrl"),
                sessionImpl.getPlayerID(),
                listener
        );
        // Set after dispatch because the request completes asynchronously and the listener
        // overwrites this value later.
        popupStatus = 1; // 1 is initialing.
    }

    /**
     * Fills showUrls from webViews and starts background HTML caching for each entry that needs
     * it.
     */
    private void preLoading() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        ArrayList<JSONObject> tmpArrayList = new ArrayList<JSONObject>();
        // A malformed element stops the copy at that point; only the elements copied before it are
        // processed below.
        try {
            for (int i = 0; i < webViews.length(); i++) {
                tmpArrayList.add(webViews.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < tmpArrayList.size(); i++) {
            String url = tmpArrayList.get(i).optString("fileUrl");
            String transactions = PromotionDataManager.loadTransactions(context, url);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // An entry whose stored transaction value equals today's date in yyyyMMdd form is
            // skipped entirely. It is then left out of showUrls and so is not handed to the dialog
            // today.
            if (transactions.equals(df.format(new Date()))) {
                continue;
            }

            JSONObject jsonObject = tmpArrayList.get(i);
            String webViewTypeCd = jsonObject.optString("webViewTypeCd");

            StringBuffer buffer = new StringBuffer();
            buffer.append("preLoading UiView fileUrl\n");
            buffer.append(url);
            buffer.append("\n");
            // Only type "0" entries have their HTML cached. The cache key is the last path segment
            // of fileUrl, and a download starts only when nothing is stored under that key yet.
            if (true == webViewTypeCd.equals("0")) {

                String[] urlSplit = url.split("/");
                String webViewFileName = urlSplit[urlSplit.length - 1];

                String fileData = PromotionDataManager.getFileData(context, webViewFileName);
                if (fileData == null) {
                    Log.v(TAG, buffer.toString());
                    getHTMLData(url);
                } else {
                    buffer.append("preLoading UiView fileUrl is already cached");
                    Log.v(TAG, buffer.toString());
                }
            }

            // Every entry not skipped by the date check is added, whatever its type or cache
            // state; caching continues in the background.
            showUrls.add(jsonObject);
        }
    }

    /**
     * Downloads the page asynchronously, localises its images, and stores the rewritten HTML under
     * the URL's last path segment. The result is stored only when every image is saved.
     */
    private void getHTMLData(final String url) {
        if (true == TextUtils.isEmpty(url)) {
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();

        String[] urlSplit = url.split("/");
        final String webViewFileName = urlSplit[urlSplit.length - 1];

        new HttpAsyncTask(url, "GET").execute(new HashMap<String, String>(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, final String response) {
                // The image downloads block, so this work is moved off the callback onto the
                // shared thread pool, or onto a new thread when no pool is available.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (true == result.isSuccess()) {

                            ArrayList<String> imageArray = new ArrayList<>();

                            // The lookbehind matches just the src value of each `<img src="...">`,
                            // so the list holds image URLs in document order.
                            Pattern pt = Pattern.compile("(?<=<img src=\")[^\"]*");
                            Matcher m = pt.matcher(response);
                            while (m.find()) {
                                imageArray.add(m.group());
                            }
                            int len = imageArray.size();

                            String[] fileSplit = new String[len];
                            // Splitting on the same pattern removes those src values and leaves
                            // the surrounding text pieces. For example, HTML with two images
                            // yields three pieces.
                            String[] split = response.split("(?<=<img src=\")[^\"]*");

                            StringBuffer sb = new StringBuffer();
                            StringBuffer imgSb = new StringBuffer();

                            boolean success = true;
                            for (int i = 0; i < imageArray.size(); i++) {
                                String imageUrl = imageArray.get(i);

                                // A failed download does not stop the loop. Later images are still
                                // tried and each local file name is still recorded, but the flag
                                // prevents the HTML from being stored.
                                boolean isSaved = saveBitmapFromUrl(imageUrl);
                                if (!isSaved) {
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download FAIL.");
                                    success = false;
                                } else {
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i + 1) + "'s Image Download SUCCESS.");
                                }

                                String[] urlSplit = imageUrl.split("/");
                                fileSplit[i] = urlSplit[urlSplit.length - 1];
                            }

                            // Rebuilds the page as piece 0, then local path 0, then piece 1, then
                            // local path 1, then piece 2 for two images. A local path follows
                            // piece i only while i is below the image count.
                            for (int i = 0; i < split.length; i++) {
                                sb.append(split[i]);

                                if (i + 1 <= len) {
                                    sb.append("file://" + context.getFilesDir() + "/");
                                    sb.append(fileSplit[i]);

                                    imgSb.append(fileSplit[i] + "/");
                                }
                            }

                            if (true == success) {
                                Log.v(TAG, "WebViewFileName : " + webViewFileName + " / Image Download COMPLETE.");
                                PromotionDataManager.insertHtmlToDB(context, webViewFileName, sb.toString());
                            }
                        }
                    }
                };

                ThreadPoolExecutor threadPoolExecutor = ThreadPoolManager.getInstance().getThreadPool();
                if (threadPoolExecutor == null) {
                    Thread thread = new Thread(task);
                    thread.start();
                } else {
                    threadPoolExecutor.execute(task);
                }
            }
        });
    }

    /**
     * isQueue is false for direct calls and true when a parked task replays the call. Replays do
     * not wait a second time: a session still below INITIALIZED, or popup data not yet loaded,
     * fails them through onFailed and clears isCalledPromotion.
     */
    public void showWebView(final int webViewLocation, final UIView.UIViewListener showViewListener, boolean isQueue) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus sessionStatus = sessionImpl.getStatus();

        if (true == isQueue && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
            return;
        }

        if (isQueue && 2 > popupStatus) {
            Log.e(TAG, "Fail to get popup Info");
            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
            return;
        }

        // A direct call is rejected while an earlier attempt is pending or its dialog is open, and
        // the flag is left unchanged for that earlier attempt.
        if (false == isQueue && isCalledPromotion) {
            Log.e(TAG, "Already API called : showPromotionView");
            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            return;
        }

        isCalledPromotion = true;

        // With no session yet, the attempt is parked in the session's own queue and session
        // initialization is started. An attempt during INITIALIZING is parked without starting it
        // again.
        if (SessionStatus.NONE == sessionStatus) {
            Log.d(TAG, "session not initialized. waiting...");

            final Promotion promotion = Promotion.this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    promotion.showWebView(webViewLocation, showViewListener, true);
                }
            };
            sessionImpl.getQueue().add(task);
            sessionImpl.initialize();
        } else if (SessionStatus.INITIALIZING == sessionStatus) {
            Log.d(TAG, "session initialing.. waiting...");

            final Promotion promotion = Promotion.this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    promotion.showWebView(webViewLocation, showViewListener, true);
                }
            };
            sessionImpl.getQueue().add(task);
        } else if (0 == popupStatus) {
            Log.d(TAG, "popup not initialized. waiting...");

            final Promotion promotion = Promotion.this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    promotion.showWebView(webViewLocation, showViewListener, true);
                }
            };
            queue.add(task);

            requestPromotionViewInfo();
        }
        else if (1 == popupStatus) {
            Log.d(TAG, "popup initialing.. waiting...");

            final Promotion promotion = Promotion.this;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    promotion.showWebView(webViewLocation, showViewListener, true);
                }
            };
            queue.add(task);
        }
        else {
            // Both the session and the popup data are ready. The dialog is built on the UI thread
            // because it is a view operation and this method can run on a network or worker
            // thread.
            final Activity activity = ActivityManager.getInstance().getActivity();
            final String playerID = sessionImpl.getPlayerID();
            final String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentLocation = webViewLocation;
                    // Stores the same showUrls list object, not a copy, so getWebViewData later
                    // searches exactly the entries handed to this dialog.
                    showUrlMap.put(webViewLocation, showUrls);
                    promotionDialog = new PromotionDialog(activity, webViewLocation, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, showUrls, gameInfoUrl, playerID, showViewListener);
                    promotionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.v(TAG, "webViewDialog onDismiss");
                            // Dismissal is what allows the next direct showWebView call to
                            // proceed.
                            isCalledPromotion = false;
                        }
                    });

                    // Both cookie sets are applied before open so the dialog's pages can send
                    // them.
                    Map<String, String> cookieForPromotionView = sessionImpl.getCookieForPromotionView();
                    CookieHelper.setZalvovanCookies(activity, cookieForPromotionView);

                    Map<String, String> commonCookies = sessionImpl.getCommonCookies();
                    CookieHelper.setZalvovanCookies(activity, commonCookies);

                    String openStatus = promotionDialog.open();
                    // With nothing to show, no dismissal will clear the flag, so it is cleared
                    // here to avoid blocking later calls.
                    if (openStatus.equals("There is no data to show WebView")) {
                        isCalledPromotion = false;
                    }
                }
            });
        }
    }

    /**
     * Caches one image under its URL's last path segment in the app files directory. An existing
     * file counts as success without downloading. Otherwise the image is downloaded to a
     * "temp"-suffixed file, and the final file is deleted if the save fails.
     */
    private boolean saveBitmapFromUrl(String url) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        StringBuffer buffer = new StringBuffer();
        buffer.append("preLoading UiView imageUrl\n");
        buffer.append(url);
        buffer.append("\n");
        String[] split = url.split("/");
        final String fileName = split[split.length - 1];
        final String tmpFileName = fileName + "temp";

        File file = new File(context.getFilesDir(), fileName);
        File tmpFile = new File(context.getFilesDir(), tmpFileName);

        if (file.exists()) {
            buffer.append("preLoading UiView image is already cached");
            buffer.append("\n");
            buffer.append("preLoading UiView End");
            Log.v(TAG, buffer.toString());
            return true;
        } else {
            boolean saved = saveBitmapToFile(url, file, tmpFile);
            if (saved) {
                buffer.append("preLoading webViewPopUp image cache completed");
                buffer.append("\n");
                Log.v(TAG, buffer.toString());
                return true;
            } else {
                if (file.exists()) {
                    file.delete();
                }

                Log.v(TAG, buffer.toString());
            }
            return false;
        }
    }

    /**
     * Streams the URL in 2048-byte chunks into tmpFile. The nested finally blocks close the output
     * stream and then the input stream, even when a read or write throws.
     */
    private boolean saveBitmapToFile(String webViewFileUrl, File file, File tmpFile) {
        try {
            URL url = new URL(webViewFileUrl);
            InputStream inputStream = url.openStream();
            try {
                OutputStream outputStream = new FileOutputStream(tmpFile);
                try {
                    byte[] buffer = new byte[2048];
                    int length = 0;

                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }

            // The downloaded data reaches its final name only through the rename. The method
            // returns true whenever the copy finished without an IOException, and the rename's
            // result does not change that.
            if (tmpFile != null && tmpFile.canRead()) {
                boolean success = tmpFile.renameTo(file);
                if (true == success) {
                    tmpFile.delete();
                }
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
