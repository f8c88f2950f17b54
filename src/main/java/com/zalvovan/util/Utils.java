/*
 * Static Android helpers for device, network and telephony queries, manifest meta-data and
 * resource-id lookups, hashing, time-zone strings, WebView cookie clearing, and recursive
 * conversion between org.json values and Java maps and lists. Many methods turn a null context or
 * a failed lookup into a default value (null, 0, false, "" or "NONE"). The only shared state is
 * the advertising-id cache. getAdvertisingId fills three volatile fields from a background handler
 * thread and persists them through UtilsDataManager. getIsLimitAdTrackingEnabled reads that cache
 * once it is marked filled. fromJson, toMap and toList call one another to reduce nested JSON to
 * plain Java values.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zalvovan.Log;
import com.zalvovan.storage.UtilsDataManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * Receives an advertising id from getAdvertisingId: an empty string when the Plus class is
     * absent, or the fetched id, delivered on the background handler thread.
     */
    public interface AdvertisingIdCallback
    {
        void onReceived(String _advertisingId);
    }
    
    /**
     * Fully qualified name of a library class, which containsClass can probe to tell whether that
     * library is on the classpath.
     */
    public static final String GooglePlusClassName = "com.google.android.gms.plus.Plus";
    
    static final String TAG = "Utils";

    /**
     * A null context or permission gives false. Otherwise the application context is asked whether
     * the calling process or this app holds the permission, and only PERMISSION_GRANTED counts.
     */
    public static boolean checkPermission(Context context, final String permission)
    {
        if(null == context)
            return false;
        
        if(null == permission)
            return false;
        
        int result = context.getApplicationContext().checkCallingOrSelfPermission(permission); 
        return result == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Expires the sign-in cookies for three base domains, each with and without a leading dot. The
     * work is posted to the UI thread, so this returns before any cookie is touched; a null
     * activity does nothing.
     */
    @SuppressWarnings("static-access")
    public static void clearEveryZalvovanCookies(final Activity context)
    {
    	if ( null == context)
    		return;
    	context.runOnUiThread(new Runnable() {
            public void run() {
                setCookie(context, ".zalvovan.net");
                setCookie(context, "zalvovan.net");
                setCookie(context, ".zalvovan.com");
                setCookie(context, "zalvovan.com");
                setCookie(context, ".zalvovan.com.cn");
                setCookie(context, "zalvovan.com.cn");
            }
        });
    }

    /**
     * Class.forName also initializes the class, and only ClassNotFoundException becomes false, so
     * an error raised while linking or initializing the class propagates to the caller.
     */
    public static boolean containsClass(String className)
    {
        try
        {
            Class.forName(className);
            return true;
        }
        catch (ClassNotFoundException e)
        {
        	return false;
        }
    }
    
    /**
     * Only the first character is uppercased and the rest is kept as is. Null or empty gives "",
     * and a string whose first letter is already uppercase comes back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
          return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
      }
    
    public static int dpToPixel(float dp, Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The scale is densityDpi over the 160 dpi baseline, and the product is truncated, not
        // rounded. At 480 dpi the scale is 3.0, so 10.5 dp gives 31.5 and returns 31.
        float fpixels = metrics.densityDpi  / 160f;
        return (int)(dp * fpixels);
    }
    
    /**
     * Converting to Java object from JSON object
     * @param jsonObj
     * @return
     * @throws JSONException
     */
    private static Object fromJson(Object jsonObj) throws JSONException
    {
        // JSONObject.NULL, org.json's marker for a JSON null, becomes Java null. Objects and
        // arrays recurse through toMap and toList, and strings, numbers and booleans pass through
        // unchanged.
        if(jsonObj == JSONObject.NULL)
        {
            return null;
        }
        else if( jsonObj instanceof JSONObject)
        {
            return toMap((JSONObject) jsonObj);
        }
        else if( jsonObj instanceof JSONArray)
        {
            return toList((JSONArray) jsonObj);
        }
        else
        {
            return jsonObj;
        }
    }
    
    public static Map<String, String> getAcceptLanguage()
    {
    	Map<String, String> map = new HashMap<String, String>();
    	Locale locale = Locale.getDefault();
    	// Built from the default locale and lowercased with it: language "en" and country "US"
    	// give "en-us", while a locale with no country gives "en-" with a trailing hyphen.
    	String acceptLanguage = new StringBuffer().append(locale.getLanguage()).append("-").append(locale.getCountry()).toString().toLowerCase(locale);
    	map.put("Accept-Language", acceptLanguage);
    	return map;
    }
    
    /**
     * Name given to each background thread that getAdvertisingId starts.
     */
    static final String getAdvertisingIdThreadName = "getAdvertisingIdThread";
    
    /**
     * Last id delivered by the handler. It is volatile because the handler thread writes it and
     * callers on other threads read it, and it only counts once isGetAdId is true.
     */
    static volatile String advertisingId = new String();
    
    /**
     * isGetAdId becomes true when a fetch completes and is never reset here, so later calls answer
     * from the cache. isLimitAdTrackingEnabled holds the flag from that same fetch.
     */
    static volatile boolean isGetAdId, isLimitAdTrackingEnabled;
    
    /**
     * Has three outcomes. Without the Plus class, the callback gets "" and null is returned. After
     * a completed fetch, the cached id is returned and also passed to the callback on the caller's
     * thread. Otherwise a background fetch is started and the method returns at once, while the
     * callback fires later on the background thread.
     */
    public static String getAdvertisingId(final Context context, final AdvertisingIdCallback callback)
    {
    	if( false == containsClass("com.google.android.gms.plus.Plus"))
    	{
    		if( null != callback)
            	callback.onReceived(new String());
            
    		return null;
    	}
    	
    	if( true == isGetAdId )
    	{
    		if( null != callback)
            	callback.onReceived(advertisingId);
    		
    		return advertisingId;
    	}
    	
    	// A new thread is started for each uncached call. Its looper runs the handler, and the
    	// thread ends only when the callback below quits it.
    	HandlerThread hThread = new HandlerThread(getAdvertisingIdThreadName, Process.THREAD_PRIORITY_BACKGROUND);
    	hThread.start();
    	
    	// A final copy lets the anonymous callback reach the thread so it can quit it.
    	final HandlerThread finalThread = hThread;
    	
		AdvertisingIdHandler advertisingIdHandler = new AdvertisingIdHandler(hThread.getLooper(), context, new AdvertisingIdHandler.AdvertisingIdCallback() {
			@Override
			public void onReceived(String _advertisingId, boolean _isLimitAdTrackingEnabled) {
				// The id and the limit flag are written before isGetAdId. Since all three are
				// volatile, a thread that reads isGetAdId as true also sees these two values.
				advertisingId = _advertisingId;
				isLimitAdTrackingEnabled = _isLimitAdTrackingEnabled;
            	// These persisted copies are what uncached calls return, and what
            	// getIsLimitAdTrackingEnabled falls back on before a fetch completes in this
            	// process.
            	UtilsDataManager.setAdvertisingId(context, _advertisingId);
            	UtilsDataManager.setIsLimitAdTrackingEnabled(context, _isLimitAdTrackingEnabled);
            	
            	isGetAdId = true;
            	if( null != callback)
            		callback.onReceived(_advertisingId);
            	
            	finalThread.quit();
			}
		});
		
		// This only enqueues the message; the fetch itself runs on the background looper.
		advertisingIdHandler.sendEmptyMessage(0);
        
        // Returns the stored id until the handler delivers a fresh one
        String storedAdvertisingId = UtilsDataManager.getAdvertisingId(context);
    	
    	return storedAdvertisingId;
    }
    
    /**
     * Returns the Settings.Secure ANDROID_ID. A null context logs an error and gives null.
     */
    public static String getAndroidID(Context context)
    {
    	if ( null == context)
    	{
    		Log.e(TAG, "getAndroidID. context is null");
    		return null;
    	}
    	
    	String android_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	return android_id;
    }
    
    public static int getAnimId(Context context, String rid)
    {
        // Resolves an anim resource by name in this app's package. getIdentifier returns 0 when no
        // such resource exists, and a null context throws.
        return context.getResources().getIdentifier(rid, "anim", context.getPackageName());
    }
    
    /**
     * Returns this package's versionName. A null context or a failed package lookup gives "", and
     * versionName itself may be null if the manifest declares none.
     */
    public static String getAppVersion(Context context)
    {
    	String appVersion = "";
    	
    	if (context == null)
    	{
    		return appVersion;
    	}
    	
    	PackageInfo packageInfo = null;
    	try
        {
			packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			appVersion = packageInfo.versionName;
		}
        catch (PackageManager.NameNotFoundException e)
        {
			e.printStackTrace();
		}
    	
    	return appVersion;
    }
    
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used.
        // Otherwise the string resource is resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
    
    /**
     * Maps the radio network type to a generation label. Any type not listed, including unknown
     * types and types newer than LTE, falls to "unknown". A null context gives null.
     */
    public static String getCellularKind(Context context)
    {
        if ( null == context)
            return null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        switch( telephonyManager.getNetworkType() )
        {
            // 4G
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
                
            // 3G
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            {
                return "3G";
            }
                
            // 2G
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            {
                return "2G";
            }
            
            default:
            {
                return "unknown";
            }
        }
    }
    
    /** Whether name is a JavaScript function name, plain or dotted, to call from a page URL. */
    public static boolean isCallbackName(String name) {
        // matches needs the whole string to fit. Each dotted segment starts with a letter,
        // underscore or dollar sign, followed by those or digits. "app.onDone" and "$cb" pass,
        // while "", "1cb", "a..b", "a.b." and "cb();" fail.
        return name != null && name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    /**
     * Only the first clip item is read. No clip, zero items, or a first item without text (for
     * example a URI) gives null. The context must not be null.
     */
    public static String getClipData(Context context)
    {
    	ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    	if( clipboard.hasPrimaryClip())
    	{
    		ClipData cData = clipboard.getPrimaryClip();
    		int clipCount = cData.getItemCount();
    		if( clipCount > 0 && cData.getItemAt(0).getText() != null )
    			return cData.getItemAt(0).getText().toString();
    	}
    	
    	return null;
    }
    
    static public long getCurrentTimeMillis()
    {
        // Reads the wall clock while holding the Utils.class monitor. The value is milliseconds
        // since the epoch and can jump when the device clock is changed.
        synchronized (Utils.class)
        {
            return System.currentTimeMillis();
        }
    }
    
    public static String getDeviceModelName()
    {
    	final String manufacturer = Build.MANUFACTURER;
    	final String model = Build.MODEL;
    	// When the model already begins with the manufacturer, the model is used alone so the
    	// maker is not doubled. Manufacturer "abc" with model "abc 5" gives "Abc 5", and model
    	// "Z5" gives "Abc Z5". startsWith is case-sensitive, so "ABC 5" would yield "Abc ABC 5".
    	if (model.startsWith(manufacturer))
    	{
    		return capitalize(model);
    	}
    	else
    	{
    		return capitalize(manufacturer) + " " + model;
    	}
    }
    
    public static int getDrawableId(Context context, String drawableName)
    {
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }
    
    /**
     * Digests the signature bytes with "SHA" (SHA-1) and Base64-encodes them with flag 0. That
     * default mode ends the output with a newline. An empty signature array or any exception gives
     * null.
     */
    public static String getFacebookKeyHash(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if( info.signatures.length <= 0 )
                return null;
        
            // Only the first signature is hashed
            for (Signature signature: info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                
                return new String(Base64.encode(md.digest(), 0)); 
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public static int getIconResourceID(Context context){
        // The app icon's resource id from the application info, or 0 when none is declared.
        return context.getApplicationContext().getApplicationInfo().icon;
    }
    
    /**
     * Prefers the in-memory flag once a fetch has completed in this process, and falls back to the
     * persisted value before that.
     */
    public static boolean getIsLimitAdTrackingEnabled(Context context)
    {
    	if( true == isGetAdId )
    		return isLimitAdTrackingEnabled;
    	
    	return UtilsDataManager.getIsLimitAdTrackingEnabled(context);
    }
    
    public static int getLayoutId(Context context, String rid)
    {
        return context.getResources().getIdentifier(rid, "layout", context.getPackageName());
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and renders each of the 16 digest bytes as two uppercase hex
     * digits, 32 characters in all. Null or empty input is logged and gives null.
     */
    public static String getMD5Digest(String input)
    {
        if(TextUtils.isEmpty(input))
        {
           Log.e(TAG, "input is null or empty");
           return null;
        }
      
        try
        {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] bMD5 = m.digest(input.getBytes("UTF-8"));
           
            StringBuilder sb = new StringBuilder();  
            for(int nIdx = 0; nIdx < bMD5.length; nIdx++)
            {  
                // Masking with 0xff maps the signed byte to 0..255 before the base-16 conversion.
                // Byte -1 becomes 255, "ff", and byte 10 becomes "a", which the check below pads
                // to "0a" so every byte keeps two digits.
                String x = Integer.toString(0xff & bMD5[nIdx], 0x10);  
                if(0x01 == x.length()) 
                {  
                    sb.append('0');  
                }  
                sb.append(x);  
            }  
      
            String digest = sb.toString().toUpperCase(Locale.ENGLISH);
            return digest;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }  
        
        return null;
    }
    
    public static Map<String, Object> getMap(JSONObject jsonObject, String name) throws JSONException
    {
        // Throws JSONException if the key is missing or its value is not an object. Nested values
        // are converted recursively by toMap.
        JSONObject jsonMap = jsonObject.getJSONObject(name);
        return toMap(jsonMap);
    }
    
    /**
     * Reads a boolean from the application's manifest meta-data. A missing key, a value of another
     * type, no meta-data bundle or a failed package lookup all give false. A null context logs an
     * error and gives false.
     */
    public static boolean getMetaDataBoolean(Context context, String key)
    {
        if ( null == context)
        {
            Log.e(TAG, "getMetaDataBoolean. context is null");
            return false;
        }
        
        boolean value = false;
        
        try
        {
            final ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            if( null != ai.metaData )
            {
                value = ai.metaData.getBoolean(key);
                Log.v(TAG, "getMetaDataBoolean. value : " + value);
            }
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return value;
    }
    
    /**
     * Same lookup as getMetaDataBoolean but for an int. Every failure case, including a missing
     * key, gives 0, so 0 cannot be told apart from a declared zero.
     */
    public static int getMetaDataInteger(Context context, String key)
    {
        if ( null == context)
        {
            Log.e(TAG, "getMetaDataInteger. context is null");
            return 0;
        }
        
        int value = 0;
        
        try
        {
            final ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            if( null != ai.metaData )
            {
                value = ai.metaData.getInt(key);
                Log.v(TAG, "getMetaDataInteger. value : " + value);
            }
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return value;
    }
    
    /**
     * Same lookup for a String, defaulting to null. A manifest value stored as a number or boolean
     * is not a String, so Bundle.getString also returns null for it.
     */
    public static String getMetaDataString(Context context, String key)
    {
        if ( null == context)
        {
            Log.e(TAG, "getMetaDataString. context is null");
            return null;
        }
        
        String value = null;
        
        try
        {
            final ApplicationInfo ai = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            if( null != ai.metaData )
            {
                value = ai.metaData.getString(key);
                Log.v(TAG, "getMetaDataString. "+key+" : " + value);
            }
        } 
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return value;
    }
    
    /**
     * Returns the line number reported through TelephonyManager, which may be null or empty
     * depending on the SIM. A null context gives null.
     */
    public static String getMobileNumber(Context context)
    {
        if ( null == context)
            return null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        return telephonyManager.getLine1Number();
    }
    
    /**
     * Mobile is checked before Wi-Fi, so a device with both up reports "WWAN", and CONNECTING
     * counts the same as CONNECTED. A null context or manager, or neither network active, gives
     * "NONE".
     */
    public static String getNetwork(Context context)
    {
        if( null == context )
        {
            Log.w(TAG, "context is null");
            return "NONE";
        }
        
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( null == connectivityManager )
        {
            Log.w(TAG, "connectivityManager is null");
            return "NONE";
        }
            
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
        if( null != mobile )
        {
            NetworkInfo.State state = mobile.getState();
            if( null != state && (NetworkInfo.State.CONNECTED == state || NetworkInfo.State.CONNECTING == state))
            {
                return "WWAN";
            }
        }
        
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if( null != wifi )
        {
            NetworkInfo.State state = wifi.getState();
            if( null != state && (NetworkInfo.State.CONNECTED == state || NetworkInfo.State.CONNECTING == state))
            {
                return "WIFI";
            }
        }

        return "NONE";
    }
    
    /**
     * Returns the operator name from TelephonyManager, or null for a null context.
     */
    public static String getNetworkOperater(Context context)
    {
        if ( null == context)
            return null;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        return telephonyManager.getNetworkOperatorName();
    }
    
    /**
     * Generic lookup by resource type and name in this app's package. Unlike getAnimId and the
     * other typed helpers, a null argument here gives 0 instead of throwing.
     */
    public static int getResourceId(Context context, String type, String id)
    {
        if( null == context)
            return 0;
        
        if( null == type)
            return 0;
        
        if( null == id)
            return 0;
        
        return context.getResources().getIdentifier(id, type, context.getPackageName());
    }
    
    public static String getScreenSize(Context context)
    {
    	if ( null == context)
    	{
    		Log.e(TAG, "getScreenSize. context is null");
    		return new String();
    	}
        // Formats the default display's pixel size as "width, height", for example "1080, 1920". A
        // null context logs an error and gives an empty string.
        WindowManager wmgr = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wmgr.getDefaultDisplay().getMetrics(metrics);
        
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        
        StringBuffer sb = new StringBuffer();
        sb.append(width);
        sb.append(", ");
        sb.append(height);
        
    	return sb.toString();
    }
    
    public static int getStringId(Context context, String rid)
    {
        return context.getResources().getIdentifier(rid, "string", context.getPackageName());
    }
    
    /**
     * Theme resource id declared on the application element. It is 0 when none is set, the context
     * is null or the package lookup fails.
     */
    public static int getTheme(Context context) {
        if( null == context) return 0;
        int theme = 0;
        try {
                PackageManager pkgmanager = context.getPackageManager();
                String pkgname = context.getPackageName();
                PackageInfo pkginfo = pkgmanager.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
                theme = pkginfo.applicationInfo.theme;
        }
        catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }

        return theme;
}
    
    public static long getTime(String buildTime)
    {
        Date toDate = null;
        // The zone must be a numeric offset such as "+0900". Text that fails to parse is printed
        // and gives 0, which reads the same as the epoch itself.
        SimpleDateFormat toDateParseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        
        try
        {
            toDate = toDateParseFormat.parse(buildTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        
        return (toDate == null ? 0 : toDate.getTime());
    }
    
    public static String getTimeZone()
    {
        // The Calendar's GMT zone does not reach the formatter, which uses the default zone. So
        // "Z" produces the local offset at this instant, including daylight saving: "+0900" is
        // split into "GMT+09:00".
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());

        SimpleDateFormat GMTSimpleDateFormat = new SimpleDateFormat("Z", Locale.US);
        String sGMTSimpleDateFormat = GMTSimpleDateFormat.format(time.getTime());
        
        return "GMT" + sGMTSimpleDateFormat.substring(0, 3) + ":" + sGMTSimpleDateFormat.substring(3,5);
    }
    
    /**
     * Same local offset without the GMT prefix: "+0900" becomes "+09:00" and "-0330" becomes
     * "-03:30".
     */
    public static String getTimeZoneOnLog()
    {
        Calendar mCalendar = Calendar.getInstance();
        Date now = mCalendar.getTime();
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("Z", Locale.US);
        String sSimpleDateFormat = localSimpleDateFormat.format(now);
        
        return sSimpleDateFormat.substring(0, 3) + ":" + sSimpleDateFormat.substring(3);
    }
    
    public static int getViewId(Context context, String rid)
    {
        return context.getResources().getIdentifier(rid, "id", context.getPackageName());
    }
    
    /**
     * Builds a VIEW intent for the parsed URI and reports whether at least one activity resolves
     * it. A null context or scheme gives false.
     */
    public static boolean isAvailableIntent(Context context, final String scheme)
    {
        if( null == context)
            return false;
        
        if( null == scheme)
            return false;
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        
        if(null == list)
            return false;
            
        return list.size() > 0;
    }
    
    public static boolean isEmptyObject(JSONObject jsonObject)
    {
        // org.json's names() returns null when the object has no keys, so this is true only for
        // {}. A null argument throws.
        return jsonObject.names() == null;
    }
    
    /**
     * Checks for a regular file directly under the app's private files directory; a directory of
     * that name counts as absent.
     */
    public static boolean isExistFile(Context context, String fileName)
    {
    	File checkFile = new File( context.getFilesDir(), fileName);
    	return checkFile.exists() && !checkFile.isDirectory();
    }
    
    /**
     * Any NameNotFoundException means not installed. The activity flag only widens the info
     * fetched, not the test.
     */
    public static boolean isInstalledPackage(Context context, String appPackage)
    {
        PackageManager pm = context.getPackageManager();
        
        try
        {
            pm.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    
    public static boolean isMainThread()
    {
        // A thread without a looper has a null myLooper, so it gets false; only the main thread
        // gives true.
        return Looper.getMainLooper() == Looper.myLooper();
    }
    
    /**
     * Expires each named cookie for the domain by writing an empty value with an expiry in the
     * past. It then drops expired entries, so the cookies vanish from the store rather than
     * lingering until the next read.
     */
    private static void setCookie(Context context, String domain)
    {
        CookieHelper.start(context);
        
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        
        try
        {
            cookieManager.setCookie(domain, "PublicToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "UserToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "PersistentToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "PersistentSignToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "MobileVerification=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "UserNumber=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "DisplayCn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "cn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            
            cookieManager.removeExpiredCookie();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        CookieSyncManager.getInstance().sync();
    }
    
    /**
     * Converting to JSON object from Java object
     * @param obj
     * @return
     */
    public static Object toJSON(Object obj)
    {
        // Each recursive call catches its own exceptions, so a failure fills only that level with
        // an empty JSONObject. For example, a Double.NaN value makes put throw, and its enclosing
        // map comes out as {}.
        try
        {
            // Map keys become strings via toString, and map values and Iterable elements are
            // converted recursively. Arrays, JSONObjects and scalars are returned unchanged.
            if(obj instanceof Map<?, ?>)
            {
                JSONObject json = new JSONObject();
                Map<?, ?> map = (Map<?, ?>) obj;
                
                for( Object key : map.keySet())
                {
                    json.put(key.toString(), toJSON(map.get(key)));
                }
                
                return json;
            }
            else if(obj instanceof Iterable<?>)
            {
                JSONArray list = new JSONArray();
                
                for( Object i : (Iterable<?>) obj)
                {
                    list.put(toJSON(i));
                }
                
                return list;
            }
            else
            {
                return obj;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return new JSONObject();
    }
    
    /**
     * Converting to List object from JSON object
     * @param array
     * @return
     * @throws JSONException
     */
    public static List<Object> toList(JSONArray array) throws JSONException
    {
        // Each element goes through fromJson, so a JSON null becomes a null entry and nested
        // structures become maps and lists, in the array's order.
        List<Object> result = new ArrayList<Object>();
        
        for(int i = 0 ; i < array.length() ; i++)
        {
            Object obj = fromJson(array.get(i));
            result.add(obj);
        }
        
        return result;
    }
    
    /**
     * Converting to Map object from JSON object
     * @param object
     * @return
     * @throws JSONException
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException
    {
        // The HashMap does not keep the JSON object's key order. Values go through fromJson, so a
        // JSON null is stored as a key mapped to null.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keysItr = object.keys();
        
        while(keysItr.hasNext())
        {
            String key = keysItr.next();
            Object value = object.get(key);
            map.put(key, fromJson(value));
        }
        
        return map;
    }
}
