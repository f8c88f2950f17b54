/*
 * STAND-IN: the Facebook SDK's app-events logger; it records which application was activated.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private static String activatedApplicationId;

    public static void activateApp(Application application, String applicationId) {
        activatedApplicationId = applicationId;
    }

    public static String getActivatedApplicationId() {
        return activatedApplicationId;
    }
}
