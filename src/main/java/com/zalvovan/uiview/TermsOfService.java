/*
 * Drives the consent and age-check dialogs of a plug-in: terms of service with privacy policy, a
 * location-information agreement, a children's privacy flow driven by a persisted status, and an
 * age-based purchase limit. Requests come in three ways: through show with a location code whose
 * four values setLocation derives, through execute for an asynchronous purchase-limit level query,
 * or through deep-link URIs. Each path ends by calling the caller's UIViewListener, a
 * TermsOfServiceListener or a result deep link. Per-player state lives in TosDataManager and
 * SessionDataManager and is refreshed from server endpoints. Their URLs and feature switches come
 * from SessionImpl.getUrl. Dialogs are built on the main looper through one shared Handler and
 * kept in fields, so the lifecycle callbacks can forward pause, resume and configuration changes
 * to them until their dismiss listeners clear them.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionAge;
import com.zalvovan.uiview.tos.ChildrenPrivacyProtectionEmail;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosDeepLinkManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsOfService implements IUIView, IDeepLink {

    private static final String TAG = TermsOfService.class.getName();
    /**
     * Written to TosDataManager by isNewVersion. Whenever the stored value differs from this
     * string, onSignedSession sends one version log and the new value is stored.
     */
    public static final String VERSION = "2.0.0.4200.35";

    /**
     * True while a terms or location dialog is queued behind session initialization or is on
     * screen. The queuing branches of the private show set it; dismissal and the early-exit
     * branches clear it. A fresh show call that finds it set is answered with onFailed.
     */
    private boolean isAddedTermsOfServiceView = false;
    /**
     * The only dialog that close and onDestroy dismiss. Its selection flags are read inside its
     * own dismiss listener to pick onClosed or onFailed, so the field must still point at that
     * dialog when it is dismissed.
     */
    private TermsOfServiceDialog termsOfServiceDialog = null;

    /**
     * This field and the two below hold a dialog only while it is shown; each dismiss listener
     * sets its field back to null. The lifecycle forwarders therefore pair a null check with
     * isShowing before touching them.
     */
    private BuyLimitDialog buyLimitDialog;
    private ChildrenPrivacyProtectionAge childrenPrivacyProtectionAge;
    private ChildrenPrivacyProtectionEmail childrenPrivacyProtectionEmail;

    /**
     * Target of asynchronous execute results, delivered by responseExecute. While it is null those
     * results are logged and dropped.
     */
    private TermsOfServiceListener termsOfServiceListener;

    /**
     * Handler on the main looper. The dialogs are built through it, and execute results are
     * delivered through it, so they run on the UI thread even when the trigger is a network
     * callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Location codes compared with the location argument of show and with the deep-link /show
     * parameter. They keep the int default of 0 until setLocation assigns four consecutive values,
     * so setLocation has to run before any show call can tell them apart.
     */
    public static int TERMS_OF_SERVICE;
    public static int LOCATION_INFO;
    public static int COPPA;
    public static int BUY_LIMIT;

    /**
     * Private so that the holder class is the only creator. The version log therefore appears
     * once, when the singleton is first built.
     */
    private TermsOfService() {
        Log.i(TAG, "[Plug-in Version] Terms of Service : " + VERSION);
    }

    /**
     * Advances the children's privacy flow from the status persisted for the current player. Final
     * states close at once. Intermediate states either show the age, email or parent-canceled
     * dialog, or query the server and act on its answer. An unknown stored value is reset to NONE
     * and reported as onFailed.
     */
    private void doCoppa(UIView.UIViewListener listener) {
        int coppaStatus = getCoppaStatus();
        com.zalvovan.Log.v(TAG, "coppaStatus : " + coppaStatus);

        // Example: a stored 4 (CHILD_AND_AGREED) starts a server query. A reply of 5 is saved and
        // the parent-canceled notice is shown; any other successful reply, or a failed query,
        // simply closes.
        switch (coppaStatus) {
            case COPPA_STATUS.NONE: {
                // 쿠파 사용 설정 확인
                if (coppaEnable()) {
                    // 쿠파 타겟 국가 여부 확인
                    if (isCoppaTargetCountry()) {
                        showCppAge(listener);
                    } else {
                        // Outside the target countries the player is recorded as ADULT_AND_AGREED,
                        // so later calls close at once without reading the country list again.
                        saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);
                        // Platform logs are only attempted while the reflective crash-report call
                        // has not yet failed in this process; see containsCrashReportSDK.
                        if (true == containsCrashReportSDK) {
                            reportPlatformLogAtCrashReport("[COPPA] Not target country : " +
                                            SessionImpl.getInstance().getCountryCode(),
                                    -5103002);
                        }

                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                } else {
                    // 쿠파 비사용
                    saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);
                    if (true == containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport("[COPPA] Disabled.",
                                -5103001);
                    }

                    if (listener != null) {
                        listener.onClosed();
                    }
                }
                break;
            }
            case COPPA_STATUS.ADULT_AND_AGREED: {
                if (listener != null) {
                    listener.onClosed();
                }
                break;
            }
            case COPPA_STATUS.CHILD_AND_NOT_CONFIRM: {
                // The threshold saved when the player answered the age dialog is reused, so an
                // interrupted flow resumes at the email step without asking again. Passing false
                // lets the email path report onOpened itself.
                int age = getCoppaAge();

                showCppEmail(listener, age, false);
                break;
            }
            case COPPA_STATUS.CHILD_AND_AGREED: {
                // A failed query still closes rather than fails. The stored CHILD_AND_AGREED is
                // kept, so the next call asks the server again.
                RequestStatusListener requestStatusListener = new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int state) {
                        if (result.isSuccess()) {
                            if (state == COPPA_STATUS.CHILD_AND_PARENT_CANCELED) {
                                saveCoppaStatus(COPPA_STATUS.CHILD_AND_PARENT_CANCELED);
                                showCppParentCanceled(listener);
                            } else if (listener != null) {
                                listener.onClosed();
                            }
                        } else if (listener != null) {
                            listener.onClosed();
                        }
                    }
                };

                // The outcome is delivered only through requestStatusListener, so this branch
                // returns before any listener call.
                requestCoppaStatus(requestStatusListener);
                break;
            }
            case COPPA_STATUS.CHILD_AND_PARENT_CANCELED: {
                showCppParentCanceled(listener);
                break;
            }
            case COPPA_STATUS.CHANNEL_LOAD_COMPLETED: {
                // onUpdatedSession writes this marker before its own refresh returns; the marker
                // stays if that refresh failed. Here the server state is saved and doCoppa runs
                // again so the new value picks the branch. Example: a reply of 2 saves
                // ADULT_AND_AGREED and the recursive call just closes.
                RequestStatusListener requestStatusListener = new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int state) {
                        if (result.isSuccess()) {
                            saveCoppaStatus(state);

                            doCoppa(listener);
                        } else if (listener != null) {
                            listener.onClosed();
                        }
                    }
                };

                requestCoppaStatus(requestStatusListener);
                break;
            }
            // Any stored value outside 1 to 6 ends here. The status is reset so the next call
            // starts again from NONE, and this call reports onFailed.
            default: {
                // Default coppa status is NONE.
                saveCoppaStatus(COPPA_STATUS.NONE);
                if (true == containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport(
                            "[COPPA] Status is invalid : " + coppaStatus,
                            -5103004);
                }

                if (listener != null) {
                    listener.onFailed();
                }
                break;
            }
        }
    }

    /**
     * Opens the purchase-limit web dialog when the player's age level is unknown or expired. A
     * non-empty game token is required, and it is also placed in the dialog URL.
     * requestBuyLimitLevel supplies the level; only SHOW_BUY_LIMIT opens the dialog, and any other
     * level closes at once.
     */
    private void showBuyLimit(final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // 반드시 인증된 상태여야 한다
        final String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            com.zalvovan.Log.w(TAG, "[BUYLIMIT] Not be signIn");
            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[BUYLIMIT] Not be signIn",
                        -5104001);
            }

            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        // 유저의 나이 확인
        RequestBuyLimitLevelListener requestBuyLimitLevelListener = new RequestBuyLimitLevelListener() {
            @Override
            public void onReceived(final int nLevel) {
                // Example: a cached level of 2 is refreshed from the server. A reply of 2 arrives
                // here as 2 and closes, while a resultCode of 1000 arrives as -1 and opens the
                // dialog.
                if (nLevel == BUY_LIMIT_STATUS.SHOW_BUY_LIMIT) {
                    final String buyLimitUrl = getBuyLimitUrl();
                    final String gameCode = Configuration.getGameCode();
                    final String playerId = SessionImpl.getInstance().getPlayerID();
                    final String language = Locale.getDefault().toString();
                    // With base B, game code G, player P, a ko_KR default locale and token T, this
                    // gives B/buylimit?gameCode=G&playerId=P&language=ko_KR&gameToken=T.
                    // String.format inserts each value as given.
                    final String url = String.format(Locale.US, "%s/buylimit?gameCode=%s&playerId" +
                            "=%s&language=%s&gameToken=%s", buyLimitUrl, gameCode, playerId,
                            language, gameToken);

                    com.zalvovan.Log.v(TAG, " url : " + url);

                    // The level may arrive inside a network callback, so building and showing the
                    // dialog is moved onto the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            buyLimitDialog = new BuyLimitDialog(
                                    activity, url, new BuyLimitDialog.Listener() {
                                @Override
                                public void onClosed() {
                                    if (listener != null) {
                                        listener.onClosed();
                                    }
                                }

                                @Override
                                public void onReceived(int level, long expire) {
                                    // The page's answer is stored under the player ID read when
                                    // the callback fires, together with its expiry. A stored 0
                                    // later answers requestBuyLimitLevel without a request; other
                                    // values serve as the server-failure fallback while the expiry
                                    // is still ahead.
                                    Context context = ActivityManager.getInstance()
                                            .getApplicationContext();
                                    String playerId = SessionImpl.getInstance().getPlayerID();

                                    TosDataManager.setBuyLimitLevel(context, playerId, level);
                                    TosDataManager.setBuyLimitExpire(context, playerId, expire);
                                }

                                @Override
                                public void onRewarded() {
                                    if (listener != null) {
                                        listener.onRewarded();
                                    }
                                }

                                @Override
                                public void onReportHandledException(Exception e) {
                                    TermsOfService.reportHandledException(e);
                                }

                                @Override
                                public void onReportPlatformLog(String log, int code) {
                                    if (containsCrashReportSDK) {
                                        TermsOfService.reportPlatformLogAtCrashReport(log, code);
                                    }
                                }
                            });
                            // Cancellation is reported as onFailed. This is separate from the
                            // dialog's own onClosed callback, which reports onClosed.
                            buyLimitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (listener != null) {
                                        listener.onFailed();
                                    }
                                }
                            });
                            // Clearing the field on dismissal keeps onPause, onResume and
                            // onConfigurationChanged from forwarding to a dialog that has
                            // finished.
                            buyLimitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    buyLimitDialog = null;
                                }
                            });
                            buyLimitDialog.show();

                            // 구매 제한 로그 전송
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("serviceGroupCode", "BUYLIMIT");
                            params.put("serviceCode", "TermsOfServiceKit");
                            params.put("eventType", "IMPRESS_AGE_CONFIRM_DIALOG");

                            // The impression event is sent only after show() has been called on
                            // the dialog. onOpened follows, so a caller sees the open after the
                            // event is queued.
                            TosLog.send(401, 1, params);

                            if (listener != null) {
                                listener.onOpened();
                            }
                        }
                    });
                } else {
                    // A known level (0, 1, 2 or any other non-negative answer) needs no dialog, so
                    // the call closes without showing anything.
                    com.zalvovan.Log.d(TAG, "Level exist : " + nLevel);

                    if (listener != null) {
                        listener.onClosed();
                    }
                }
            }
        };

        requestBuyLimitLevel(requestBuyLimitLevelListener);
    }

    /**
     * Shows the terms or location-information dialog at most once per agreement. It returns early
     * when the player already agreed. It waits for session initialization by queuing a re-entry
     * with isCallbackFromSessionInit set, and rejects overlapping fresh requests through
     * isAddedTermsOfServiceView. Last, it builds the dialog on the main looper from session URLs.
     */
    private void show(final int location,
                      final UIView.UIViewListener listener,
                      boolean isCallbackFromSessionInit) {
        // Activity active check
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        // Agreement is read from local storage only. TERMS_OF_SERVICE and LOCATION_INFO are kept
        // in different stores, both keyed by player ID.
        boolean isAgreedTermsOfService = false;
        if (TERMS_OF_SERVICE == location) {
            isAgreedTermsOfService = SessionDataManager.getAgreeTermsOfService(activity,
                    SessionImpl.getInstance().getPlayerID());
        } else if (LOCATION_INFO == location) {
            isAgreedTermsOfService = TosDataManager.getLocalLBSAgreement(activity,
                    SessionImpl.getInstance().getPlayerID());
        } else {
            com.zalvovan.Log.e(TAG, "Location is not defined.");
            if (listener != null) {
                listener.onClosed();
            }

            return;
        }

        // An existing agreement is reported as a normal close, not as a failure.
        if (isAgreedTermsOfService) {
            com.zalvovan.Log.e(TAG, "TermsOfService View is show only once.");
            if (listener != null) {
                listener.onClosed();
            }
            return;
        }

        final SessionImpl session = SessionImpl.getInstance();
        final SessionStatus sessionStatus = session.getStatus();

        // check sessionInit
        if (true == isCallbackFromSessionInit
                && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            // This branch is reached only by a queued re-entry. If the session is still below
            // INITIALIZED when the queue runs, the dialog cannot get its URLs, so the request
            // fails on the UI thread and the pending flag is cleared.
            com.zalvovan.Log.e(TAG, "Fail to get acmeS constants");

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });
            isAddedTermsOfServiceView = false;
            return;
        }

        // check added
        if (false == isCallbackFromSessionInit && true == isAddedTermsOfServiceView) {
            // Only fresh calls are checked here. A queued re-entry passes true and skips this
            // check, because the flag it would see was set by its own queuing step.
            com.zalvovan.Log.e(TAG, "Terms of service is progress.");
            if (listener != null) {
                listener.onFailed();
            }
            isAddedTermsOfServiceView = false;
            return;
        }

        // check Initialized
        if (SessionStatus.NONE == sessionStatus) {
            // From NONE the re-entry is queued before initialize is called, so the runnable is
            // already in the session queue whenever initialization completes.
            com.zalvovan.Log.d(TAG, "session not initialized. waiting...");
            isAddedTermsOfServiceView = true;

            final TermsOfService thisTermsOfService = this;
            final Runnable waitingShow = new Runnable() {
                @Override
                public void run() {
                    // Re-entry passes true so that the in-progress check lets it through and the
                    // initialization-failure check applies instead.
                    thisTermsOfService.show(location, listener, true);
                }
            };
            session.getQueue().add(waitingShow);
            session.initialize();
            return;
        }

        // check Initializing
        if (SessionStatus.INITIALIZING == sessionStatus) {
            // While INITIALIZING, only the queue entry is added; no second initialize call is
            // made.
            com.zalvovan.Log.d(TAG, "session initialing.. waiting...");
            isAddedTermsOfServiceView = true;

            final TermsOfService termsOfService = this;
            final Runnable waitingShow = new Runnable() {
                @Override
                public void run() {
                    termsOfService.show(location, listener, true);
                }
            };
            session.getQueue().add(waitingShow);
            return;
        }

        // add view
        handler.post(new Runnable() {
            @Override
            public void run() {
                SessionImpl session = SessionImpl.getInstance();
                // URLs are read on the main looper at display time, after any initialization wait,
                // so they come from the initialized session.
                String strTermsOfServiceUrl = session.getUrl("termsOfServiceURL");
                String strPrivacyPolicyUrl = session.getUrl("privacyPolicyURL");
                String strLocationInfoUrl = session.getUrl("termsOfLBSURL");

                // For TERMS_OF_SERVICE one URL is enough: the request is aborted only when both
                // are empty. Example: terms URL set and privacy URL empty still builds the dialog,
                // passing the empty privacy URL.
                if (TERMS_OF_SERVICE == location && TextUtils.isEmpty(strTermsOfServiceUrl)
                        && TextUtils.isEmpty(strPrivacyPolicyUrl)) {
                    com.zalvovan.Log.e(TAG, "termsOfServiceURL is null or privacyPolicyURL is null");

                    if (listener != null) {
                        listener.onClosed();
                    }
                    isAddedTermsOfServiceView = false;
                } else if (LOCATION_INFO == location && TextUtils.isEmpty(strLocationInfoUrl)) {
                    com.zalvovan.Log.e(TAG, "termsOfServiceLBSURL is null");

                    if (listener != null) {
                        listener.onClosed();
                    }
                    isAddedTermsOfServiceView = false;
                } else {
                    // Only TERMS_OF_SERVICE and LOCATION_INFO reach this point, because the
                    // private show returned earlier for any other code. termsOfServiceDialog is
                    // therefore assigned by one of the two branches below before the listener is
                    // attached.
                    int uiViewTheme = Configuration.UIVIEW_DEFAULT_THEME;

                    if (TERMS_OF_SERVICE == location) {
                        termsOfServiceDialog = new TermsOfServiceDialog(activity,
                                strTermsOfServiceUrl, strPrivacyPolicyUrl, location, uiViewTheme);
                    } else if (LOCATION_INFO == location) {
                        termsOfServiceDialog = new TermsOfServiceDialog(activity,
                                strLocationInfoUrl, null, location, uiViewTheme);
                    }

                    // The outcome is read from the dialog's selection flags at dismissal. Only
                    // when both isSelectedTermsOfService and isSelectedPersonal are set does the
                    // caller see onClosed; every other combination reports onFailed. The pending
                    // flag is cleared in all cases, even without a listener.
                    termsOfServiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (listener != null) {
                                if (true == termsOfServiceDialog.isSelectedTermsOfService
                                        && true == termsOfServiceDialog.isSelectedPersonal) {
                                    listener.onClosed();
                                } else if (true == termsOfServiceDialog.isSelectedTermsOfServiceCancel
                                        && true == termsOfServiceDialog.isSelectedPersonalCancel
                                        || location == LOCATION_INFO) {
                                    listener.onFailed();
                                } else {
                                    listener.onFailed();
                                }
                            }

                            isAddedTermsOfServiceView = false;
                        }
                    });

                    termsOfServiceDialog.show();

                    com.zalvovan.Log.e(TAG, "termsOfService location : " + location);

                    if (listener != null) {
                        listener.onOpened();
                    }
                }
            }
        });
    }

    /**
     * Holder idiom: the instance is created on the first call, under the JVM's
     * class-initialization guarantee, with no locking here.
     */
    public static TermsOfService getInstance() {
        return TermsOfServiceHolder.instance;
    }

    @Override
    public void onCreatedSession() {
    } // NOPMD

    @Override
    public void onInitializedSession() {
    } // NOPMD

    @Override
    public void onSignedSession() {
        com.zalvovan.Log.d(TAG, "TermsOfService onSignedSession");
        Context context = ActivityManager.getInstance().getApplicationContext();
        // isNewVersion stores VERSION as it reports the change, so this log is sent once per
        // change of the stored plug-in version.
        if (isNewVersion(context)) {
            ConfigurationImpl config = ConfigurationImpl.getInstance();
            TosLog.sendNewVersion("TermsOfService", VERSION, config.getGameCode());
        }

        final Activity activity = ActivityManager.getInstance().getActivity();

        boolean isLocalAgree = TosDataManager.getLocalLBSAgreement(activity,
                SessionImpl.getInstance().getPlayerID());

        boolean isServerAgree = TosDataManager.getServerLBSAgreement(activity,
                SessionImpl.getInstance().getPlayerID());

        // A location-information agreement recorded only locally is pushed to the server after
        // sign-in. Nothing is sent when agreementUrl is not configured, or when the player ID,
        // game code or token is null.
        if (isLocalAgree && !isServerAgree) {
            // Get agreement
            final String agreementUrl = SessionImpl.getInstance().getUrl("agreementUrl");

            if (agreementUrl != null) {
                com.zalvovan.Log.i(TAG, "get agreement, Url : " + agreementUrl);
                final String playerId = SessionImpl.getInstance().getPlayerID();
                final String gameCode = ConfigurationImpl.getInstance().getGameCode();
                final String gameToken = SessionImpl.getInstance().getGameToken();
                if (playerId != null && gameCode != null && gameToken != null) {
                    TosNetwork.registerLBSAgreement(agreementUrl, playerId, gameCode, gameToken);
                }
            }
        }
    }

    @Override
    public void onUpdatedSession(int type) {
        // Only update type 4 is acted on. The status is set to CHANNEL_LOAD_COMPLETED first, so a
        // doCoppa call made before the refresh returns queries the server itself. A successful
        // refresh overwrites the marker with the server state; a failed one leaves it.
        if (type == 4) {
            saveCoppaStatus(COPPA_STATUS.CHANNEL_LOAD_COMPLETED);

            {
                RequestStatusListener requestStatusListener = new RequestStatusListener() {
                    @Override
                    public void onReceived(Result result, int state) {
                        if (result.isSuccess()) {
                            saveCoppaStatus(state);
                        }
                    }
                };

                requestCoppaStatus(requestStatusListener);
            }

            // 연령 정보 삭제 (-10: the saved level must be fetched from the server again)
            Context context = ActivityManager.getInstance().getApplicationContext();
            String userKey = SessionImpl.getInstance().getPlayerID();

            // Expiry -1 matters here: if the server refresh below fails, the fallback in
            // requestBuyLimitLevelFormServer sees an expired cache and stores SHOW_BUY_LIMIT
            // instead of keeping the cleared level.
            TosDataManager.setBuyLimitLevel(context, userKey, -10);
            TosDataManager.setBuyLimitExpire(context, userKey, -1L);

            {
                RequestBuyLimitLevelListener requestBuyLimitLevelListener = new RequestBuyLimitLevelListener() {
                    @Override
                    public void onReceived(int nLevel) {

                    }
                };

                // The server refresh starts at once with an empty listener. Its only effect is
                // what requestBuyLimitLevelFormServer writes to storage for the player.
                requestBuyLimitLevelFormServer(requestBuyLimitLevelListener);
            }

        }
    }

    @Override
    public void onPause() {
        // Pause and, below, resume are forwarded only to the terms, purchase-limit and email
        // dialogs, and only while they are showing.
        if (termsOfServiceDialog != null && termsOfServiceDialog.isShowing()) {
            termsOfServiceDialog.onPause();
        }

        if (buyLimitDialog != null && buyLimitDialog.isShowing()) {
            buyLimitDialog.onPause();
        }

        if (childrenPrivacyProtectionEmail != null && childrenPrivacyProtectionEmail.isShowing()) {
            childrenPrivacyProtectionEmail.onPause();
        }
    }

    @Override
    public void onResume() {
        if (termsOfServiceDialog != null && termsOfServiceDialog.isShowing()) {
            termsOfServiceDialog.onResume();
        }

        if (buyLimitDialog != null && buyLimitDialog.isShowing()) {
            buyLimitDialog.onResume();
        }

        if (childrenPrivacyProtectionEmail != null && childrenPrivacyProtectionEmail.isShowing()) {
            childrenPrivacyProtectionEmail.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Only the terms dialog is dismissed, here and in close. Its dismiss listener then reports
        // the outcome to the caller and clears isAddedTermsOfServiceView.
        if (termsOfServiceDialog != null) {
            termsOfServiceDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
    } // NOPMD

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    } // NOPMD

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    } // NOPMD

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (termsOfServiceDialog != null && termsOfServiceDialog.isShowing()) {
            termsOfServiceDialog.onConfigurationChanged();
        }

        if (buyLimitDialog != null && buyLimitDialog.isShowing()) {
            buyLimitDialog.onConfigurationChanged();
        }

        // Configuration changes also reach the age dialog, unlike pause and resume.
        if (this.childrenPrivacyProtectionAge != null && this.childrenPrivacyProtectionAge.isShowing()) {
            this.childrenPrivacyProtectionAge.onConfigurationChanged();
        }

        if (childrenPrivacyProtectionEmail != null && childrenPrivacyProtectionEmail.isShowing()) {
            childrenPrivacyProtectionEmail.onConfigurationChanged();
        }
    }

    @Override
    public void setLocation(int location, int type) {
        // The host supplies a base code and the four locations take consecutive values; type is
        // not read. Example: a base of 10 gives TERMS_OF_SERVICE 10, LOCATION_INFO 11, COPPA 12
        // and BUY_LIMIT 13. These are static, so they are shared by every caller.
        TERMS_OF_SERVICE = location;
        LOCATION_INFO = location + 1;
        COPPA = location + 2;
        BUY_LIMIT = location + 3;
    }

    @Override
    public void show(final int location, final UIView.UIViewListener listener) {
        // 현재 activity가 유효한지 검사.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            com.zalvovan.Log.e(TAG, "Activity is null");

            if (listener != null) {
                listener.onFailed();
            }

            return;
        }

        // 이용약관 / 개인정보취급방침 동의 체크는 로컬에서 한다.
        if (TERMS_OF_SERVICE == location) {
            show(location, listener, false);
        }
        // LBS는 (로컬 + 서버)동의 여부에 따라 동의 유무를 판단한다.
        else if (LOCATION_INFO == location) {
            // Location-information consent applies only to session country code KR. For any other
            // country the call closes at once.
            if (!SessionImpl.getInstance().getCountryCode().equals("KR")) {
                if (listener != null) {
                    listener.onClosed();
                }

                return;
            }

            boolean isLocalAgree = TosDataManager.getLocalLBSAgreement(activity,
                    SessionImpl.getInstance().getPlayerID());

            boolean isServerAgree = TosDataManager.getServerLBSAgreement(activity,
                    SessionImpl.getInstance().getPlayerID());

            // A local agreement closes the call whether or not the server has recorded it;
            // onSignedSession pushes an agreement that is missing on the server.
            if (isLocalAgree) {
                com.zalvovan.Log.d(TAG, "local agree is true");

                if (isServerAgree) {
                    com.zalvovan.Log.d(TAG, "server agree is true");
                    com.zalvovan.Log.d(TAG, "The user has already agreed");
                    if (listener != null) {
                        listener.onClosed();
                    }
                    return;
                } else {
                    com.zalvovan.Log.d(TAG, "server agree is false");
                    if (listener != null) {
                        listener.onClosed();
                    }
                    return;
                }
            } else {
                com.zalvovan.Log.d(TAG, "local agree is false");

                if (isServerAgree) {
                    // A server-side agreement is copied into local storage, so later calls close
                    // without reaching the network.
                    TosDataManager.setLocalLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());

                    if (listener != null) {
                        listener.onClosed();
                    }
                    return;
                }

                String agreementUrl = SessionImpl.getInstance().getUrl("agreementUrl");
                if (agreementUrl == null) {
                    com.zalvovan.Log.d(TAG, "invalid parameter");

                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                } else {
                    final String userKey = SessionImpl.getInstance().getPlayerID();
                    final String gameCode = ConfigurationImpl.getInstance().getGameCode();
                    String gameToken = SessionImpl.getInstance().getGameToken();
                    // An empty game token fails before any request. A null player ID or game code
                    // fails below, also without a request.
                    if (TextUtils.isEmpty(gameToken)) {
                        com.zalvovan.Log.d(TAG, "gameToken is null or empty");
                        if (listener != null) {
                            listener.onFailed();
                        }

                        return;
                    }

                    if (userKey != null && gameCode != null) {
                        final TermsOfService thisTermsOfService = this;
                        // The server reply decides the outcome. errorCode 0 means already agreed,
                        // so both stores are set and the call closes. 30001 re-enters the private
                        // show to display the dialog. Any other code, a missing errorCode (read as
                        // -1), unparsable JSON or a failed request reports onFailed.
                        TosNetwork.requestLBSAgreement(agreementUrl, userKey, gameCode, gameToken,
                                new HttpAsyncTask.HttpAsyncTaskListener() {
                            @Override
                            public void onReceive(Result result, String response) {
                                com.zalvovan.Log.v(TAG, "requestLBSAgreement response : " + response);
                                if (result.isSuccess()) {
                                    try {
                                        JSONObject json = new JSONObject(response); {
                                            int errorCode = json.optInt("errorCode", -1);

                                            if (0 == errorCode) {
                                                com.zalvovan.Log.d(TAG, "The user has already agreed");

                                                TosDataManager.setLocalLBSAgreement(activity,
                                                        SessionImpl.getInstance().getPlayerID());
                                                TosDataManager.setServerLBSAgreement(activity,
                                                        SessionImpl.getInstance().getPlayerID());

                                                if (listener != null) {
                                                    listener.onClosed();
                                                }
                                            } else if (30001 == errorCode) {
                                                // The private show repeats the activity,
                                                // local-agreement and session checks before it
                                                // builds the dialog.
                                                thisTermsOfService.show(location, listener, false);
                                            } else {
                                                String message = "AcmeS.Tag Server error(" + errorCode +
                                                        ") : " + json.optString("errorMessage");

                                                com.zalvovan.Log.w(TAG, message);
                                                if (listener != null) {
                                                    listener.onFailed();
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (listener != null) {
                                            listener.onFailed();
                                        }
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailed();
                                    }
                                }
                            }
                        });
                    } else {
                        com.zalvovan.Log.d(TAG, "playerId or gameCode null");

                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                }
            }
        } else if (location == COPPA) {
            doCoppa(listener);
        } else if (location == BUY_LIMIT) {
            showBuyLimit(listener);
        } else {
            com.zalvovan.Log.e(TAG, "Location is not defined.");
            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    @Override
    public void close() {
        if (termsOfServiceDialog != null) {
            termsOfServiceDialog.dismiss();
        }
    }

    public String getCallback() {
        return null;
    }

    private static class TermsOfServiceHolder {
        static final TermsOfService instance = new TermsOfService();
    }

    /**
     * Public static facade that logs the call and its result around executeInternal. It returns
     * the action code when the asynchronous request was started, -1 when not signed in and -999
     * for an unsupported action. The level itself arrives later through TermsOfServiceListener.
     */
    public static int execute(int action, Map<String, Object> param) {
        final String methodName = "int Profile.execute";
        final String parameters = "Parameters\naction : " + action + ", map : " + param;

        com.zalvovan.Log.APICalled(methodName, parameters);
        com.zalvovan.Log.d(TAG, parameters);

        final int result = getInstance().executeInternal(action, param);

        final String invoked = "result : " + result;
        com.zalvovan.Log.d(TAG, invoked);
        com.zalvovan.Log.APIReturn(methodName, invoked);

        return result;
    }

    /**
     * Adds call logging around setTermsOfServiceListenerInternal. false means a null listener was
     * rejected and the previous one is kept.
     */
    public static boolean setTermsOfServiceListener(TermsOfServiceListener termsOfServiceListener) {
        final String methodName = "boolean TermsOfService.setTermsOfServiceListener()";
        final String parameters = "Parameters\nlistener : " + termsOfServiceListener;

        com.zalvovan.Log.APICalled(methodName, parameters);

        final boolean result = getInstance().setTermsOfServiceListenerInternal(termsOfServiceListener);

        final String invoked = "result : " + result;
        com.zalvovan.Log.d(TAG, invoked);
        com.zalvovan.Log.APIReturn(methodName, invoked);

        return result;
    }

    /**
     * Returns false when no listener was registered, true after clearing one.
     */
    public static boolean removeTermsOfServiceListener() {
        final String methodName = "boolean TermsOfService.removeTermsOfServiceListener()";
        com.zalvovan.Log.APICalled(methodName, null);

        final boolean result = getInstance().removeTermsOfServiceListenerInternal();

        final String invoked = "result : " + result;
        com.zalvovan.Log.d(TAG, invoked);
        com.zalvovan.Log.APIReturn(methodName, invoked);

        return result;
    }

    /**
     * Only Action.BUY_LIMIT_LEVEL is handled. The value checked for sign-in is the game token. The
     * level request is posted to the main looper, and its answer is forwarded through
     * responseExecute as a map with the single key buyLimitLevel.
     */
    private int executeInternal(int action, Map<String, Object> param) {
        switch (action) {
            case Action.BUY_LIMIT_LEVEL: {
                String userKey = SessionImpl.getInstance().getGameToken();
                if (android.text.TextUtils.isEmpty(userKey)) {
                    com.zalvovan.Log.w(TAG, "[BUY_LIMIT_LEVEL] Not be signIn");
                    return -1;
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RequestBuyLimitLevelListener listener = new RequestBuyLimitLevelListener() {
                                @Override
                                public void onReceived(int nLevel) {
                                    Map<String, Object> param = new HashMap<String, Object>();
                                    // Example: a cached level of 0 yields action 1 with the map
                                    // {buyLimitLevel=0}. A disabled feature yields the same map,
                                    // since requestBuyLimitLevel reports 0 for it.
                                    param.put("buyLimitLevel", nLevel);

                                    responseExecute(Action.BUY_LIMIT_LEVEL, param);
                                }
                            };

                            requestBuyLimitLevel(listener);
                        }
                    });
                }
                // The action code is returned before the level is known; callers must wait for
                // TermsOfServiceListener.onReceived to get the value.
                return Action.BUY_LIMIT_LEVEL;
            }
        }

        return -999;
    }

    /**
     * The listener is captured before posting, so a removeTermsOfServiceListener call made after
     * this point does not stop a result already queued. With no listener, the result is dropped
     * after a verbose log.
     */
    private void responseExecute(final int action, final Map<String, Object> param) {
        final TermsOfServiceListener listener = this.termsOfServiceListener;
        if (listener == null) {
            com.zalvovan.Log.v(TAG, "'termsOfServiceListener' is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final String invoked = "action : " + action + ", map " + param;
                com.zalvovan.Log.d(TAG, "onReceived_callback " + invoked);
                com.zalvovan.Log.APICallback("void TermsOfService.TermsOfServiceListener.onReceived()", invoked);
                listener.onReceived(action, param);
            }
        });
    }

    /**
     * Plug-in Callback interface.
     */
    public interface TermsOfServiceListener {
        /**
         * Same value as Action.BUY_LIMIT_LEVEL, so the action passed to onReceived can be compared
         * with either constant.
         */
        public static final int BUY_LIMIT_LEVEL = 1;

        void onReceived(int action, Map<String, Object> param);
    }

    /**
     * Null is rejected and leaves any current listener in place. A non-null listener replaces the
     * previous one without notifying it.
     */
    private boolean setTermsOfServiceListenerInternal(TermsOfServiceListener termsOfServiceListener) {
        if (termsOfServiceListener == null) {
            return false;
        }

        this.termsOfServiceListener = termsOfServiceListener;
        com.zalvovan.Log.v(TAG, "TermsOfServiceListener was set : " + termsOfServiceListener);

        return true;
    }

    private boolean removeTermsOfServiceListenerInternal() {
        if (this.termsOfServiceListener == null) {
            return false;
        }

        this.termsOfServiceListener = null;
        com.zalvovan.Log.v(TAG, "TermsOfServiceListener removed");

        return true;
    }

    /**
     * Starts true and becomes false the first time the reflective reportPlatformLog call throws;
     * after that, the guarded call sites stop trying for the rest of the process. It is volatile
     * so that a write from one thread is seen by callbacks on other threads.
     */
    private static volatile boolean containsCrashReportSDK = true;

    /**
     * Looks up the crash reporter's static logHandledException by class name on each call and
     * swallows every failure, so crash reporting stays optional. Unlike platform logs, it neither
     * checks nor clears containsCrashReportSDK.
     */
    private static void reportHandledException(Exception e) {
        try {
            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("logHandledException", Throwable.class);
            method.invoke(null, e);
        } catch (Exception ex) {
        }
    }

    private static void reportPlatformLogAtCrashReport(String message, int errorCode) {
        // Empty messages and code 0 are skipped before any reflection takes place.
        if (TextUtils.isEmpty(message) || errorCode == 0) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            method.invoke(null, "show", "NETMARBLES_DOMAIN", errorCode, message);
        } catch (Exception ex) {
            // Any failure disables further reporting, including a missing class or method or an
            // exception thrown inside the target, which invoke wraps.
            containsCrashReportSDK = false;
        }
    }

    /**
     * Uses the session-configured buyLimitUrl, or a fixed default host when that value is empty.
     * The result serves both for the level request and as the base of the dialog URL.
     */
    private String getBuyLimitUrl() {
        String url = null;
        SessionImpl session = SessionImpl.getInstance();

        url = session.getUrl("buyLimitUrl");
        if (TextUtils.isEmpty(url)) {
            url = "https://regulations.acme.example";
        }

        return url;
    }

    /**
     * Same fallback rule as getBuyLimitUrl, for coppaUrl. It serves both the status request and
     * the email page URL.
     */
    private String getCoppaUrl() {
        String url = null;
        SessionImpl session = SessionImpl.getInstance();

        url = session.getUrl("coppaUrl");
        if (TextUtils.isEmpty(url)) {
            url = "https://regulations.acme.example";
        }

        return url;
    }

    /**
     * Feature switches arrive as strings through getUrl. Only a case-insensitive "true" enables;
     * empty, "false" or any other text disables.
     */
    boolean buyLimitEnable() {
        SessionImpl session = SessionImpl.getInstance();
        String strUseBuyLimit = session.getUrl("useBuyLimit");
        com.zalvovan.Log.d(TAG, "useBuyLimit : " + strUseBuyLimit);

        if (TextUtils.isEmpty(strUseBuyLimit)) {
            return false;
        } else if (strUseBuyLimit.equalsIgnoreCase("true")) {
            return true;
        } else if (strUseBuyLimit.equalsIgnoreCase("false")) {
            return false;
        }

        return false;
    }

    boolean coppaEnable() {
        SessionImpl session = SessionImpl.getInstance();
        String strUseCoppa = session.getUrl("useCoppa");
        com.zalvovan.Log.v(TAG, "useCoppa : " + strUseCoppa);

        if (TextUtils.isEmpty(strUseCoppa)) {
            return false;
        } else if (strUseCoppa.equalsIgnoreCase("true")) {
            return true;
        } else if (strUseCoppa.equalsIgnoreCase("false")) {
            return false;
        }

        return false;
    }

    /**
     * VERSION is stored as soon as a difference is seen, so this returns true only on the first
     * call after the stored value changes.
     */
    boolean isNewVersion(Context context) {
        String currentVersion = TosDataManager.getVersion(context);
        if (!currentVersion.equals(VERSION)) {
            TosDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    /**
     * Works out the current player's purchase-limit level, answering at once where it can. A
     * disabled feature or a non-target country reports 0 (TWENTY_YEARS_OLD_OR_OLDER). A cached
     * negative level other than -10 reports SHOW_BUY_LIMIT, and a cached 0 is returned as is.
     * Everything else, meaning -10 or a positive level, is refreshed from the server.
     */
    private void requestBuyLimitLevel(final RequestBuyLimitLevelListener listener) {
        // 연령 정보 요청
        Context context = ActivityManager.getInstance().getApplicationContext();
        String userKey = SessionImpl.getInstance().getPlayerID();

        if (!buyLimitEnable()) {
            com.zalvovan.Log.w(TAG, "[BUYLIMIT] Disabled");
            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[BUYLIMIT] Disabled", -5104002);
            }

            // Reported as an adult level so that showBuyLimit closes without a dialog and execute
            // callers receive 0.
            listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        // The country match uses the joined country code, while the COPPA checks use
        // getCountryCode.
        if (!isBuyLimitTargetCountry()) {
            String ment = "[BUYLIMIT] Not target country : " +
                    SessionImpl.getInstance().getJoinedCountryCode();
            com.zalvovan.Log.w(TAG, ment);
            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(ment, -5104003);
            }

            listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
            return;
        }

        int levelSaved = TosDataManager.getBuyLimitLevel(context, userKey);
        com.zalvovan.Log.d(TAG, "saved BuyLimitLevel : " + levelSaved);

        // -10 means the saved level was cleared and has to be requested from the server
        if (levelSaved != -10) {
            // Example: a cached -1, written after a 1000 reply or an expired fallback, answers
            // SHOW_BUY_LIMIT without a request. A cached 1 falls through to the server so the
            // level can be checked again.
            if (levelSaved < 0) {
                listener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                return;
            }

            if (levelSaved == BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER) {
                listener.onReceived(BUY_LIMIT_STATUS.TWENTY_YEARS_OLD_OR_OLDER);
                return;
            }
        }

        requestBuyLimitLevelFormServer(listener);
    }

    /**
     * Asks the server for the level and answers the listener once on every path. A resultCode of
     * 200 stores and returns userLevel with its expiration. 1000 stores and returns
     * SHOW_BUY_LIMIT. Any other code, a JSON error or a failed request falls back to the cached
     * level, but only while its expiry lies in the future.
     */
    private void requestBuyLimitLevelFormServer(final RequestBuyLimitLevelListener listener) {
        // 연령 정보 요청
        String requestUrl = getBuyLimitUrl();
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final String cpPlayerId = SessionImpl.getInstance().getPlayerID();

        TosNetwork.requestBuyLimitLevel(requestUrl, cpPlayerId, Configuration.getGameCode(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response); {
                            // getInt and getJSONObject throw JSONException on missing keys, so a
                            // reply without resultCode or resultData goes to the cache fallback
                            // below.
                            int responseCode = json.getInt("resultCode");
                            if (responseCode == 200) {
                                JSONObject data = json.getJSONObject("resultData");

                                int userLevel = data.getInt("userLevel");
                                long unExpire = data.getLong("expiration");

                                TosDataManager.setBuyLimitLevel(context, cpPlayerId, userLevel);
                                TosDataManager.setBuyLimitExpire(context, cpPlayerId, unExpire);

                                listener.onReceived(userLevel);
                                return;
                            } else if (responseCode == 1000) {
                                // The expiry is set to -1 together with the level, so a later
                                // failed refresh does not bring back an older level.
                                TosDataManager.setBuyLimitLevel(context, cpPlayerId,
                                        BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                                TosDataManager.setBuyLimitExpire(context, cpPlayerId, -1);

                                listener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                                return;
                            }

                            String message = "[BUYLIMIT] Request level fail : " + responseCode;
                            com.zalvovan.Log.w(TAG, message);
                            if (true == containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(message,
                                        -5104008);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        reportHandledException(e);
                    }
                } else {
                    String message = "[BUYLIMIT] Request level fail : " + result;
                    com.zalvovan.Log.w(TAG, message);
                    if (true == containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport(message,
                                -5104008);
                    }
                }

                // Fallback: an expiry of -1, or one already earlier than
                // Utils.getCurrentTimeMillis(), resets the cache to SHOW_BUY_LIMIT with expiry -1.
                // Example: a stored level of 2 whose expiry is still ahead is returned as 2.
                long unExpire = TosDataManager.getBuyLimitExpire(context, cpPlayerId);
                if (unExpire < 0 || unExpire < Utils.getCurrentTimeMillis()) {
                    com.zalvovan.Log.d(TAG, "Expired : " + unExpire);
                    TosDataManager.setBuyLimitLevel(context, cpPlayerId,
                            BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                    TosDataManager.setBuyLimitExpire(context, cpPlayerId, -1);

                    listener.onReceived(BUY_LIMIT_STATUS.SHOW_BUY_LIMIT);
                } else {
                    int level = TosDataManager.getBuyLimitLevel(context, cpPlayerId);
                    com.zalvovan.Log.d(TAG, "Not Expired : " + level);
                    listener.onReceived(level);
                }
            }
        });
    }

    /**
     * Fetches the server's children's privacy state for the current player. resultCode 200 hands
     * the listener the original result and resultData.state; 1000 hands it ADULT_AND_AGREED. Any
     * other code gives a new Result carrying that code and message with state -1. A JSON error or
     * a failed request also gives state -1, with the result replaced or passed through.
     */
    private void requestCoppaStatus(final RequestStatusListener listener) {
        String url = getCoppaUrl();
        String cpPlayerId = SessionImpl.getInstance().getPlayerID();

        TosNetwork.requestCoppaStatus(url, cpPlayerId, Configuration.getGameCode(),
                new HttpAsyncTask.HttpAsyncTaskListener() {
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(response); {
                            int responseCode = json.getInt("resultCode");
                            if (responseCode == 200) {
                                JSONObject data = json.getJSONObject("resultData");

                                int state = data.getInt("state");
                                listener.onReceived(result, state);
                                return;
                            } else if (responseCode == 1000) {
                                listener.onReceived(result, COPPA_STATUS.ADULT_AND_AGREED);
                                return;
                            }

                            String message = "[COPPA] Request status fail : " + responseCode;
                            com.zalvovan.Log.w(TAG, message);
                            if (true == containsCrashReportSDK) {
                                reportPlatformLogAtCrashReport(message,
                                        -5103003);
                            }
                            Result coppaResult = new Result(65538, responseCode, message);
                            listener.onReceived(coppaResult, -1);

                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        TermsOfService.reportHandledException(e);
                        // After a parse failure the listener receives this replacement Result
                        // instead of the original request result.
                        result = new Result(196613, "");
                    }
                } else {
                    String message = "[COPPA] Request status fail : " + result;
                    com.zalvovan.Log.w(TAG, message);
                    if (true == containsCrashReportSDK) {
                        reportPlatformLogAtCrashReport(message,
                                -5103003);
                    }
                }

                // Reached only after a JSON error or a failed request; the other outcomes return
                // above.
                listener.onReceived(result, -1);
            }
        });
    }

    /**
     * Level callback shared by requestBuyLimitLevel, the server refresh, execute and the deep-link
     * handlers. Its values follow BUY_LIMIT_STATUS.
     */
    interface RequestBuyLimitLevelListener {
        void onReceived(int level);
    }

    /**
     * Level values as stored in TosDataManager and passed to RequestBuyLimitLevelListener. -1
     * marks an unknown or expired level and leads to the dialog. -10, written by onUpdatedSession,
     * lies outside this set and forces a server request.
     */
    interface BUY_LIMIT_STATUS {
        int TWENTY_YEARS_OLD_OR_OLDER = 0;
        int UNDER_SIXTEEN_YEARS = 1;
        int SIXTEEN_YEARS_TO_TWENTY_YEARS = 2;

        int SHOW_BUY_LIMIT = -1;
    }

    interface RequestStatusListener {
        void onReceived(Result result, int state);
    }

    /**
     * Persisted per player by saveCoppaStatus and read back by doCoppa. The values run from 1 to
     * 6, so doCoppa's default branch catches anything else read back, including a stored -1.
     */
    interface COPPA_STATUS {
        int NONE = 1;
        int ADULT_AND_AGREED = 2;
        int CHILD_AND_NOT_CONFIRM = 3;
        int CHILD_AND_AGREED = 4;
        int CHILD_AND_PARENT_CANCELED = 5;
        int CHANNEL_LOAD_COMPLETED = 6;
    }

    /**
     * Action codes accepted by execute and echoed to TermsOfServiceListener.onReceived.
     */
    public interface Action {
        public static final int BUY_LIMIT_LEVEL = 1;
    }

    /**
     * buyLimitCountries is a comma-separated list compared entry by entry, without trimming.
     * Example: "KR,JP" matches a joined country of JP, but "KR, JP" holds " JP" and does not. An
     * empty setting means no country is targeted.
     */
    boolean isBuyLimitTargetCountry() {
        SessionImpl session = SessionImpl.getInstance();
        String buyLimitCountries = session.getUrl("buyLimitCountries");

        if (TextUtils.isEmpty(buyLimitCountries)) {
            return false;
        }

        String country = SessionImpl.getInstance().getJoinedCountryCode();
        String[] buyLimitCountry = buyLimitCountries.split(",");
        List<String> buyLimitCountryList = Arrays.asList(buyLimitCountry);

        return buyLimitCountryList.contains(country);
    }

    /**
     * coppaCountries is a JSON object keyed by country code; the player is targeted when the
     * session country is one of its keys. Malformed JSON is reported and treated as not targeted.
     */
    boolean isCoppaTargetCountry() {
        SessionImpl session = SessionImpl.getInstance();
        String coppaCountries = session.getUrl("coppaCountries");

        com.zalvovan.Log.v(TAG, "coppaCountries : " + coppaCountries);

        if (TextUtils.isEmpty(coppaCountries)) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(coppaCountries);
            String country = SessionImpl.getInstance().getCountryCode();

            return json.has(country);
        } catch (JSONException e) {
            e.printStackTrace();
            TermsOfService.reportHandledException(e);
        }

        return false;
    }

    /**
     * Shows the age question on the main looper, with the threshold from getAgeFromCountry. A yes
     * answer finishes the flow as ADULT_AND_AGREED. A no answer saves CHILD_AND_NOT_CONFIRM and
     * the threshold before opening the email dialog, so an interrupted flow resumes at the email
     * step through doCoppa.
     */
    private void showCppAge(final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        handler.post(new Runnable() {
            @Override
            public void run() {
                final int adultAge = getAgeFromCountry();

                childrenPrivacyProtectionAge = new ChildrenPrivacyProtectionAge(
                        activity, adultAge, new ChildrenPrivacyProtectionAge.Listener() {
                    @Override
                    public void onClosed(boolean yes) {
                        if (yes == true) {
                            saveCoppaStatus(COPPA_STATUS.ADULT_AND_AGREED);

                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("serviceGroupCode", "COPPA");
                            params.put("serviceCode", "TermsOfServiceKit");
                            params.put("eventType", "SELECT_ABOVE_AGE");

                            TosLog.send(401, 1, params);

                            if (listener != null) {
                                listener.onClosed();
                            }
                        } else {
                            saveCoppaStatus(COPPA_STATUS.CHILD_AND_NOT_CONFIRM);
                            saveCoppaAge(adultAge);

                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("serviceGroupCode", "COPPA");
                            params.put("serviceCode", "TermsOfServiceKit");
                            params.put("eventType", "SELECT_BELOW_AGE");

                            TosLog.send(401, 1, params);

                            // true keeps the email path from reporting onOpened a second time;
                            // this dialog already reported it.
                            showCppEmail(listener, adultAge, true);
                        }
                    }
                });
                // Cancelling the age question reports onFailed and saves nothing. The status stays
                // NONE, so the question is asked again on the next COPPA call.
                childrenPrivacyProtectionAge.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
                childrenPrivacyProtectionAge.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        childrenPrivacyProtectionAge = null;
                    }
                });
                childrenPrivacyProtectionAge.show();

                // 쿠파 로그 전송
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("serviceGroupCode", "COPPA");
                params.put("serviceCode", "TermsOfServiceKit");
                params.put("eventType", "IMPRESS_AGE_CONFIRM_DIALOG");

                // Impression event for the age question, sent after show() and before onOpened.
                TosLog.send(401, 1, params);

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    /**
     * Builds the email-consent page URL and shows it on the main looper. Example: base B and age
     * 14 give B/coppa?gameCode=G&playerId=P&language=en_US&countryCode=US&coppaAge=14. Closing the
     * page records CHILD_AND_AGREED, and after that doCoppa asks the server whether a parent
     * canceled.
     */
    private void showCppEmail(final UIView.UIViewListener listener,
                              int age,
                              final boolean isFromShowCppAge) {
        String coppaUrl = getCoppaUrl();
        final String gameCode = Configuration.getGameCode();
        final String playerId = SessionImpl.getInstance().getPlayerID();
        final String language = Locale.getDefault().toString();
        final String countryCode = SessionImpl.getInstance().getCountryCode();
        final String url = String.format(Locale.US, "%s/coppa?gameCode=%s&playerId=%s&language" +
                "=%s&countryCode=%s&coppaAge=%d", coppaUrl, gameCode, playerId, language,
                countryCode, age);

        com.zalvovan.Log.v(TAG, " url : " + url);

        final Activity activity = ActivityManager.getInstance().getActivity();
        handler.post(new Runnable() {
            @Override
            public void run() {
                childrenPrivacyProtectionEmail = new ChildrenPrivacyProtectionEmail(
                        activity, url, new ChildrenPrivacyProtectionEmail.Listener() {
                    @Override
                    public void onClosed() {
                        // Status is saved before the caller hears onClosed, so a COPPA call made
                        // from inside onClosed already takes the CHILD_AND_AGREED branch.
                        saveCoppaStatus(COPPA_STATUS.CHILD_AND_AGREED);

                        if (listener != null) {
                            listener.onClosed();
                        }
                    }

                    @Override
                    public void onReportHandledException(Exception e) {
                        TermsOfService.reportHandledException(e);
                    }

                    @Override
                    public void onRewarded() {
                        if (listener != null) {
                            listener.onRewarded();
                        }
                    }

                    @Override
                    public void onReportPlatformLog(String log, int code) {
                        if (containsCrashReportSDK) {
                            TermsOfService.reportPlatformLogAtCrashReport(log, code);
                        }
                    }
                });
                // Cancelling reports onFailed but leaves the stored status unchanged, so the next
                // doCoppa opens the email step again.
                childrenPrivacyProtectionEmail.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
                childrenPrivacyProtectionEmail.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        childrenPrivacyProtectionEmail = null;
                    }
                });
                childrenPrivacyProtectionEmail.show();

                // onOpened is reported here only for a direct open from doCoppa. When chained from
                // the age dialog, the caller has already received it.
                if (!isFromShowCppAge) {
                    if (listener != null) {
                        listener.onOpened();
                    }
                }
            }
        });
    }

    /**
     * Shows a native notice whose text comes from string resources looked up by name. OK closes
     * the call and then launches the parent-canceled deep link; cancel reports onFailed. The
     * stored status stays CHILD_AND_PARENT_CANCELED, so each later doCoppa shows this notice
     * again.
     */
    private void showCppParentCanceled(final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                Context context = activity.getBaseContext();
                int resId = Utils.getResourceId(context, "string", "nm_tos_cpp_6");
                String strTitle = context.getString(resId);
                resId = Utils.getResourceId(context, "string", "nm_tos_cpp_7");
                String strMessage = context.getString(resId);
                resId = Utils.getResourceId(context, "string", "nm_tos_cpp_8");
                String strOk = context.getString(resId);

                builder.setTitle(strTitle);
                builder.setMessage(strMessage);
                builder.setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClosed();
                        }

                        // The caller's onClosed runs before the deep link is started.
                        Uri uri = TosDeepLinkManager.getParentCanceledUri();
                        TosDeepLinkManager.startDeepLink(uri);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                // The positive button exists only after the dialog is shown, so its all-caps
                // styling is turned off in the show listener rather than on the builder.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog more = (AlertDialog) dialog;
                        Button nextButton = more.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (nextButton != null) {
                            nextButton.setAllCaps(false);
                        }
                    }
                });
                dialog.show();

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    /**
     * All four COPPA accessors key storage by the player ID read at call time, so their values
     * follow whichever player the session holds at that moment.
     */
    private boolean saveCoppaAge(int age) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        SessionImpl session = SessionImpl.getInstance();
        String cpUserId = session.getPlayerID();
        return TosDataManager.setCoppaAge(context, cpUserId, age);
    }

    private boolean saveCoppaStatus(int status) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        SessionImpl session = SessionImpl.getInstance();
        String cpUserId = session.getPlayerID();
        return TosDataManager.setCoppaStatus(context, cpUserId, status);
    }

    private int getCoppaAge() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        SessionImpl session = SessionImpl.getInstance();
        String cpUserId = session.getPlayerID();

        return TosDataManager.getCoppaAge(context, cpUserId);
    }

    private int getCoppaStatus() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        SessionImpl session = SessionImpl.getInstance();
        String cpUserId = session.getPlayerID();

        return TosDataManager.getCoppaStatus(context, cpUserId);
    }

    /**
     * Age threshold for the session country, read from the coppaCountries JSON object. It is 16
     * when the setting is empty, when it does not parse, or when the country key is missing.
     * Example: {"AA":14} gives 14 for country AA, while for country BB getInt throws and 16 is
     * used.
     */
    private int getAgeFromCountry() {
        SessionImpl session = SessionImpl.getInstance();
        String coppaCountries = session.getUrl("coppaCountries");

        if (TextUtils.isEmpty(coppaCountries)) {
            return 16;
        }

        int age = 0;
        try {
            JSONObject json = new JSONObject(coppaCountries);
            String country = SessionImpl.getInstance().getCountryCode();

            age = json.getInt(country);
        } catch (JSONException e) {
            e.printStackTrace();
            TermsOfService.reportHandledException(e);
            age = 16;
        }

        return age;
    }
    // DeepLink
    private static final String QUERY_KEY_LOCATION = "location";
    /**
     * Query parameter names read by the deep-link handlers: location and showResult by /show, host
     * by the two /buylimit paths.
     */
    private static final String QUERY_KEY_HOST = "host";
    private static final String QUERY_KEY_SHOW_RESULT = "showResult";

    public static String ERROR_TITLE = "Acme";

    /**
     * @param uri DeepLink URI 를 전달합니다.
     *            Handles the paths /show, /buylimit/isshow and /buylimit/level.
     */
    @Override
    public void onDeepLink(Uri uri) {
        // Dispatches on the URI path alone. Each failure shows an alert with the error code in
        // brackets after the localized unexpected-error text, and also sends a platform log while
        // reporting is enabled.
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

        final Activity activity = ActivityManager.getInstance().getActivity();
        // Without an activity no alert can be built, so the link is dropped with only a warning
        // log and no platform log.
        if (activity == null) {
            com.zalvovan.Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");

            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] DeepLink URL is null or empty",
                        -5110100);
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            String strUnexpected = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String strOk = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
            dialog.setMessage(strUnexpected + " [" + -5110100 + "]");
            dialog.setNegativeButton(strOk, null);

            dialog.create().show();
            return;
        }

        String strPath = uri.getPath();
        if (TextUtils.isEmpty(strPath)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");

            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] Path is null or empty",
                        -5110101);
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            String strUnexpected = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String strOk = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
            dialog.setMessage(strUnexpected + " [" + -5110101 + "]");
            dialog.setNegativeButton(strOk, null);

            dialog.create().show();
            return;
        }

        // The match is exact and case-sensitive, so a path such as /show/ with a trailing slash
        // falls into the default branch.
        switch (strPath) {
            case "/buylimit/level": {
                handleBuyLimitLevel(uri);
                break;
            }
            case "/buylimit/isshow": {
                handleBuyLimitIsShow(uri);
                break;
            }
            case "/show": {
                handleShow(uri);
                break;
            }
            default: {
                com.zalvovan.Log.w(TAG, "undefined path.");

                if (true == containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport("[DeepLink] Undefined path : " + strPath,
                            -5110102);
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                String strUnexpected = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
                String strOk = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
                dialog.setMessage(strUnexpected + " [" + -5110102 + "]");
                dialog.setNegativeButton(strOk, null);

                dialog.create().show();
                break;
            }
        }
    }

    /**
     * Handles /show?location=N&showResult=CB, where only the BUY_LIMIT location is supported. Its
     * preconditions are checked here so that each failure can be answered with an alert and, when
     * showResult is present, with a result deep link carrying status "2" and errorCode. Success
     * delegates to showBuyLimit.
     */
    private void handleShow(Uri uri) {
        final String strLocation = uri.getQueryParameter(QUERY_KEY_LOCATION);
        final String strShowResult = uri.getQueryParameter(QUERY_KEY_SHOW_RESULT);

        // {"key" : "value", ...}
        Set<String> queries = uri.getQueryParameterNames();
        // Every query parameter is copied into params, including location and showResult, and
        // echoed back in the result deep link. A repeated key keeps its first value, because
        // getQueryParameter returns the first occurrence.
        final Map<String, String> params = new HashMap<String, String>();
        if (queries != null && queries.size() > 0) {
            for (String key : queries) {
                String value = uri.getQueryParameter(key);
                params.put(key, value);
            }
        }

        com.zalvovan.Log.d(TAG, "/show location: " + strLocation + ", showResult: " + strShowResult
                + ", params : " + params);

        final Activity activity = ActivityManager.getInstance().getActivity();

        int nLocation = 0;
        try {
            // Integer.parseInt also throws NumberFormatException for a null string, so a missing
            // location produces the same -5111101 alert as a non-numeric one.
            nLocation = Integer.parseInt(strLocation);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            String message = "Location is not number : " + strLocation;
            com.zalvovan.Log.w(TAG, message);
            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(message, -5111101);
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            String strUnexpected = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_unexpected_error"));
            String strOk = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_tos_confirm"));
            dialog.setMessage(strUnexpected + " [" + -5111101 + "]");
            dialog.setNegativeButton(strOk, null);

            dialog.create().show();
            return;
        }

        // Example: after setLocation(10), /show?location=13 reaches this branch, while location=12
        // (COPPA) is reported as an unsupported location.
        if (nLocation == BUY_LIMIT) {
            // 반드시 인증된 상태여야 한다
            String gameToken = SessionImpl.getInstance().getGameToken();
            if (android.text.TextUtils.isEmpty(gameToken)) {
                com.zalvovan.Log.w(TAG, "[DeepLink] Not Authenticated");
                if (true == containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport("[DeepLink] Not Authenticated",
                            -5111001);
                }
                Context context = activity.getApplicationContext();
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                String strUnexpected = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                String strOk = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                dialog.setMessage(strUnexpected + " [" + -5111001 + "]");
                dialog.setNegativeButton(strOk, null);

                dialog.create().show();

                // showResult
                if (!TextUtils.isEmpty(strShowResult)) {
                    com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                    // errorCode is added to the same params map that is echoed back, so the
                    // callback receives the original query plus the failure code.
                    params.put("errorCode", String.valueOf(-5111001));
                    Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(strShowResult,
                            "2", null, params);
                    TosDeepLinkManager.startDeepLink(showResultUri);
                }

                return;
            }

            if (!buyLimitEnable()) {
                com.zalvovan.Log.w(TAG, "[BUYLIMIT] Disabled");
                if (true == containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport("[BUYLIMIT] Disabled",
                            -5104002);
                }

                Context context = activity.getApplicationContext();
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                String strUnexpected = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                String strOk = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                dialog.setMessage(strUnexpected + " [" + -5104002 + "]");
                dialog.setNegativeButton(strOk, null);

                dialog.create().show();

                // showResult
                if (!TextUtils.isEmpty(strShowResult)) {
                    com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                    params.put("errorCode", String.valueOf(-5104002));
                    Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(strShowResult,
                            "2", null, params);
                    TosDeepLinkManager.startDeepLink(showResultUri);
                }

                return;
            }

            if (!isBuyLimitTargetCountry()) {
                String message = "[BUYLIMIT] Not target country : " +
                        SessionImpl.getInstance().getJoinedCountryCode();
                com.zalvovan.Log.w(TAG, message);
                if (true == containsCrashReportSDK) {
                    reportPlatformLogAtCrashReport(message, -5104003);
                }

                Context context = activity.getApplicationContext();
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                String strUnexpected = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
                String strOk = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
                dialog.setMessage(strUnexpected + " [" + -5104003 + "]");
                dialog.setNegativeButton(strOk, null);

                dialog.create().show();

                // showResult
                if (!TextUtils.isEmpty(strShowResult)) {
                    com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                    params.put("errorCode", String.valueOf(-5104003));
                    Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(strShowResult,
                            "2", null, params);
                    TosDeepLinkManager.startDeepLink(showResultUri);
                }

                return;
            }

            // A close reports status "1" together with the level now stored for the player, which
            // is whatever the dialog or the server saved. A failure or cancel reports "2" without
            // a level. onOpened and onRewarded only log.
            UIView.UIViewListener uiViewListener = new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Opened");
                }

                @Override
                public void onRewarded() {
                    com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Rewarded");
                }

                @Override
                public void onClosed() {
                    com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Closed");
                    if (!TextUtils.isEmpty(strShowResult)) {
                        com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                        Context context = ActivityManager.getInstance().getApplicationContext();

                        SessionImpl session = SessionImpl.getInstance();
                        String cpUserId = session.getPlayerID();
                        int level = TosDataManager.getBuyLimitLevel(context, cpUserId);

                        Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(strShowResult,
                                "1", Integer.toString(level), params);
                        TosDeepLinkManager.startDeepLink(showResultUri);
                    }
                }

                @Override
                public void onFailed() {
                    com.zalvovan.Log.d(TAG, "onDeepLink BuyLimit Failed");
                    if (!TextUtils.isEmpty(strShowResult)) {
                        com.zalvovan.Log.d(TAG, "start showResult deepLink.");
                        Uri showResultUri = TosDeepLinkManager.getShowResultCallbackUri(strShowResult,
                                "2", null, params);
                        TosDeepLinkManager.startDeepLink(showResultUri);
                    }
                }
            };

            // showBuyLimit checks the token again, and requestBuyLimitLevel checks the feature and
            // country again, before the level is requested.
            showBuyLimit(uiViewListener);
        }
        else {
            String message = "NotSupported location : " + nLocation;
            com.zalvovan.Log.w(TAG, message);
            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport(message, -5111102);
            }

            Context context = activity.getApplicationContext();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            String strUnexpected = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
            String strOk = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
            dialog.setMessage(strUnexpected + " [" + -5111102 + "]");
            dialog.setNegativeButton(strOk, null);

            dialog.create().show();
        }
    }

    /**
     * Handles /buylimit/level?host=H. The level comes from requestBuyLimitLevel, from cache or
     * server and without showing a dialog. The answer is a deep link built for host H with the
     * level and all original query parameters. No sign-in check is made here.
     */
    private void handleBuyLimitLevel(Uri uri) {
        final String strHost = uri.getQueryParameter(QUERY_KEY_HOST);
        com.zalvovan.Log.d(TAG, "/buylimit/level host: " + strHost);

        if (TextUtils.isEmpty(strHost)) {
            com.zalvovan.Log.w(TAG, "host is null or empty.");

            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] Not Found Host",
                        -5112101);
            }

            Activity activity = ActivityManager.getInstance().getActivity();

            Context context = activity.getApplicationContext();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            String strUnexpected = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
            String strOk = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
            dialog.setMessage(strUnexpected + " [" + -5112101 + "]");
            dialog.setNegativeButton(strOk, null);

            dialog.create().show();
            return;
        }

        // {"key" : "value", ...}
        Set<String> queries = uri.getQueryParameterNames();
        final Map<String, String> params = new HashMap<String, String>();
        if (queries != null && queries.size() > 0) {
            for (String key : queries) {
                String value = uri.getQueryParameter(key);
                params.put(key, value);
            }
        }

        RequestBuyLimitLevelListener listener = new RequestBuyLimitLevelListener() {
            @Override
            public void onReceived(int level) {
                Uri showResultUri = TosDeepLinkManager.getLimitLevelUri(
                        strHost, level, params);
                // This runs once per request, and possibly on the calling thread, because
                // requestBuyLimitLevel can answer synchronously from the feature switch, the
                // country list or the cache.
                TosDeepLinkManager.startDeepLink(showResultUri);
            }
        };

        requestBuyLimitLevel(listener);
    }

    /**
     * Answers with the deep-link /buylimit/isshow?host=H. It reports whether the purchase-limit
     * feature applies to this player: enabled, and joined country in the target list.
     */
    private void handleBuyLimitIsShow(Uri uri) {
        final String strHost = uri.getQueryParameter(QUERY_KEY_HOST);
        com.zalvovan.Log.d(TAG, "/buylimit/isshow host: " + strHost);

        if (TextUtils.isEmpty(strHost)) {
            com.zalvovan.Log.w(TAG, "host is null or empty.");

            if (true == containsCrashReportSDK) {
                reportPlatformLogAtCrashReport("[DeepLink] Not Found Host",
                        -5113101);
            }

            Activity activity = ActivityManager.getInstance().getActivity();

            Context context = activity.getApplicationContext();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

            String strUnexpected = activity.getString(Utils.getStringId(context, "nm_tos_unexpected_error"));
            String strOk = activity.getString(Utils.getStringId(context, "nm_tos_confirm"));
            dialog.setMessage(strUnexpected + " [" + -5113101 + "]");
            dialog.setNegativeButton(strOk, null);

            dialog.create().show();
            return;
        }

        // {"key" : "value", ...}
        Set<String> queries = uri.getQueryParameterNames();
        final Map<String, String> params = new HashMap<String, String>();
        if (queries != null && queries.size() > 0) {
            for (String key : queries) {
                String value = uri.getQueryParameter(key);
                params.put(key, value);
            }
        }

        // No cached level is read and no request is made, so true here does not mean showBuyLimit
        // would open a dialog; a known level would still close it.
        boolean isShow = buyLimitEnable() && isBuyLimitTargetCountry();

        Uri uriIsShow = TosDeepLinkManager.getIsShowUri(strHost, isShow, params);
        TosDeepLinkManager.startDeepLink(uriIsShow);
    }
}
