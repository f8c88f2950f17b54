/*
 * Keeps one lazily created wrapper around a single Volley RequestQueue. add passes each request to
 * that queue, which is built on the first call from ActivityManager's application context.
 */
package com.zalvovan.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalvovan.core.ActivityManager;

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

    /**
     * Synchronized, so two first calls cannot each build a queue.
     */
    private synchronized RequestQueue queue() {
        if (queue == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            // Without a context this throws instead of building a queue. The field stays null, so
            // a later call tries again.
            if (context == null) {
                throw new IllegalStateException("no application context yet: call Session.createSession first");
            }
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    public <T> Request<T> add(Request<T> request) {
        return queue().add(request);
    }
}
