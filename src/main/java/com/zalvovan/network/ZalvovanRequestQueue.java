package com.zalvovan.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.zalvovan.core.ActivityManager;

import java.io.File;

/**
 * The SDK's one Volley queue, made from the application context on first use.
 */
public class ZalvovanRequestQueue {
    private static class ZalvovanRequestQueueHolder {
        static final ZalvovanRequestQueue instance = new ZalvovanRequestQueue();
    }

    private RequestQueue queue;

    public static ZalvovanRequestQueue getInstance() {
        return ZalvovanRequestQueueHolder.instance;
    }

    private ZalvovanRequestQueue() {}

    private synchronized RequestQueue queue() {
        if (queue == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("no application context yet: call Session.createSession first");
            }
            // As Volley.newRequestQueue builds it, but over UrlConnectionNetwork, which needs no
            // org.apache.http classes.
            queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new UrlConnectionNetwork());
            queue.start();
        }
        return queue;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue().add(request);
    }
}
