package com.zalvovan.uiview.gamereview;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the game review kit, in the form of the other kits' logs (CouponLog,
 * CustomerSupportLog). The detail ids under PROMOTION follow those already taken (6 coupon, 24
 * consult).
 */
public class GameReviewLog {

    public final static int SDK_VERSION = 6;
    public final static int PROMOTION = 102;

    /** Detail id of "the ask-review dialog was shown". */
    public final static int SHOW_REVIEW_VIEW = 25;
    /** Detail id of "the store or review page came back with an error, no reward". */
    public final static int REWARD_FAIL = 26;

    public static void sendNewVersion(String kitName, String kitAppInfo, String gameCode) {
        Map<String, Object> map = new HashMap<>();

        map.put("kitName", kitName);
        map.put("version", kitAppInfo);
        map.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map);
    }

    public static void showReviewView() {
        Map<String, Object> map = new HashMap<>();

        map.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, SHOW_REVIEW_VIEW, map);
    }

    public static void rewardFail() {
        Map<String, Object> map = new HashMap<>();

        map.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, REWARD_FAIL, map);
    }
}
