/*
 * Builds deep-link URIs for the promotion flow and dispatches them. Internal links use the scheme
 * "nm" plus the configured game code, an authority naming the target (a callback name, "iap" or
 * "app.event.manager") and a path naming the action. startDeepLink routes URIs with that scheme
 * into the app's ActivityManager and hands any other scheme to the system as an ACTION_VIEW
 * intent.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

public class PromotionDeepLinkManager {

    private static final String TAG = PromotionDeepLinkManager.class.getCanonicalName();


    /**
     * appendQueryParameter adds rather than replaces: "page?a=1" with callback "done" becomes
     * "page?a=1&callback=done", and an existing callback parameter would stay alongside.
     */
    public static Uri appendCallback(String url, String callback) {
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("callback", callback);
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }


    public static Uri appendClose(String url) {
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("close", "promotion");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }


    public static Uri getCallbackUri(String callback) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(callback);
        builder.path("callback");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }


    public static Uri getCloseUri(String callback) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority(callback);
        builder.path("close");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }


    /**
     * Produces nm<gameCode>://iap/purchase with product, popup key and tracking id, plus fixed
     * type and purchaseResult values, in that parameter order.
     */
    public static Uri getPurchaseUri(String trackingId, String productCode, int popupKey) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(getScheme());
        builder.authority("iap");
        builder.path("purchase");
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("popupKey", String.valueOf(popupKey));
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("type", "PR");
        builder.appendQueryParameter("purchaseResult", "promotion");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }


    public static Uri getRewardedUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");
        Uri uri = builder.build();
        Log.i(TAG, uri.toString());

        return uri;
    }


    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }


    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        String scheme = uri.getScheme();
        // Links with the app's own scheme go straight to ActivityManager.onNewIntent instead of
        // being started through the system.
        if (scheme.equals(PromotionDeepLinkManager.getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            try {
                // Starting from the application context needs the FLAG_ACTIVITY_NEW_TASK set
                // above; a target that cannot be found only prints its ActivityNotFoundException.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

    }
}
