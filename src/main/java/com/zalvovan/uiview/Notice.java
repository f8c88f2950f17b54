/*
 * Shows a notice web page in a NoticeDialog once the session is ready. For the intro location, the
 * notice is gated by a per-player skip count, a stored "not today" date and a server notice count.
 * showNotice(int, ...) validates the request and may queue itself on the session until
 * initialization finishes. requestLastSequence then asks the notification kit over Transfer for
 * service data keys, and its reply or a send failure reaches showNotice(config, listener), which
 * appends the keys to the URL and opens the dialog on the main thread. Dismissal reports the keys
 * as read, and deep links drive the same path.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.uiview.notice.NoticeDataManager;
import com.zalvovan.uiview.notice.NoticeDeepLinkManager;
import com.zalvovan.uiview.notice.NoticeDialog;
import com.zalvovan.uiview.notice.NoticeLog;
import com.zalvovan.uiview.notice.NoticeNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three plug-in roles: a UI view shown at a location, a Transfer endpoint receiving replies
 * from the notification kit, and a deep-link handler. Only one instance exists, created lazily
 * through NoticeHolder, and the shared fields below tie the three roles together.
 */
public class Notice implements IUIView, ITransfer, IDeepLink {
    private static final String TAG = Notice.class.getName();

    public static final String VERSION = "1.4.1.4100.3";
    public static final String NOTIFICATION_NAME = "notice";
    /**
     * Location ids assigned by setLocation and compared in showNotice and onDeepLink; as static
     * ints they are 0 until setLocation runs, so before then a location of 0 counts as INTRO.
     */
    public static int INTRO, INGAME;
    private static final int LOC_NOTICE_INTRO = 0;
    private static final int LOC_NOTICE_INGAME = 1;

    /**
     * Guards against overlapping show attempts: set once a direct call passes the duplicate check,
     * cleared on the early exits that end an attempt, by the wrapped listener's onClosed, by the
     * /close deep link and through setIsCalledNotice. volatile so a write from one thread's
     * callback is seen by the others.
     */
    private volatile boolean isCalledNotice = false;

    private NoticeViewConfiguration configuration;

    private NoticeDialog noticeDialog;

    /**
     * Cached notice count reply, filled by onSignedSession or onUpdatedSession. While isInit is
     * true the intro path judges totalCount and rtnCode instead of requesting the count again, and
     * onInitializedSession resets them to false, 0 and -99.
     */
    boolean isInit = false;
    int totalCount;
    int rtnCode;

    /**
     * Callback parameter of the current deep-link show, exposed through getCallback; cleared when
     * the notice closes or a /close deep link arrives.
     */
    private String callbackKit;

    private String KIT_NAME = "notice";
    /**
     * Request codes put on the two outgoing Transfer messages; the reply handlers drop any reply
     * whose requestCode does not match the one they expect.
     */
    private final int LAST_SEQUENCE = 20161219;
    private final int READ_NOTIFICATION = 20161220;

    /**
     * Action names shared with the notification kit, used both when sending requests and when
     * dispatching replies in onReceived.
     */
    private final String NOTIFICATION_READ = "notification/read";
    private final String NOTIFICATION_SERVICE_DATA_KEY_DETAILS = "notification/serviceDataKey/details";

    private final String SERVICE_DATA_KEYS = "serviceDataKeys";

    /**
     * Keys returned by the notification kit: appended to the notice URL as newSeqs, sent back as
     * read on dismiss, and reset to null only once the read is acknowledged.
     */
    private ArrayList<String> serviceDataKeyList;

    /**
     * Wrapped listener of the show in progress; the /callback deep link fires its onClosed.
     */
    private UIView.UIViewListener savedListener;

    /**
     * Held between requestLastSequence and the asynchronous Transfer reply, so
     * parseNotificationServiceDataKeyDetails can carry on with the same configuration and
     * listener; the dismiss listener clears them.
     */
    private NoticeViewConfiguration savedNoticeViewConfiguration;
    private UIView.UIViewListener savedUiViewListener;


    /**
     * Holder idiom: the JVM initializes the nested class, and with it the instance, on the first
     * getInstance call, thread-safely and without locking.
     */
    private static class NoticeHolder {
        static final Notice instance = new Notice();
    }

    public static Notice getInstance() {
        return NoticeHolder.instance;
    }

    private Notice() {
        android.util.Log.i(TAG, "[Plug-in Version] Notice : " + VERSION);
    }

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    @Override
    public void setLocation(int intro, int inGame) {
        // Static, so the values apply to every caller; LOC_NOTICE_INTRO is 0, so INTRO takes the
        // intro value unchanged.
        INTRO = LOC_NOTICE_INTRO + intro;
        INGAME = LOC_NOTICE_INGAME + intro;
        Log.i(TAG, "Notice Intro: " + INTRO);
        Log.i(TAG, "Notice InGame: " + INGAME);
    }

    /**
     * Stores a configuration for later show and showDeepLink calls; null is accepted, since both
     * of them build a default configuration when none is set.
     */
    public static void setViewConfiguration(NoticeViewConfiguration configuration) {
        String json = "Parameters\nconfiguration : " + "" + configuration;
        Log.APICalled("void Notice.setViewConfiguration()", json);
        Log.d(TAG, json);

        Notice.getInstance().configuration = configuration;
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // The default is stored in the field, so later calls reuse the same built configuration;
        // every call here starts a direct, non-queued attempt.
        if (null == configuration) {
            configuration = new NoticeViewConfiguration.Builder().build();
        }
        showNotice(location, configuration, listener, false);
    }

    /**
     * Runs the checks that gate a notice and ends either by calling the caller's listener or by
     * requesting the last sequence. fromQueue marks a rerun from the session queue: that rerun
     * skips the duplicate-call guard, because the first run already set isCalledNotice, and it
     * fails if the session is still not initialized.
     */
    private void showNotice(final int noticeLocation, final NoticeViewConfiguration configuration,
                            final UIView.UIViewListener uiViewListener, boolean fromQueue) {
        final SessionImpl session = SessionImpl.getInstance();
        SessionStatus status = session.getStatus();
        final Activity activity = ActivityManager.getInstance().getActivity();

        // Wraps the caller's listener so that closing resets savedListener, callbackKit and
        // isCalledNotice before the caller hears about it; the other callbacks pass straight
        // through, and a null caller listener is tolerated.
        final UIView.UIViewListener listener = new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                if (null != uiViewListener) {
                    uiViewListener.onOpened();
                }
            }

            @Override
            public void onRewarded() {
                if (null != uiViewListener) {
                    uiViewListener.onRewarded();
                }
            }

            @Override
            public void onClosed() {
                savedListener = null;
                callbackKit = null;
                isCalledNotice = false;
                if (null != uiViewListener) {
                    uiViewListener.onClosed();
                }
            }

            @Override
            public void onFailed() {
                if (null != uiViewListener) {
                    uiViewListener.onFailed();
                }
            }
        };

        // A queued rerun that still finds the status ordered below INITIALIZED gives up; the
        // failure is reported on the activity's UI thread and the guard is released.
        if (fromQueue && status.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != uiViewListener) {
                        uiViewListener.onFailed();
                    }
                }
            });
            isCalledNotice = false;
            return;
        }

        // A second direct call while an attempt is running fails without touching isCalledNotice,
        // so the running attempt keeps its guard.
        if (!fromQueue && isCalledNotice) {
            Log.e(TAG, "Already API called : showNotice");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != uiViewListener) {
                        uiViewListener.onFailed();
                    }
                }
            });
            return;
        }
        isCalledNotice = true;

        // With no session yet, queue a rerun marked fromQueue and start initialization; while
        // INITIALIZING, only queue, since initialization is already under way. isCalledNotice
        // stays true meanwhile and blocks other direct calls.
        if (SessionStatus.NONE == status) {
            Log.d(TAG, "session not initialized. waiting...");
            Runnable work = new Runnable() {
                @Override
                public void run() {
                    showNotice(noticeLocation, configuration, uiViewListener, true);
                }
            };
            session.getQueue().add(work);
            session.initialize();
            return;
        } else if (SessionStatus.INITIALIZING == status) {
            Log.d(TAG, "session initialing.. waiting...");
            Runnable work = new Runnable() {
                @Override
                public void run() {
                    showNotice(noticeLocation, configuration, uiViewListener, true);
                }
            };
            session.getQueue().add(work);
            return;
        }

        // An empty game token means no signed-in player; unlike the two checks above, this failure
        // is reported on the calling thread.
        final String token = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(token)) {
            Log.w(TAG, "not authenticated.");

            if (null != uiViewListener) {
                uiViewListener.onFailed();
            }
            isCalledNotice = false;
            return;
        }

        // Only the intro location runs the skip, not-today and count checks; any other location
        // goes straight to requestLastSequence.
        if (noticeLocation == INTRO) {
            String skipstr = SessionImpl.getInstance().getUrl("skipCount");
            // default 3
            int skipCount = 3;

            // A non-numeric value keeps 3, because parseInt throws before the assignment: "x"
            // leaves 3, "5" gives 5, and "-2" is reset to 3.
            if (!TextUtils.isEmpty(skipstr)) {
                try {
                    skipCount = Integer.parseInt(skipstr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // negative values fall back to the default
                if (skipCount < 0) {
                    skipCount = 3;
                }
            }

            // The stored count grows by one on each sign-in in onSignedSession. With skipCount 3,
            // a stored count of 3 is skipped and 4 is shown; a skip is reported as onClosed, not
            // onFailed.
            long count = NoticeDataManager.getSkipCount(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
            if (count <= skipCount) {
                Log.i(TAG, "skipped Notice. (" + count + ")");

                if (null != uiViewListener) {
                    uiViewListener.onClosed();
                }
                isCalledNotice = false;
                return;
            }


            String noticeUrl = session.getUrl("noticeUrl");
            // A date saved for this notice URL that equals today's yyyyMMdd string hides the
            // notice for the rest of the day; today's date comes from the device clock in the
            // default locale.
            String lastDate = NoticeDataManager.loadTransactions(activity.getApplicationContext(), noticeUrl);
            String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            if (lastDate.equals(currentDate)) {
                Log.i(TAG, "Not Show Today");
                if (null != uiViewListener) {
                    uiViewListener.onClosed();
                }
                isCalledNotice = false;
                return;
            }


            // No cached count yet, so ask the server now and continue in the response callback. An
            // rtnCode other than 0 or -1 is a failure, including the -99 used when the field is
            // missing; a totalCount of 0, which is also the value when it is missing, closes
            // without showing.
            if (!isInit) {

                requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String receiveData) {
                        if (result.isSuccess()) {
                            try {
                                JSONObject obj = new JSONObject(receiveData);
                                int cnt = obj.optInt("totalCount");
                                int rt = obj.optInt("rtnCode", -99);

                                if (0 != rt && -1 != rt) {
                                    if (null != uiViewListener) {
                                        uiViewListener.onFailed();
                                    }
                                    isCalledNotice = false;
                                    return;
                                }
                                if (0 == cnt) {
                                    if (null != uiViewListener) {
                                        uiViewListener.onClosed();
                                    }
                                    isCalledNotice = false;
                                    return;
                                }

                                // Saved before the request so a /callback deep link can reach the
                                // wrapper while the notice is open.
                                savedListener = listener;
                                requestLastSequence(configuration, listener);
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (null != uiViewListener) {
                                    uiViewListener.onFailed();
                                }
                            }
                        } else {
                            Log.w(TAG, "Fail to get notice count : " + result.getMessage());
                            if (null != uiViewListener) {
                                uiViewListener.onFailed();
                            }
                        }
                        isCalledNotice = false;
                    }
                });
                return;
            } else {
                // Cached values from the session callbacks are held to the same rtnCode and count
                // rules as the live request.
                if (0 != rtnCode && -1 != rtnCode) {
                    if (null != uiViewListener) {
                        uiViewListener.onFailed();
                    }
                    isCalledNotice = false;
                    return;
                }
                if (0 == totalCount) {
                    if (null != uiViewListener) {
                        uiViewListener.onClosed();
                    }
                    isCalledNotice = false;
                    return;
                }
            }
        }

        savedListener = listener;
        requestLastSequence(configuration, listener);
    }

    @Override
    public void close() {
        // Acts only on a dialog that is currently showing; without one, the call does nothing.
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.close();
        }
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // isNewVersion stores VERSION as it reports a change, so the log goes out only on the
        // first session after the stored version differs.
        if (isNewVersion(context)) {
            NoticeLog.sendNewVersion("Notice", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onInitializedSession() {
        // Invalidates the cached count, so the next intro show requests it live until a sign-in or
        // update refreshes it.
        isInit = false;
        totalCount = 0;
        rtnCode = -99;
    }

    @Override
    public void onSignedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Each sign-in adds one to the player's skip count and then prefetches the notice count;
        // isInit turns true only after a successful parse, so on failure the intro path keeps
        // requesting the count itself.
        long count = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
        NoticeDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), ++count);

        requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String receiveData) {
                if (result.isSuccess()) {
                    try {
                        JSONObject obj = new JSONObject(receiveData);
                        totalCount = obj.optInt("totalCount");
                        rtnCode = obj.optInt("rtnCode", -99);
                        isInit = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onUpdatedSession(int updateStatus) {
        // Statuses 3 and 4 push the skip count past the threshold so the next intro show is not
        // skipped: with skipCount 3, a stored 1 becomes 4 and a stored 6 becomes 7. Statuses 1 and
        // 2 drop the cache and fetch the count again; other statuses do nothing.
        int skipCount = 3;
        if (4 == updateStatus || 3 == updateStatus) {
            String skipstr = SessionImpl.getInstance().getUrl("skipCount");
            if (!TextUtils.isEmpty(skipstr)) {
                try {
                    skipCount = Integer.parseInt(skipstr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (skipCount < 0) {
                    skipCount = 3;
                }
            }

            Context context = ActivityManager.getInstance().getApplicationContext();
            long count = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());

            if (count <= skipCount) {
                count = skipCount + 1;
            } else {
                ++count;
            }
            NoticeDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), count);

        } else if (1 == updateStatus || 2 == updateStatus) {
            // Cleared before the request, so shows started before the reply arrives ask for the
            // count themselves.
            isInit = false;
            requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result result, String receiveData) {
                    if (result.isSuccess()) {
                        try {
                            JSONObject obj = new JSONObject(receiveData);
                            totalCount = obj.optInt("totalCount");
                            rtnCode = obj.optInt("rtnCode", -99);
                            isInit = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.onPause();
        }
    }

    @Override
    public void onResume() {
        if (null != noticeDialog && noticeDialog.isShowing()) {
            noticeDialog.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Unlike close(), this closes the dialog even when it is not showing.
        if (null != noticeDialog) {
            noticeDialog.close();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    boolean isNewVersion(Context context) {
        // Returns true only on the first call after the stored value differs from VERSION, because
        // it overwrites the stored value at that point.
        String curVersion = NoticeDataManager.getVersion(context);
        if (!curVersion.equals(VERSION)) {
            NoticeDataManager.setVersion(context, VERSION);

            return true;
        }
        return false;
    }

    private void requestNoticeCount(HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = SessionImpl.getInstance().getUrl("webviewUrl");

        // Asks the session's webviewUrl for the count with the game code and market; the listener
        // receives the Result and the raw body, which callers parse as JSON.
        NoticeNetwork.getNoticeCount(url, Configuration.getGameCode(), Configuration.getMarket(), listener);
    }

    private void requestLastSequence(NoticeViewConfiguration configuration, UIView.UIViewListener listener) {
        // Saved first because, on a send code of 0, the reply arrives later through onReceived and
        // continues from these fields.
        savedNoticeViewConfiguration = configuration;
        savedUiViewListener = listener;

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = KIT_NAME;
        message.receiver = "notification";
        message.action = NOTIFICATION_SERVICE_DATA_KEY_DETAILS;
        message.requestCode = LAST_SEQUENCE;
        Bundle Params = new Bundle();
        Params.putString("serviceCode", KIT_NAME);
        message.requestParams = Params;
        //if notificationKit not exist, return code is 1 or 2 or 3
        int rtnCode = Transfer.send(message);
        // A non-zero send code shows the notice at once without new keys instead of waiting for a
        // reply; codes 1 to 3 also log that the kit is absent.
        if (rtnCode != 0) {
            switch (rtnCode) {
                case 1:
                case 2:
                case 3:
                    Log.w(TAG, "notificationKit not exist");
                    break;
            }
            showNotice(configuration, listener);
        }
    }

    /**
     * Builds <noticeUrl>/<gameCode>/list, adds any newSeqs keys, then posts dialog creation to the
     * main looper so it runs on the UI thread whichever thread called in.
     */
    private void showNotice(final NoticeViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();

        String url = sessionImpl.getUrl("noticeUrl") + "/" + Configuration.getGameCode() + "/list";
        url = setNewSequences(url);
        Log.v(TAG, "url :" + url);

        final String webviewUrl = url;


        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                int tm = Configuration.UIVIEW_DEFAULT_THEME;
                String gameinfoUrl = sessionImpl.getUrl("gameInfoUrl");
                noticeDialog = new NoticeDialog(activity, tm, webviewUrl, gameinfoUrl, configuration, uiViewListener);
                // Promotion and common session cookies are both set before the dialog shows, so
                // the page loads with them.
                Map<String, String> cookie = SessionImpl.getInstance().getCookieForPromotionView();
                CookieHelper.setZalvovanCookies(activity, cookie);
                cookie = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookie);
                // On dismiss, report the shown keys as read and forget the saved configuration and
                // listener. The dialog reference is released only if it still points at this
                // dialog, so a newer dialog is not dropped.
                noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestReadNotification();
                        if (null != uiViewListener) {
                            savedUiViewListener = null;
                            savedNoticeViewConfiguration = null;
                        }

                        if (noticeDialog == dialog) {
                            noticeDialog = null;
                        }
                    }
                });
                noticeDialog.show();
            }
        });
    }

    /**
     * Returns the URL unchanged when it is empty, has no host, or there are no keys. Otherwise it
     * appends ?newSeqs= followed by the keys joined with commas; for keys ["a", "b"], ".../list"
     * becomes ".../list?newSeqs=a,b".
     */
    private String setNewSequences(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        Uri uri = Uri.parse(url);


        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return url;
        }

        if (null == serviceDataKeyList || serviceDataKeyList.size() == 0) {
            return url;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("?newSeqs=");

        boolean isSetKey = false;
        for (String key : serviceDataKeyList) {
            if (isSetKey) {
                sb.append(",");
            }
            if (!TextUtils.isEmpty(key)) {
                sb.append(key);
                isSetKey = true;
            }
        }

        return sb.toString();
    }

    /**
     * Drops messages without a sender, receiver or action, or addressed to a kit other than this
     * one (compared case-insensitively), then dispatches each reply by its action.
     */
    @Override
    public void onReceived(Transfer.TransferMessage message) {
        Log.v(TAG, "onReceived : " + message);

        if (null == message) {
            Log.e(TAG, "message is null");
            return;
        }

        String sender = message.sender;
        if (TextUtils.isEmpty(sender)) {
            Log.e(TAG, "sender is null or empty");
            return;
        }

        String receiver = message.receiver;
        if (TextUtils.isEmpty(receiver)) {
            Log.e(TAG, "receiver is null or empty");
            return;
        }

        if (!receiver.equalsIgnoreCase(KIT_NAME)) {
            Log.e(TAG, "receiver is not " + KIT_NAME);
            return;
        }

        if (TextUtils.isEmpty(message.action)) {
            Log.e(TAG, "action is null or empty");
            return;
        }

        switch (message.action) {
            case NOTIFICATION_SERVICE_DATA_KEY_DETAILS:
                Log.v(TAG, NOTIFICATION_SERVICE_DATA_KEY_DETAILS);
                parseNotificationServiceDataKeyDetails(message);
                break;
            case NOTIFICATION_READ:
                Log.v(TAG, NOTIFICATION_READ);
                parseNewNotificationRead(message);
                break;
            default:
                Log.e(TAG, "not impl");
                break;
        }
    }

    /**
     * Only a LAST_SEQUENCE reply leads on to showing the notice, whether the kit succeeded or not.
     * A successful reply carrying resultData replaces any earlier key list first.
     */
    private void parseNotificationServiceDataKeyDetails(Transfer.TransferMessage message) {

        if (null == message) {
            Log.e(TAG, "message is null");
            return;
        }


        int requestCode = message.requestCode;
        if (LAST_SEQUENCE != requestCode) {
            Log.e(TAG, "requestCode not match");
            return;
        }

        int result = message.resultCode;
        if (0 != result) {
            Log.e(TAG, "result is not success " + result);
            showNotice(savedNoticeViewConfiguration, savedUiViewListener);
            return;
        }

        Bundle extraData = message.resultData;
        if (null == extraData) {
            Log.e(TAG, "extraData is null");
            showNotice(savedNoticeViewConfiguration, savedUiViewListener);
            return;
        }

        // Bundle returns null when the key list is absent, and the show then adds no newSeqs.
        serviceDataKeyList = extraData.getStringArrayList(SERVICE_DATA_KEYS);
        Log.d(TAG, "serviceDataKeyList : " + serviceDataKeyList);

        showNotice(savedNoticeViewConfiguration, savedUiViewListener);
    }

    /**
     * Sends the keys that were shown back to the notification kit, and sends nothing when there
     * are none; the list is kept until parseNewNotificationRead sees a successful reply.
     */
    private void requestReadNotification() {
        if (null == serviceDataKeyList || serviceDataKeyList.size() == 0) {
            Log.v(TAG, "serviceDataKeyList is null or empty");
            return;
        }

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = KIT_NAME;
        message.receiver = "notification";
        message.action = NOTIFICATION_READ;
        message.requestCode = READ_NOTIFICATION;
        Bundle extraData = new Bundle();
        extraData.putString("serviceCode", KIT_NAME);
        extraData.putStringArrayList(SERVICE_DATA_KEYS, serviceDataKeyList);
        message.requestParams = extraData;
        Transfer.send(message);
    }

    /**
     * Clears the keys only on a successful READ_NOTIFICATION reply, so after a failed read they
     * are appended to the next notice URL and sent again on its dismiss.
     */
    private void parseNewNotificationRead(Transfer.TransferMessage message) {
        if (null == message) {
            Log.e(TAG, "message is null");
            return;
        }

        int requestCode = message.requestCode;
        if (READ_NOTIFICATION != requestCode) {
            Log.e(TAG, "requestCode not match");
            return;
        }

        int result = message.resultCode;
        if (0 != result) {
            Log.e(TAG, "result is not success " + result);
            return;
        }

        serviceDataKeyList = null;
        Log.d(TAG, "success read");
    }

    /**
     * Handles /show, /close and /callback deep links; problems are shown to the user as an alert
     * carrying an error code rather than through a listener.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (null == uri) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5310100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5310101");
            return;
        }

        switch (path) {
            case "/show":
                // location must parse as an int equal to INTRO or INGAME; a missing parameter
                // makes parseInt throw NumberFormatException, which leads to the wrong-location
                // alert.
                String locationParam = uri.getQueryParameter("location");
                String callbackParam = uri.getQueryParameter("callback");
                final String closeParam = uri.getQueryParameter("close");
                Log.d(TAG, "/show location: " + locationParam + ", callback: " + callbackParam + ", close: " + closeParam);
                try {
                    final int location = Integer.parseInt(locationParam);
                    if (location == INTRO || location == INGAME) {
                        String token = SessionImpl.getInstance().getGameToken();
                        if (TextUtils.isEmpty(token)) {
                            Log.w(TAG, "not authenticated.");
                            showAlertDialog(activity, "-5310001");
                            return;
                        }

                        if (location == INTRO) {
                            // Applies the same count rules as showNotice but reports failures as
                            // alerts; the skip count and not-today checks are not applied on this
                            // path.
                            if (!isInit) {
                                // Copied into a final local so the anonymous listener can store it
                                // in the field once the count check passes.
                                final String callbackKit = callbackParam;
                                requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
                                    @Override
                                    public void onReceive(Result result, String receiveData) {
                                        if (result.isSuccess()) {
                                            try {
                                                JSONObject obj = new JSONObject(receiveData);
                                                int cnt = obj.optInt("totalCount");
                                                int rt = obj.optInt("rtnCode", -99);

                                                if (0 != rt && -1 != rt) {
                                                    Log.w(TAG, "rtnCode is invalid.");
                                                    showAlertDialog(activity, "-5311103");
                                                    return;
                                                }
                                                if (0 == cnt) {
                                                    Log.w(TAG, "notice count is 0");
                                                    showAlertDialog(activity, "-5311103");
                                                    return;
                                                }

                                                // The callback is saved only after the count passes,
                                                // so getCallback stays null when the show is
                                                // refused.
                                                Notice.this.callbackKit = callbackKit;
                                                showDeepLink(closeParam, callbackKit);
                                                return;
                                            } catch (JSONException e) {
                                                Log.w(TAG, "Json parsing fail");
                                                showAlertDialog(activity, "-5311004");
                                                return;
                                            }
                                        } else {
                                            Log.w(TAG, "Fail to get notice data.");
                                            showAlertDialog(activity, "-5311102");
                                        }
                                    }
                                });
                                return;
                            } else {
                                if (0 != rtnCode && -1 != rtnCode) {
                                    Log.w(TAG, "rtnCode is invalid.");
                                    showAlertDialog(activity, "-5311103");
                                    return;
                                }
                                if (0 == totalCount) {
                                    Log.w(TAG, "notice count is 0");
                                    showAlertDialog(activity, "-5311103");
                                    return;
                                }
                                callbackKit = callbackParam;
                            }
                        } else {
                            callbackKit = callbackParam;
                        }

                        // Reached for INGAME, or for INTRO when a cached count passes; the intro
                        // branch that waits for the server continues through the callback above
                        // instead.
                        showDeepLink(closeParam, callbackParam);
                    } else {
                        Log.w(TAG, "not defined location.");
                        showAlertDialog(activity, "-5311101");
                        return;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5311101");
                }
                break;
            case "/close":
                // Dismissing the dialog fires its dismiss listener, which reports read keys and
                // clears the dialog reference.
                if (null != noticeDialog) {
                    noticeDialog.dismiss();
                }
                isCalledNotice = false;
                callbackKit = null;
                break;
            case "/callback":
                // Delivers onClosed to the wrapped listener of the current show, which in turn
                // resets the shared state and notifies the original caller.
                if (null != savedListener) {
                    savedListener.onClosed();
                }
                break;
            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5310102");
                break;
        }
    }

    /**
     * Starts an optional close deep link first, then goes straight to requestLastSequence with a
     * listener that turns reward and close into outgoing deep links; failures are only logged. The
     * session and token checks of showNotice are skipped, so the caller does the token check, as
     * onDeepLink does.
     */
    public void showDeepLink(final String close, final String callback) {
        if (!TextUtils.isEmpty(close)) {
            Log.d(TAG, "start close deeplink.");
            NoticeDeepLinkManager.startDeepLink(NoticeDeepLinkManager.getCloseUri(close));
        }

        if (null == configuration) {
            configuration = new NoticeViewConfiguration.Builder().build();
        }

        requestLastSequence(configuration, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "onDeepLink Notice Opened");
            }

            @Override
            public void onRewarded() {
                Log.d(TAG, "onDeepLink Notice Rewarded");
                NoticeDeepLinkManager.startDeepLink(NoticeDeepLinkManager.getRewardedUri());
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "onDeepLink Notice Closed");
                if (!TextUtils.isEmpty(callback)) {
                    Log.d(TAG, "start callback deeplink.");
                    NoticeDeepLinkManager.startDeepLink(NoticeDeepLinkManager.getCallbackUri(callback));
                }

                // Closing resets the same shared state as the wrapper in showNotice.
                isCalledNotice = false;
                callbackKit = null;
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "onDeepLink Notice Failed");
            }
        });
    }

    public void setIsCalledNotice(boolean isCalledNotice) {
        // Lets other code set or release the call guard directly.
        this.isCalledNotice = isCalledNotice;
    }

    public String getCallback() {
        // Null when no deep-link show has been accepted, or after it closed.
        return this.callbackKit;
    }

    /**
     * Builds the message from string resources looked up by name, with the code appended in
     * brackets; if a lookup throws NotFoundException, no dialog is shown.
     */
    private void showAlertDialog(Activity activity, String errorCode) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String msg = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_notice_unexpected_error"))
                    + " [" + errorCode + "]";
            String button = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_notice_confirm"));
            builder.setMessage(msg);
            builder.setPositiveButton(button, null);
            builder.create().show();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
