package com.zalvovan.uiview.gamereview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

/**
 * DeepLinkManager 클래스. DeepLink관련 기능을 사용할 수 있다.
 */
public class GameReviewDeepLinkManager {
    private static final String TAG = GameReviewDeepLinkManager.class.getName();

    /**
     * 리워드 보상을 지급 받을 때 사용하는 Deeplink 생성
     *
     * @return 리워드 보상 URI
     */
    public static Uri getRewardedUri() {
        Uri.Builder builder = new Uri.Builder();
        // The result has the form nm<gameCode>://app.event.manager/purchase?resultCode=0. For
        // example, game code "abc" gives scheme "nmabc".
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

    /**
     * 입력된 URI 정보를 통해 Deeplink 동작을 처리
     *
     * @param uri Deeplink URI
     */
    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // Started from the application context, not from an Activity, which Android allows
        // only for a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        Context context = ActivityManager.getInstance().getApplicationContext();

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
