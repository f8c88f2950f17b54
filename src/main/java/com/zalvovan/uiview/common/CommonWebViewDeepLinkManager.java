package com.zalvovan.uiview.common;

import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.coupon.CouponDeepLinkManager;

/**
 * The deep links of the web views (CommonWebView; Notice through NoticeDeepLinkManager; the links
 * the Notice, Coupon and common pages follow). The scheme, purchase and reward links are
 * CouponDeepLinkManager's. startDeepLink hands the game's own links, nm&lt;gameCode&gt;://..., to
 * the kits in this process (ActivityManager.onNewIntent), as CustomerSupportDeepLinkManager does;
 * other schemes start an activity through CouponDeepLinkManager.startDeepLink.
 */
public class CommonWebViewDeepLinkManager {

    private static final String TAG = CommonWebViewDeepLinkManager.class.getName();

    public static String getScheme() {
        return CouponDeepLinkManager.getScheme();
    }

    /** nm&lt;gameCode&gt;://app.event.manager/purchase?resultCode=0 */
    public static Uri getRewardedUri() {
        return CouponDeepLinkManager.getRewardedUri();
    }

    /** nmiap&lt;gameCode&gt;://purchase?storeType=...&amp;productCode=... */
    public static Uri getPurchaseUri(String trackingId, String productCode) {
        return CouponDeepLinkManager.getPurchaseUri(trackingId, productCode);
    }

    /** nm&lt;gameCode&gt;://&lt;kit&gt;/close */
    public static Uri getCloseUri(String kit) {
        return new Uri.Builder().scheme(getScheme()).authority(kit).path("close").build();
    }

    /** nm&lt;gameCode&gt;://&lt;kit&gt;/callback */
    public static Uri getCallbackUri(String kit) {
        return new Uri.Builder().scheme(getScheme()).authority(kit).path("callback").build();
    }

    /** The link with close=&lt;kit&gt;: the kit it opens closes the web view of that kit first. */
    public static Uri appendClose(String url, String kit) {
        return Uri.parse(url).buildUpon().appendQueryParameter("close", kit).build();
    }

    /** The link with callback=&lt;kit&gt;: the kit it opens calls that kit back when it closes. */
    public static Uri appendCallback(String url, String callback) {
        return Uri.parse(url).buildUpon().appendQueryParameter("callback", callback).build();
    }

    public static void startDeepLink(Uri deepLink) {
        Log.i(TAG, "startDeepLink: " + deepLink);
        if (getScheme().equalsIgnoreCase(deepLink.getScheme())) {
            ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, deepLink));
        } else {
            CouponDeepLinkManager.startDeepLink(deepLink);
        }
    }
}
