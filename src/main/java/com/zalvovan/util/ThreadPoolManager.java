/*
 * Holds one shared executor. The nested holder class is initialized on the first getInstance call,
 * and that builds the pool; JVM class initialization makes sure it is built only once.
 */
package com.zalvovan.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One shared pool for the SDK's background work (logs, uploads, channel look-ups).
 */
public class ThreadPoolManager {
    private static class ThreadPoolManagerHolder {
        static final ThreadPoolManager instance = new ThreadPoolManager();
    }

    private final ThreadPoolExecutor threadPool;

    public static ThreadPoolManager getInstance() {
        return ThreadPoolManagerHolder.instance;
    }

    private ThreadPoolManager() {
        // Both the core and the maximum size are four, and the queue has no bound, so a fifth task
        // waits in the queue rather than adding a thread or being rejected.
        threadPool = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread thread = new Thread(r, "ZalvovanPool");
                    // Daemon threads let the process exit while pool work is still queued or
                    // running.
                    thread.setDaemon(true);
                    return thread;
                });
        // Idle core threads end after 30 seconds, so an unused pool holds no threads.
        threadPool.allowCoreThreadTimeOut(true);
    }

    public ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }
}
