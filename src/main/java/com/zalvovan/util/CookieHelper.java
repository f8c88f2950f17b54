/*
 * Writes and erases WebView cookies through CookieManager, starting CookieSyncManager lazily and
 * calling sync after each change. The static isStart flag is shared by all methods: start creates
 * and starts the sync manager once, stop stops it, and every setter or clearer calls start when
 * the flag is false, so callers need not start it themselves. Cookies are written with the url
 * argument as both the target and the domain attribute and with a URL-encoded value. Erasing
 * rewrites each matching name with an empty value and a past expiry, then removes expired cookies.
 * The fixed-host variants repeat one operation over three hosts, each with and without a leading
 * dot.
 */
package com.zalvovan.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CookieHelper {

    /** class name */
    private static final String TAG = "CookieHelper";
    /** start flag */
    private static boolean isStart = false;

    /**
     * Have to call first
     *
     * @param context application context
     */
    public static void start(Context context) {
        // Returns early when already started, so createInstance and startSync are not issued a
        // second time.
        if (true == isStart) return;

        CookieSyncManager.createInstance(context).startSync();
        isStart = true;
    }

    /** stop */
    public static void stop() {
        if (!isStart) return;

        // getInstance relies on createInstance having run, which the isStart check guarantees on
        // this path.
        CookieSyncManager.getInstance().stopSync();
        isStart = false;
    }

    /**
     * Set one cookie
     *
     * @param context Context
     * @param url     url
     * @param name    key
     * @param value   value
     */
    public static void setCookie(Context context, String url, String name,
                                 String value) {
        if (null == context) {
            Log.e(TAG, "context is null");
            return;
        }
        if (!isStart)
            start(context);

        try {
            // Encoding keeps ';' and '=' inside the value from breaking the cookie string, e.g. 'a
            // b;c' becomes 'a+b%3Bc'.
            String encodedValue = URLEncoder.encode(value, "UTF-8");
            // The url argument also becomes the domain attribute, so callers in this class pass a
            // bare host name rather than a full URL.
            String cookieValue = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", name, encodedValue, url);
            CookieManager.getInstance().setCookie(url, cookieValue);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sync runs even when encoding or setCookie threw, flushing whatever cookies are currently
        // held.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * erase one cookie
     *
     * @param context Context
     * @param url     url
     * @param name    key
     */
    public static void clearCookieForDomain(Context context, String url, String name) {
        if (null == context) {
            Log.e(TAG, "context is null");
            return;
        }
        if (!isStart)
            start(context);

        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie returns every cookie for the URL as one 'name=value; name2=value2' string, or
        // null when there are none, which ends the call early.
        String cookie = cookieManager.getCookie(url);

        if (null == cookie) return;

        String[] cookies = cookie.split(";");

        for (String value : cookies) {
            // Splitting 'sid=abc' on '=' gives ['sid', 'abc']; only the trimmed name is compared,
            // so the stored value plays no part in the match.
            String[] setCookies = value.split("=");
            if (setCookies.length > 0) {
                if (setCookies[0].trim().equals(name)) {
                    // expire the cookie by setting a past date
                    cookieManager.setCookie(url, setCookies[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
                    // Only the first piece with the requested name is rewritten.
                    break;
                }
            }
        }

        // Drops the cookies just given a past expiry, then flushes the change.
        cookieManager.removeExpiredCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * erase all cookies
     *
     * @param context Context
     * @param url     url
     */
    public static void clearCookiesForDomain(Context context, String url) {
        if (null == context) {
            Log.e(TAG, "context is null");
            return;
        }
        if (!isStart)
            start(context);

        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);

        if (null == cookie) return;

        String[] cookies = cookie.split(";");

        for (String value : cookies) {
            String[] setCookies = value.split("=");
            if (setCookies.length > 0) {
                // Every name found for the URL is rewritten with an empty value and a past expiry,
                // whatever the name.
                cookieManager.setCookie(url, setCookies[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }

        cookieManager.removeExpiredCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * erase one cookie for zalvovan url
     *
     * @param context Context
     * @param name    key
     */
    public static void clearZalvovanCookie(Context context, String name) {
        // Each host is cleared with and without a leading dot, matching the six hosts that
        // setZalvovanCookies writes to.
        clearCookieForDomain(context, "zalvovan.net", name);
        clearCookieForDomain(context, ".zalvovan.net", name);
        clearCookieForDomain(context, "zalvovan.com", name);
        clearCookieForDomain(context, ".zalvovan.com", name);
        clearCookieForDomain(context, "zalvovan.com.cn", name);
        clearCookieForDomain(context, ".zalvovan.com.cn", name);
    }

    /**
     * erase all cookies for zalvovan url
     *
     * @param context Context
     */
    public static void clearZalvovanCookies(Context context) {
        clearCookiesForDomain(context, "zalvovan.net");
        clearCookiesForDomain(context, ".zalvovan.net");
        clearCookiesForDomain(context, "zalvovan.com");
        clearCookiesForDomain(context, ".zalvovan.com");
        clearCookiesForDomain(context, "zalvovan.com.cn");
        clearCookiesForDomain(context, ".zalvovan.com.cn");
    }

    /**
     * Set cookie
     *
     * @param context Context
     * @param url     url
     * @param cookies cookies
     */
    public static void setCookies(Context context, String url,
                                  Map<String, String> cookies) {
        if (null == context) {
            Log.e(TAG, "context is null");
            return;
        }
        if (!isStart)
            start(context);

        // A null map is replaced with an empty one so the locale cookie below is still written.
        if (null == cookies)
            cookies = new HashMap<String, String>();

        // Set Locale
        cookies.put("NS_Lang", Locale.getDefault().toString());

        String value;
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie acceptance is switched on before writing; setCookie does not do this.
        cookieManager.setAcceptCookie(true);

        for (String name : cookies.keySet()) {
            value = cookies.get(name);

            // Null or empty values become an empty string, so the cookie is still written, as
            // 'name='.
            if (TextUtils.isEmpty(value)) {
                value = new String();
            }

            try {
                String encodedValue = URLEncoder.encode(value, "UTF-8");
                String cookieValue = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", name, encodedValue, url);
                cookieManager.setCookie(url, cookieValue);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Set cookie for zalvovan url
     *
     * @param context Context
     * @param cookies cookies
     */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        // setCookies adds NS_Lang to this same map on the first call, so the later five calls find
        // the entry already present.
        setCookies(context, "zalvovan.net", cookies);
        setCookies(context, ".zalvovan.net", cookies);
        setCookies(context, "zalvovan.com", cookies);
        setCookies(context, ".zalvovan.com", cookies);
        setCookies(context, "zalvovan.com.cn", cookies);
        setCookies(context, ".zalvovan.com.cn", cookies);
    }
}
