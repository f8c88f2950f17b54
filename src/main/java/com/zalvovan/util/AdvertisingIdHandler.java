package com.zalvovan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

/**
 * Fetches the Google advertising ID on the looper it is given (a background thread; the call
 * blocks) and reports it once through the callback; "" and false when it cannot be had.
 */
public class AdvertisingIdHandler extends Handler {
    private static final String TAG = AdvertisingIdHandler.class.getSimpleName();

    public interface AdvertisingIdCallback {
        void onReceived(String adId, boolean isLimitAdTrackingEnabled);
    }

    private final Context context;
    private final AdvertisingIdCallback callback;

    public AdvertisingIdHandler(Looper looper, Context context, AdvertisingIdCallback callback) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        String id = "";
        boolean limited = false;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null && info.getId() != null) {
                id = info.getId();
                limited = info.isLimitAdTrackingEnabled();
            }
        } catch (Exception e) {
            Log.w(TAG, "advertising id not available: " + e);
        }
        if (callback != null) {
            callback.onReceived(id, limited);
        }
    }
}
