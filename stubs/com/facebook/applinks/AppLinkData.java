/*
 * STAND-IN: the Facebook SDK's deferred app link: the link (an ad's) the local Facebook account
 * followed to an app before installing it, which a test's own call sets. The fetch answers it, or
 * null when the account followed none, on a worker thread as the SDK does.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    /** package name -> the link the local account followed to that app. */
    private static final Map<String, Uri> followedLinks = new HashMap<String, Uri>();

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** The local Facebook account followed this link to the app with this package. */
    public static synchronized void followLink(String packageName, Uri targetUri) {
        followedLinks.put(packageName, targetUri);
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        if (context == null || completionHandler == null) {
            throw new IllegalArgumentException("context and completionHandler must not be null");
        }
        final Uri followed;
        synchronized (AppLinkData.class) {
            followed = followedLinks.get(context.getPackageName());
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(followed == null ? null : new AppLinkData(followed));
            }
        }, "AppLinkData");
        worker.setDaemon(true);
        worker.start();
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
