/*
 * Sends two platform log events through LogImpl, each as a type constant, a subtype number and a
 * map of named values.
 */
package com.zalvovan.uiview.coupon;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class CouponLog {

    /**
     * Type passed by sendNewVersion, always with subtype 1.
     */
    public final static int SDK_VERSION = 6;
    public final static int PROMOTION = 102;

    public static void sendNewVersion( String kitName, String kitAppInfo, String gameCode )
    {
        Map<String, Object> map = new HashMap<>();

        map.put("kitName", kitName);
        map.put("version", kitAppInfo);
        map.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, map );
    }

    /**
     * Uses subtype 6 under PROMOTION and reads the game code from Configuration rather than from
     * arguments.
     */
    public static void showCoupon() {

        Map<String, Object> map = new HashMap<>();

        map.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 6, map);
    }
}
