package com.zalvovan.facebook;

import com.zalvovan.log.ZalvovanLog;

import java.util.Map;

/**
 * The Facebook kit's platform logs. Both are the ones ZalvovanLog already sends under the same
 * names, so they hand on to it.
 */
public class FacebookLog {
    private FacebookLog() {}

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        ZalvovanLog.sendNewVersion(kitName, version, gameCode);
    }

    public static void sendFacebookDeepLinkLog(Map<String, Object> params) {
        ZalvovanLog.sendFacebookDeepLinkLog(params);
    }
}
