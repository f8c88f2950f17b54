/*
 * Builds deep-link Uris whose scheme comes from the configured game code and opens them with an
 * ACTION_VIEW intent. getRewardedUri yields a fixed result link: nm plus the game code, host
 * app.event.manager, path purchase, resultCode 0. getPurchaseUri builds a link on the nmiap scheme
 * carrying store, game, product, player and tracking data plus any cached network extension
 * values. startDeepLink hands either Uri to the system through the application context.
 */
package com.zalvovan.uiview.coupon;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Set;

public class CouponDeepLinkManager {

    private static final String TAG = CouponDeepLinkManager.class.getName();

//    ex) nm{gameCode}://app.event.manager/purchase?resultCode=0

    public static Uri getRewardedUri() {

        Uri.Builder builder = new Uri.Builder();

        builder.scheme(CouponDeepLinkManager.getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");

        Uri deeplink = builder.build();

        Log.i(TAG, deeplink.toString());

        return deeplink;
    }

    public static Uri getPurchaseUri(String trackingId, String productCode) {

        Uri.Builder builder = new Uri.Builder();

        builder.scheme(CouponDeepLinkManager.getIAPScheme());
        builder.authority("purchase");
        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("pMode", "WV");
        // Matches the authority and path built by getRewardedUri.
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");

        // Each cached key becomes one more parameter after the fixed ones; appendQueryParameter
        // never replaces, so a key equal to a fixed name appears twice.
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        if (keySet != null) {
            for (String key : keySet) {
                builder.appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key));
            }
        }

        String deliveryWorldID = SessionImpl.getInstance().getWorld();
        // worldId is added only when the session has a non-empty world.
        if (!TextUtils.isEmpty(deliveryWorldID)) {
            builder.appendQueryParameter("worldId", deliveryWorldID);
        }

        Uri deeplink = builder.build();

        Log.i(TAG, deeplink.toString());

        return deeplink;
    }

    public static String getScheme() {

        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme() {

        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static void startDeepLink( Uri deepLink) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Needed because the intent is started from the application context rather than an
        // activity, which Android rejects without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(deepLink);

        Context context = ActivityManager.getInstance().getApplicationContext();


        // When no app can handle the link, the exception is printed and the call returns without
        // telling the caller.
        try {

            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {

            e.printStackTrace();

            return;
        }
    }
}
