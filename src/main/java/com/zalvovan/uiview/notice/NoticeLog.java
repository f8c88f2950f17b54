package com.zalvovan.uiview.notice;

import com.zalvovan.uiview.common.CommonWebViewLog;

public class NoticeLog {

    /** The new-version log, as the other web views send it. */
    public static void sendNewVersion(String kitName, String kitAppInfo, String gameCode) {
        CommonWebViewLog.sendNewVersion(kitName, kitAppInfo, gameCode);
    }
}
