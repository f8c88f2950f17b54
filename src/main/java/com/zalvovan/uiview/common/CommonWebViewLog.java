package com.zalvovan.uiview.common;

import com.zalvovan.uiview.coupon.CouponLog;

public class CommonWebViewLog {

    /** The kit's new-version log (platform log 6/1), the one CouponLog sends. */
    public static void sendNewVersion(String kitName, String kitAppInfo, String gameCode) {
        CouponLog.sendNewVersion(kitName, kitAppInfo, gameCode);
    }
}
