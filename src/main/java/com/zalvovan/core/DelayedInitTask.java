/*
 * Runnable that waits about one second, logs the platform SDK level, applies the configured
 * application locale and then fires the session's onInitialized callbacks on whatever thread runs
 * it.
 */
package com.zalvovan.core;

import android.os.Build;

import com.zalvovan.Log;

class DelayedInitTask implements Runnable {

    final SessionImpl session;

    DelayedInitTask(SessionImpl session) {
        this.session = session;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Log.v(SessionImpl.TAG, "Android sdk version : " + Build.VERSION.SDK_INT);

        ConfigurationImpl.getInstance().changeApplicationLocale();

        session.onInitialized();
    }
}
