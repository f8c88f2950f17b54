/*
 * Holds at most one process-wide screen wake lock in a static field: wakeLock acquires one only
 * when none is held, and releaseWakeLock releases it and clears the field so it can be taken
 * again.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.PowerManager;

public class AlarmWakeLock 
{	
	private static final String TAG = "Zalvovan.AlarmWakeLock";

	private static PowerManager.WakeLock wakeLock;

	public static void releaseWakeLock() 
	{
		if (wakeLock != null) 
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	public static void wakeLock(Context context) 
	{
		if (wakeLock != null) 
			return;

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
		wakeLock.acquire();
	}

}
