package com.zalvovan.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.Log;

/**
 * Receives the alarm broadcast GCMIntentService sets for a reserved push ("C") at its reserved
 * time. The extras it put (title, alert, sound, pushImageFilePath, popupType,
 * pushPopupImageFilePath, url) go back to GCMIntentService as a received message, which posts the
 * notification (and the pop-up) as it does for an immediate push: they carry no reserveType, so
 * they are not reserved again.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ZalvovanS.Push";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.getBoolean("reservedPush", false)) {
            Log.w(TAG, "PushBroadcastReceiver: not a reserved push. ignored");
            return;
        }
        Log.d(TAG, "Reserved push time: " + extras.getString("alert"));

        Intent message = new Intent(context, GCMIntentService.class);
        message.setAction(GCMIntentService.INTENT_FROM_GCM_MESSAGE);
        message.putExtras(extras);
        context.startService(message);
    }
}
