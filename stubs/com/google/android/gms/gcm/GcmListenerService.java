/*
 * STAND-IN: Google Cloud Messaging's GcmListenerService (play-services-gcm, not served here; on a
 * device the Play services app receives the pushes and hands each one to this service). It
 * delivers nothing by itself: a test or the example calls onMessageReceived(from, data) on the
 * service with a message, as the Play services app would. As the real one, a start with the
 * "com.google.android.c2dm.intent.RECEIVE" action hands the intent's extras ("from" taken out) to
 * onMessageReceived; here on the calling thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    /** Called with the sender ID (or topic) and the message's data for each received message. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
