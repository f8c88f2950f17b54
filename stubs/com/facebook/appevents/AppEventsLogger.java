/*
 * STAND-IN: the Facebook SDK's app-events logger; activating the app sends nothing here.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application, String applicationId) {
    }
}
