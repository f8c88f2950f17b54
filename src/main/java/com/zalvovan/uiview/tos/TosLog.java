package com.zalvovan.uiview.tos;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the terms-of-service kit: the COPPA and buy-limit events TermsOfService sends
 * (401/1) and whatever the buy-limit page asks for through nmwebview/sendlog.
 */
public class TosLog {

    public final static int SDK_VERSION = 6;

    public static void send(int logId, int logDetailId, Map<String, Object> params) {
        LogImpl.getInstance().sendPlatformLog(logId, logDetailId, params);
    }

    public static void sendNewVersion(String kitName, String kitAppInfo, String gameCode) {
        Map<String, Object> map = new HashMap<>();

        map.put("kitName", kitName);
        map.put("version", kitAppInfo);
        map.put("gameCode", gameCode);

        send(SDK_VERSION, 1, map);
    }
}
