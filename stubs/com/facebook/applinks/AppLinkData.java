/*
 * STAND-IN: the Facebook SDK's deferred app link. The local Facebook account followed no ad to
 * this app, so the fetch answers null (no deferred link), on a worker thread as the SDK does.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        if (context == null || completionHandler == null) {
            throw new IllegalArgumentException("context and completionHandler must not be null");
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(null);
            }
        }, "AppLinkData");
        worker.setDaemon(true);
        worker.start();
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
