/*
 * STAND-IN: Play Integrity's factory (com.google.android.play.core.integrity), which is not to be
 * had here: the real API asks the Play Store and Play services apps of a device. It makes a
 * LocalIntegrityManager.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    public static IntegrityManager create(Context context) {
        return new LocalIntegrityManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
