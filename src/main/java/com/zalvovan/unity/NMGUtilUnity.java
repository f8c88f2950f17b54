/*
 * Static wrappers that log each call and return Util's device key and time zone string unchanged,
 * giving the Unity side plain static entry points.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Util;

public class NMGUtilUnity {
	
	private final static String TAG = NMGUtilUnity.class.getSimpleName();
	
	public static String nmg_util_getNMDeviceKey(){
		Log.i(TAG, "nmg_util_getNMDeviceKey");
		
		return Util.getNMDeviceKey();
	}
	
	public static String nmg_util_getTimeZone(){
		Log.i(TAG, "nmg_util_getTimeZone");
		
		return Util.getTimeZone();
	}

}
