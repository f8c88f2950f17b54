/*
 * Handles the Play install-referrer broadcast and builds market links that carry a referrer.
 * onReceive first passes the same intent on to this app's other install-referrer receivers. It
 * then URL-decodes the referrer, leaves unless it contains a fixed marker string, and splits it
 * into key=value pairs. When an adKey is present it stores the key through SessionDataManager and
 * calls SessionImpl.sendInstall once the session is at least INITIALIZED. makeReferralUrl produces
 * the other side, a market URL whose encoded referrer holds that marker and an ad key.
 */
package com.zalvovan.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.storage.SessionDataManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ReferralReceiver는 광고관련 처리를 담당하는 클래스입니다.
 *
 */
public class ReferralReceiver extends BroadcastReceiver {
    /// ReferralReceiver class TAG
    static final String TAG = "REFERRER";

    private static final String REFERRAL_RECEIVER_PREF = "referral_receiver_data";

    /// Promotion ID
    static final int PROMOTION = 102;
    /// Login Detail ID
    static final int LOGIN_DETAIL_ID = 12;
    /// Start Detail ID
    static final int START_DETAIL_ID = 11;

    /// start String
    private static final String START = "start";
    /// login String
    private static final String LOGIN = "login";

    /// marketReferralUrl check num (0)
    private static final int NONE = 0;
    /// marketReferralUrl check num (1)
    private static final int BEFORE = 1;
    /// marketReferralUrl check num (2)
    private static final int AFTER = 2;

    /// expected parameters array
    private static final String[] EXPECTED_PARAMETERS = {
            "serviceName",
            "serviceVersion",
            "serviceLocale",
            "category",
            "key",
            "referralGameCode",
            "installGameCode"
    };

    /**
     * Per-instance flag that lets sendOtherBroadcastReceiver pass the intent on at most once for
     * this receiver object; a new receiver instance starts with it false.
     */
    private boolean isSendOtherBroadcastReceiver = false;

    /**
     * 넷마블 게임에 대한 광고 설치인 경우, google market url에 referrer를 추가한 market url을 생성합니다.
     * @param marketUrl google market url
     * @param adKey 광고 설치용 key
     * @return referrer가 추가된 market url. google market url이 아니면 입력값 그대로 반환합니다.
     */
    public static String makeReferralUrl(String marketUrl, int adKey) {
        // A null URL goes back unchanged rather than failing on contains.
        if (marketUrl == null) {
            return marketUrl;
        }
        final String marketUrlStart = "market://";
        if (marketUrl.contains(marketUrlStart) == false) {
            Log.d(ReferralReceiver.TAG, "google market이 아니므로 referrer를 추가하지 않습니다.");
            return marketUrl;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("serviceName=netmarbles");
        sb.append("&adKey=");
        sb.append(adKey);
        // If UTF-8 encoding throws, the unencoded text is kept. Normally, for adKey 5 the tail
        // "&adKey=5" becomes "%26adKey%3D5", so its & and = do not split the outer URL's query.
        String referrer = sb.toString();
        try {
            referrer = URLEncoder.encode(sb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The buffer is reused for the final URL, so it must be emptied first.
        sb.setLength(0);

        sb.append(marketUrl);
        sb.append("&referrer=");
        sb.append(referrer);
        Log.d(TAG, "referralUrl : " + sb.toString());

        return sb.toString();
    }

    /**
     * call other BroadcastReceiver
     * @param context Context
     * @param intent Intent
     */
    private void sendOtherBroadcastReceiver(Context context, Intent intent) {
        if (isSendOtherBroadcastReceiver() == true) {
            Log.v(ReferralReceiver.TAG, "already sent.");
            return;
        }
        // The flag is set before the null-context and null-list exits, so a failed attempt also
        // counts as sent.
        setSendOtherBroadcastReceiver(true);
        Log.v(TAG, "sendOtherBroadcastReceiver. start");
        if (context == null) {
            Log.e(TAG, "sendOtherBroadcastReceiver. context is null");
            return;
        }
        // Lists every receiver registered for the install-referrer action across installed
        // packages; the loop below keeps only this app's package.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryBroadcastReceivers(
                new Intent("com.android.vending.INSTALL_REFERRER"), 0);
        if (resolveInfoList == null) {
            Log.v(TAG, "sendOtherBroadcastReceiver. receivers is null");
            return;
        }
        for (ResolveInfo info : resolveInfoList) {
            String action = intent.getAction();
            // A receiver is called only if it is in this package, the intent's action is
            // install-referrer, and it is not this class, which would recurse. Each match is
            // created by reflection through its no-arg constructor and run on this thread. Any
            // Throwable is logged, so one failing receiver does not stop the others or this
            // receiver's own handling.
            if (info.activityInfo.packageName.equals(context.getPackageName())
                    && "com.android.vending.INSTALL_REFERRER".equals(action)
                        && !(this.getClass().getName().equals(info.activityInfo.name))) {
                Log.v(ReferralReceiver.TAG, "trigger onReceive: class: " + info.activityInfo.name);
                try {
                    ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
                } catch (Throwable th) {
                    Log.e(TAG, "error in BroadcastReceiver " + info.activityInfo.name + th);
                }
            }
        }
        Log.v(TAG, "sendOtherBroadcastReceiver. end");
    }

    /**
     * Package-private accessor for the once-only relay flag.
     */
    boolean isSendOtherBroadcastReceiver() {
        return isSendOtherBroadcastReceiver;
    }

    /**
     * 광고 경로를 통해 수신된 referrer에서 데이터를 추출하고, 이를 ZalvovanS 인스톨 로그에 추가합니다.
     * @param context
     * @param intent 수신된 referrer를 포함하는 intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "ReferralReceiver onReceive. start");
        // Passing the intent on comes before the extras and action checks, so other receivers
        // still get it even when this one ignores the intent.
        sendOtherBroadcastReceiver(context, intent);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(TAG, "empty data");
            return;
        }
        Log.d(TAG, "ReferralReceiver onReceive : " + extras);

        /// INSTALL_REFERRER 에 대한 case가 아니라면 pass
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER") == false) {
            Log.d(TAG, "this is not the right intent");
            return;
        }

        String referrer = extras.getString("referrer");
        if (referrer == null || referrer.length() == 0) {
            Log.d(TAG, "empty referrer");
            return;
        }

        try {
            // Decoding turns %26 and %3D back into & and =, which the split below depends on. An
            // unsupported encoding ends handling.
            referrer = URLDecoder.decode(referrer, "UTF-8");
            Log.d(TAG, "referrer data : " + referrer);
        } catch(UnsupportedEncodingException e) {
            Log.d(TAG, e.getMessage());
            return;
        } catch(IllegalArgumentException e) {
            // Malformed percent escapes: the referrer is used as received.
            Log.d(TAG, "referrer not decoded : " + e.getMessage());
        }

        // referrer contains netmarbles
        if (!referrer.contains("netmarbles")) {
            Log.d(TAG, "is not ZalvovanS game");
            return;
        }

        Map<String, String> parameterMap = new HashMap<>();

        // For "a=1&adKey=7&flag" the map becomes {a=1, adKey=7} and "flag" is skipped. For "k=v=w"
        // only "v" is kept. A later duplicate key overwrites an earlier one.
        String[] parameters = referrer.split("&");
        for (String parameter : parameters) {
            String[] keyValues = parameter.split("=");
            // key=value 형식이 아닌 파라미터는 건너뜀
            if (keyValues.length < 2) {
                continue;
            }
            parameterMap.put(keyValues[0], keyValues[1]);
        }

        //adKey 처리, 광고 추적용 adKey를 보관함
        if (parameterMap.containsKey("adKey")) {
            String value = parameterMap.get("adKey");
            Log.d(TAG, "adKey contains. adKey : " + value);
            // The key is stored before the session checks, so it is kept even when the method
            // returns early on a null status.
            SessionDataManager.setAdKey(context, value);

            SessionImpl sessionImpl = SessionImpl.getInstance();
            SessionStatus sessionStatus = sessionImpl.getStatus();

            if (sessionStatus == null) {
                Log.e(TAG,"sessionStatus is null.");
                return;
            }
            Log.v(TAG, "sessionStatus : " + sessionStatus);
            //세션초기화완료 이상의 상태인지 확인
            if (sessionStatus.getValue() >= SessionStatus.INITIALIZED.getValue()) {
                Log.v(TAG, "sessionStatus is initialized. sendInstall");
                sessionImpl.sendInstall();
            }
        }
        Log.d(TAG, "ReferralReceiver onReceive. end");
    }

    /**
     * Package-private setter; sendOtherBroadcastReceiver sets it to true before it passes the
     * intent on.
     */
    void setSendOtherBroadcastReceiver(boolean isSendOtherBroadcastReceiver) {
        this.isSendOtherBroadcastReceiver = isSendOtherBroadcastReceiver;
    }
}
