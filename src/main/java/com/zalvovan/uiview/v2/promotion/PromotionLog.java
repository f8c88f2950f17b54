/*
 * Sends promotion analytics to the platform log: popup shown, clicked and closed events under
 * PROMOTION, install attribution under ATTRIBUTION, and SDK version reports under SDK_VERSION.
 * Each method fills a map of named fields and passes it with a category and an event code to
 * LogImpl.sendPlatformLog. The close event reports how long the popup was up, measured from the
 * time stored by the no-argument showPopupView, so that call must come first.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class PromotionLog {
    /**
     * Categories passed as the first argument of sendPlatformLog.
     */
    public static final int SDK_VERSION= 6;
    public static final int PROMOTION = 102;
    public static final int ATTRIBUTION = 104;

    /**
     * Stays 0 until showPopupView() runs, so a close before it reports the current epoch time in
     * milliseconds as RemainTime.
     */
    private static long popupTime = 0;

    public static void clickPopupView(int location
            , int popupKey
            , int crossSegmentId
            , long historyId
            , long segmentId
            , int todayOption
            , int viewOrder
            , int contentsType
            , int clickType
            , String productCode
            , String trackingId) {

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("GameCode", Configuration.getGameCode());
        data.put("Location", location);
        data.put("PopupKey", popupKey);
        data.put("CrossSegmentId", crossSegmentId);
        data.put("HistoryId", historyId);
        data.put("SegmentId", segmentId);
        data.put("today_option", todayOption);
        data.put("view_order", viewOrder);
        data.put("contents_type", contentsType);
        data.put("click_type", clickType);
        data.put("productCode", productCode);
        data.put("trackingId", trackingId);

        // Clicks use event code 16, closes 15 and shows 32 under the same category.
        LogImpl.getInstance().sendPlatformLog(PROMOTION, 16, data);
    }

    public static void closePopupView(int location
            , int popupKey
            , int crossSegmentId
            , long historyId
            , long segmentId
            , int todayOption
            , int viewOrder
            , int contentsType
            , int closeType
            , String trackingId) {

        long endTime = System.currentTimeMillis();
        // A popup shown at 10,000 ms and closed at 13,500 ms reports RemainTime 3500.
        long remainTime = endTime - popupTime;

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("GameCode", Configuration.getGameCode());
        data.put("RemainTime", remainTime);
        data.put("Location", location);
        data.put("PopupKey", popupKey);
        data.put("CrossSegmentId", crossSegmentId);
        data.put("HistoryId", historyId);
        data.put("SegmentId", segmentId);
        data.put("today_option", todayOption);
        data.put("view_order", viewOrder);
        data.put("contents_type", contentsType);
        data.put("close_type", closeType);
        data.put("trackingId", trackingId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 15, data);
    }


    public static void impression(final Context context, final int adKey, final String targetGameCode, final String playerId) {
        // The lock covers starting the advertising-id request; whether the callback runs inside it
        // depends on when Utils invokes it.
        synchronized (PromotionLog.class) {
            Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
                @Override
                public void onReceived(String advertisingId) {
                    // The received advertisingId is not passed along; makeAttributionLog asks
                    // Utils for the id again.
                    Map data = makeAttributionLog(context, adKey, targetGameCode, playerId);
                    LogImpl.getInstance().sendPlatformLog(ATTRIBUTION, 1, data);
                }
            });
        }
    }

    private static Map<String, Object> makeAttributionLog(Context context, int adKey, String targetGameCode, String playerId) {
        Map<String, Object> data = new HashMap<>();
        data.put("GameCode", Configuration.getGameCode());
        // An adKey of 0 leaves the ADKey field out rather than sending 0.
        if (adKey != 0) {
            data.put("ADKey", adKey);
        }
        data.put("TargetGameCode", targetGameCode);
        data.put("UserID", playerId);

        String value = Utils.getAndroidID(context);
        data.put("DeviceKey", value);

        // Called with no callback, the return value of getAdvertisingId becomes PlatformADID.
        value = Utils.getAdvertisingId(context, null);
        data.put("PlatformADID", value);

        return data;
    }


    public static void sendNewVersion(String name, String version, String gameCode) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("kitName", name);
        data.put("version", version);
        data.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, data);
    }


    /**
     * Only records the start time that closePopupView measures from; nothing is sent.
     */
    public static void showPopupView() {
        popupTime = System.currentTimeMillis();
    }

    /**
     * Sends the shown event but leaves popupTime alone, so showPopupView() must also be called for
     * RemainTime to count from the show.
     */
    public static void showPopupView(int location
            , int popupKey
            , int crossSegmentId
            , long historyId
            , long segmentId
            , int todayOption
            , int viewOrder
            , int contentsType
            , String trackingId) {

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("GameCode", Configuration.getGameCode());
        data.put("Location", location);
        data.put("PopupKey", popupKey);
        data.put("CrossSegmentId", crossSegmentId);
        data.put("HistoryId", historyId);
        data.put("SegmentId", segmentId);
        data.put("today_option", todayOption);
        data.put("view_order", viewOrder);
        data.put("contents_type", contentsType);
        data.put("trackingId", trackingId);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 32, data);
    }
}
