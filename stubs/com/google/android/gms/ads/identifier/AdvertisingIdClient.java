/*
 * STAND-IN for Google Play services' ads-identifier library
 * (com.google.android.gms:play-services-ads-identifier), which asks the Play services app for the
 * advertising ID. This machine has no such app: the ID comes from the device's Settings.Secure
 * "advertising_id" (and "limit_ad_tracking") when set, else from an ID made once and kept in the
 * app's preferences, as the Play services app keeps one per device.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /** Blocking, like the real call; must not run on the main thread. */
    public static Info getAdvertisingIdInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        boolean limited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
        if (id == null || id.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("gms.ads.identifier", Context.MODE_PRIVATE);
            id = prefs.getString("adid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("adid", id).commit();
            }
        }
        return new Info(id, limited);
    }
}
