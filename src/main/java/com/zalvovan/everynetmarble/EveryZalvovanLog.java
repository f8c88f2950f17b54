package com.zalvovan.everynetmarble;

import com.zalvovan.log.ZalvovanLog;

/**
 * The EveryZalvovan kit's platform log: the version log ZalvovanLog already sends.
 */
public class EveryZalvovanLog {
    private EveryZalvovanLog() {}

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        ZalvovanLog.sendNewVersion(kitName, version, gameCode);
    }
}
