/*
 * Wraps a single Volley request. The constructor stores the URL, method and encoding and, unless
 * the URL matches the session's log URLs, fills a header map with device, locale, region and
 * cookie values. One of the execute overloads then encodes the payload and picks a content type
 * and retry policy. The core execute builds a ZalvovanRequest with two callbacks and adds it to
 * the shared ZalvovanRequestQueue. Success and failure reach the caller's listener as a Result
 * plus the body or bitmap, after the request is timed and its start and end are logged. Headers,
 * content type and retry settings must be set before execute, since they are read when the request
 * is built.
 */
package com.zalvovan.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask {

    private static final String TAG = HttpAsyncTask.class.getName();

    public static final String ENCODING_DEFAULT = "utf-8";
    public static final String METHOD_DEFAULT   = "POST";
    public static final boolean SHOULD_CACHE_DEFAULT = false;

    public static final int TIMEOUT_DEFAULT             = 5;
    public static final int MAX_RETRIES_DEFAULT         = 1;
    public static final float MAX_MULT_DEFAULT          = 2.0f;

    public static final int LOG_MAX_RETRIES_DEFAULT         = 2;
    public static final float LOG_MAX_MULT_DEFAULT          = 2.0f;
    public static final boolean LOG_SHOULD_CACHE_DEFAULT    = false;

    public static final int IMAGE_MAX_RETRIES_DEFAULT         = 2;
    public static final float IMAGE_MAX_MULT_DEFAULT          = 2.0f;
    public static final boolean IMAGE_SHOULD_CACHE_DEFAULT    = true;

    public static final String GET      = "GET";
    public static final String POST     = "POST";
    public static final String PUT      = "PUT";
    public static final String DELETE   = "DELETE";

    /**
     * Receives a Result and, on success, the response text. On every failure path the response
     * argument is null.
     */
    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    public interface HttpAsyncTaskBitmapListener {
        void onReceive(Result result, Bitmap response);
    }

    /**
     * Rewritten in place by makeGetUrl for GET requests, so logs, getDomain and isGameLogUrl later
     * see the full query string.
     */
    protected String url;
    /**
     * Kept apart from headers: addHeader routes any Content-Type key here, and execute passes it
     * to the request together with the encoding instead of as a header.
     */
    protected String contentType;
    protected String encoding;
    protected String method;
    /**
     * Filled by setCommonHeader during construction, so a later addHeader with the same key
     * replaces the common value.
     */
    protected Map<String, String> headers = new HashMap<>();
    protected int timeOutSec;
    protected int retryCount;
    protected float retryMultiplier;

    /**
     * Holds nanoTime at the moment the request is queued; latency holds the elapsed milliseconds
     * once a response arrives.
     */
    protected long startTime;
    protected long latency;

    public HttpAsyncTask(String url) {
        initialize(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
    }

    public HttpAsyncTask(String url, String method) {
        initialize(url, method, ENCODING_DEFAULT, null);
    }

    public HttpAsyncTask(String url, String method, String encoding) {
        initialize(url, method, encoding, null);
    }


    public HttpAsyncTask(String url, String method, Map<String, String> cookies) {
        initialize(url, method, ENCODING_DEFAULT, cookies);
    }

    /**
     * Joins the cookies into one Cookie header, each followed by "; ". For example,
     * ["NS_Lang=en_US","NS_Region=KR"] becomes "NS_Lang=en_US; NS_Region=KR; ".
     */
    private void addCookie(List<String> cookies) {
        if( cookies == null ) return;

        StringBuilder sbCookie = new StringBuilder();
        for(String cookie: cookies) {
            sbCookie.append(cookie.concat("; "));
        }
        addHeader("Cookie", sbCookie.toString());
    }

    /**
     * Maps the method string by exact, case-sensitive match. "get" or an empty string yields -1,
     * which execute reports to the listener as an error.
     */
    private int convertRequestMethod(String method) {
        if(TextUtils.isEmpty(method))
            return -1;

        int methodInt = -1;

        switch( method ) {
            case GET :
                methodInt = Request.Method.GET;
                break;
            case POST :
                methodInt = Request.Method.POST;
                break;
            case PUT :
                methodInt = Request.Method.PUT;
                break;
            case DELETE :
                methodInt = Request.Method.DELETE;
                break;
            default :
                break;
        }
        return methodInt;
    }

    /**
     * Builds a form-encoded string from the map. Empty keys are skipped, null values become empty,
     * and both sides are URL-encoded with the task's encoding. For {q:"a b", x:null} this gives
     * "q=a+b&x=", with pair order following the map's iteration. An empty or null map, or an
     * unknown encoding, yields "".
     */
    private String encodeParameters(Map<String, String> params) {
        if( params != null && params.size() > 0 ) {
            StringBuilder encodedParams = new StringBuilder();
            try {
                for(Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if(TextUtils.isEmpty(key)) continue;
                    String value = entry.getValue() != null ? entry.getValue() : "";
                    encodedParams.append(URLEncoder.encode(key, encoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(value, encoding));
                    encodedParams.append('&');
                }
                // Drops the trailing '&' left by the loop; the length check covers the case where
                // every key was empty.
                if(encodedParams.length() > 0)
                    encodedParams.deleteCharAt(encodedParams.length() - 1);

                return encodedParams.toString();
            } catch(UnsupportedEncodingException e) { e.printStackTrace(); return ""; }
        }
        else
            return "";
    }

    /**
     * Like httpEndSuccess and httpStart, skips logging for a game-log URL. It passes this task's
     * hashCode with each entry, so the start and end of one request carry the same id.
     */
    private void httpEndFail(String errorData) {
        if(!isGameLogUrl())
            Log.HttpEndFail(hashCode(), method, url, errorData);
    }

    private void httpEndSuccess(String result) {
        if(!isGameLogUrl())
            Log.HttpEndSuccess(hashCode(), method, url, result);
    }

    private void httpStart(byte[] body) {
        if(!isGameLogUrl()) {
            // The body bytes are decoded with the platform charset only to build the log text; GET
            // requests pass null.
            String data = body != null ? new String(body) : null;
            Log.HttpStart(hashCode(), method, url, headers, data);
        }
    }

    private void makeGetUrl(String encodedParams) {
        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(encodedParams)) {
            String newSep = "?";
            if(url.contains("?")) {
                if(!url.substring(url.length() - 1).equals("&"))
                    url = url + "&";
                newSep = url;
            }
            else
                newSep = url + newSep;

            url = newSep + encodedParams;
        }
    }

    /**
     * Returns true when this response is consumed as a latency probe; the success callback then
     * stops and the listener is not called. That requires a non-empty session "latencyUrl"
     * containing this request's host, plus an application context. Otherwise it returns false and
     * normal handling follows.
     */
    private boolean sendGlobalLatencyLog(String result) {
        final SessionImpl session = SessionImpl.getInstance();
        final String URL_KEY = "latencyUrl";
        String latencyUrl = session.getUrl(URL_KEY);
        if(TextUtils.isEmpty(latencyUrl)) {
            Log.v(TAG, "latencyUrl is null or empty");
            return false;
        }

        if(!latencyUrl.contains(getDomain())) {
            Log.v(TAG, "Url is not " + URL_KEY + ".");
            return false;
        }

        Context act = ActivityManager.getInstance().getApplicationContext();
        if(act == null) {
            Log.v(TAG, "Activity is null. don't send");
            return false;
        }

        // serverIp defaults to "0" when the JSON lacks it. A body that is not JSON still returns
        // true, so the response is swallowed without a latency record being sent.
        String serverIp = "0";
        try {
            JSONObject json = new JSONObject(result);
            serverIp = json.optString("serverIp", "0");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("serverIp", serverIp);
        String clientIp = session.getClientIP();
        if(TextUtils.isEmpty(clientIp)) {
            clientIp = "0";
        }
        params.put("clientIp", clientIp);
        params.put("decimalTimestamp", System.currentTimeMillis());
        // latency is the millisecond value that setLatency stored just before onResponse called
        // this method.
        params.put("latency", latency);
        params.put("networkKind", Utils.getNetwork(act));
        String carrier = Utils.getNetworkOperater(act);
        if(TextUtils.isEmpty(carrier)) {
            carrier = "NONE";
        }
        params.put("carrier", carrier);

        ZalvovanLog.sendLatency(3, params);
        return true;
    }

    /**
     * Runs from initialize, before the caller can add headers. countryCode is sent only when the
     * session has one, while GeoLocation, NMRegion and the cookie values always go out, empty when
     * the session value is null.
     */
    private void setCommonHeader(Map<String, String> cookies) {
        SessionImpl session = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();

        String strGeoLocation;
        strGeoLocation = session.getCountryCode();
        if( strGeoLocation != null )
            addHeader("countryCode", strGeoLocation);
        else
            strGeoLocation = new String();

        addHeader("GeoLocation", strGeoLocation);
        addHeader("DeviceModel", Utils.getDeviceModelName());
        addHeader("TimeZone", Utils.getTimeZoneOnLog());
        addHeader("NetworkStatus", Utils.getNetwork(context));
        addHeader("ScreenSize", Utils.getScreenSize(context));

        String strLocale = Locale.getDefault().toString();
        addHeader("locale", strLocale);
        addHeader("platform", "android");
        addHeader("version", Configuration.getSDKVersion());
        addHeader("module", "sdk");

        String strRegion = session.getRegion();
        // Session device-info entries become headers, with null values sent as empty; any that
        // share a name with the fixed headers above overwrite them.
        Map<String, String> mapSDeviceInfo = session.getZalvovanSDeviceInfo();
        if( mapSDeviceInfo != null ) {
            for (String key : mapSDeviceInfo.keySet()) {
                String value = mapSDeviceInfo.get(key);
                if( value == null ) value = new String();
                addHeader(key, value);
            }
        }

        addHeader("NMLanguage", strLocale);
        if( strRegion != null )
            addHeader("NMRegion", strRegion);
        else
            addHeader("NMRegion", new String());

        // Network extension
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        // Extension cache entries with empty values are skipped rather than sent as empty headers.
        if(keySet != null) {
            for (String key : keySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                if(!TextUtils.isEmpty(value)) {
                    addHeader(key, value);
                }
            }
        }

        // make cookie
        List<String> cookieList = new ArrayList<String>();
        // The NS_Lang and NS_Region cookies are built first; setCookies then appends the caller's
        // cookies, and addCookie turns the list into one Cookie header.
        String strLangauge = "NS_Lang=" + strLocale;
        String strRegionTemp = "NS_Region=";
        if( strRegion != null )
            strRegionTemp += strRegion;
        cookieList.add(strLangauge);
        cookieList.add(strRegionTemp);

        setCookies(cookies, cookieList);
        addCookie(cookieList);
    }


    /**
     * Copies caller cookies into the list as key=value, with null values becoming "key=". It skips
     * empty keys and any key matching NS_Lang or NS_Region, ignoring case, so those two values
     * always come from the session locale and region.
     */
    private void setCookies(Map<String, String> cookies, List<String> cookieList) {
        if( cookies == null ) return;

        for(String key: cookies.keySet()) {
            if( TextUtils.isEmpty(key) ) {
                Log.w(TAG, "key is null or empty");
                continue;
            }

            if( key.equalsIgnoreCase("NS_Lang") ) {
                Log.v(TAG, "already contains : NS_Lang");
                continue;
            }
            if( key.equalsIgnoreCase("NS_Region") ) {
                Log.v(TAG, "already contains : NS_Region");
                continue;
            }
            String value = cookies.get(key);
            if( value == null ) value = new String();
            cookieList.add( key + "=" + value );
        }
    }

    private void setLatency() {
        // Converts nanoseconds to whole milliseconds. A start of 1,000,000,000 ns and a response
        // at 1,250,400,000 ns gives 250 ms.
        latency = (System.nanoTime() - startTime) / 1000000;
        Log.v(TAG, url + " : " + latency + "ms");
    }

    private void setStartTime() {
        startTime = System.nanoTime();
    }

    /**
     * Stores a header unless the key is empty or the value is null. Content-Type is diverted into
     * contentType, and any other key overwrites an existing value with the same key.
     */
    public void addHeader(String key, String value) {
        if(!TextUtils.isEmpty(key) && value != null) {

            // ASCII valid check
            int len = value.length();
            // Any character at or below 0x1F or at or above 0x7F, such as a tab, a newline or an
            // accented letter, rejects the whole value without logging. This also applies to the
            // Cookie header built in setCommonHeader.
            for(int i=0; i<len; ++i) {
                char c = value.charAt(i);
                if(c <= 0x1F || c >= 0x7F) {
                    return;
                }
            }

            if(key.equalsIgnoreCase("Content-Type")) {
                contentType = value;
            } else {
                headers.put(key, value);
            }
        } else {
            Log.v(TAG, "Header key or value is null.");
        }
    }

    /**
     * Core send path used by every other execute overload. A null or empty URL, or an unsupported
     * method, is reported to the listener at once and nothing is queued.
     */
    public void execute(Request.Priority priority, boolean shouldCache, RetryPolicy retryPolicy, byte[] body, final HttpAsyncTaskListener listener) {
        if( TextUtils.isEmpty(url) ) {
            if( listener != null )
                listener.onReceive(new Result(65538, "url is null or empty"), null);

            return;
        }

        int methodInt = convertRequestMethod(method);
        if( methodInt < 0 ) {
            if( listener != null ) {
                String log = "wrong method :  " + method;
                Log.e(TAG, log);
                listener.onReceive(new Result(65538, log), null);
            }
            return;
        }

        // Passes the headers map to the request. Success goes through latency handling before the
        // listener; failure becomes a Result whose message is built from the error.
        ZalvovanRequest req = new ZalvovanRequest(methodInt, url, priority, headers, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                setLatency();

                if(sendGlobalLatencyLog(result)) {
                    Log.v(TAG, "isSendGlobalLatencyLog true. return");
                    return;
                }

                httpEndSuccess(result);

                if(listener != null) {
                    Result responseResult = new Result(0, "Success");
                    listener.onReceive(responseResult, result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Result responseResult = null;
                if(error != null) {
                    int statusCode = 0;
                    StringBuilder errMsg = new StringBuilder();

                    // The message starts with the error class name, then adds the error message
                    // and response body when present, e.g. "ServerError [Response Data] {...}".
                    // statusCode stays 0 when there was no network response.
                    errMsg.append(error.getClass().getSimpleName());

                    if(!TextUtils.isEmpty(error.getMessage())) {
                        errMsg.append(" [Error Message] ");
                        errMsg.append(error.getMessage());
                    }

                    if(error.networkResponse != null) {
                        statusCode = error.networkResponse.statusCode;
                        if(error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                            errMsg.append(" [Response Data] ");
                            errMsg.append(new String(error.networkResponse.data));
                        }
                    }

                    // The failure is logged even when there is no listener; only the listener call
                    // is skipped.
                    httpEndFail(errMsg.toString());

                    if(listener == null) return;

                    // Timeouts get a different result code from all other Volley errors; both
                    // carry the HTTP status, or 0.
                    if(error instanceof TimeoutError) {
                        responseResult = new Result(65540, errMsg.toString(), statusCode);
                    } else {
                        responseResult = new Result(65539, errMsg.toString(), statusCode);
                    }
                } else {
                    httpEndFail(null);

                    if(listener == null) return;
                    responseResult = new Result(65539, "Unknown Error");
                }

                listener.onReceive(responseResult, null);
            }
        });

        req.setShouldCache(shouldCache);
        req.setRetryPolicy(retryPolicy);
        req.setBodyContentType(contentType, encoding);
        req.setBody(body);

        // Logging happens before the start time is taken, so its cost is not counted. The
        // timestamp is set just before queueing, so latency measures only the request.
        httpStart(body);
        setStartTime();
        ZalvovanRequestQueue.getInstance().add(req);
    }

    /**
     * Sends with no parameters: POST gets an empty form body, and GET keeps its URL unchanged.
     */
    public void execute(final HttpAsyncTaskListener listener) {
        execute((Map<String, String>)null, listener);
    }

    public void execute(Map<String, String> params, final HttpAsyncTaskListener listener) {
        // Form encoding is the default only when addHeader has not set a Content-Type.
        if(TextUtils.isEmpty(contentType)) {
            contentType = "application/x-www-form-urlencoded";
        }
        String encodedParams = encodeParameters(params);
        // With the defaults this gives 5000 ms, one retry and a backoff multiplier of 0, since
        // initialize sets the multiplier to 0.0.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);


        // Only an exact "GET" sends parameters in the query string with no body. Any other method
        // sends them as body bytes in the platform default charset.
        if(method != null && method.equals(GET)) {
            makeGetUrl(encodedParams);
            execute(Request.Priority.IMMEDIATE,
                    SHOULD_CACHE_DEFAULT,
                    retryPolicy,
                    null,
                    listener);
        } else {
            execute(Request.Priority.IMMEDIATE,
                    SHOULD_CACHE_DEFAULT,
                    retryPolicy,
                    encodedParams.getBytes(),
                    listener);
        }
    }

    /**
     * Sends the JSON text as the body, typed application/json unless a content type is set. A null
     * object falls back to the empty form request.
     */
    public void execute(JSONObject body, final HttpAsyncTaskListener listener) {
        if(body == null) {
            execute((Map<String, String>)null, listener);
            return;
        }

        if(TextUtils.isEmpty(contentType)) {
            contentType = "application/json";
        }

        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);

        execute(Request.Priority.IMMEDIATE,
                SHOULD_CACHE_DEFAULT,
                retryPolicy,
                body.toString().getBytes(),
                listener);
    }

    /**
     * Raw-body variant. Unlike the other execute overloads, it queues at NORMAL rather than
     * IMMEDIATE priority, with application/octet-stream as the default type.
     */
    public void execute(byte[] body, final HttpAsyncTaskListener listener) {
        if(body == null) {
            execute((Map<String, String>)null, listener);
            return;
        }

        if(TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }

        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);

        execute(Request.Priority.NORMAL,
                SHOULD_CACHE_DEFAULT,
                retryPolicy,
                body,
                listener);
    }

    /**
     * Loads an image through ZalvovanImageRequest, with the same URL and method checks and error
     * handling as execute. The method only gates the call and is not passed to the request. On
     * success it logs "bitmap" in place of the body and skips the latency probe.
     */
    public void executeBitmap(final HttpAsyncTaskBitmapListener listener) {
        if( TextUtils.isEmpty(url) ) {
            if( listener != null )
                listener.onReceive(new Result(65538, "url is null or empty"), null);

            return;
        }

        int methodInt = convertRequestMethod(method);
        if( methodInt < 0 ) {
            if( listener != null ) {
                String log = "wrong method :  " + method;
                Log.e(TAG, log);
                listener.onReceive(new Result(65538, log), null);
            }
            return;
        }

        ZalvovanImageRequest req = new ZalvovanImageRequest( url, headers, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap result) {
                setLatency();

                httpEndSuccess("bitmap");

                if(listener != null) {
                    Result responseResult = new Result(0, "Success");
                    listener.onReceive(responseResult, result);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Result responseResult = null;
                if(error != null) {
                    int statusCode = 0;
                    StringBuilder errMsg = new StringBuilder();

                    errMsg.append(error.getClass().getSimpleName());

                    if(!TextUtils.isEmpty(error.getMessage())) {
                        errMsg.append(" [Error Message] ");
                        errMsg.append(error.getMessage());
                    }

                    if(error.networkResponse != null) {
                        statusCode = error.networkResponse.statusCode;
                        if(error.networkResponse.data != null && error.networkResponse.data.length > 0) {
                            errMsg.append(" [Response Data] ");
                            errMsg.append(new String(error.networkResponse.data));
                        }
                    }

                    httpEndFail(errMsg.toString());

                    if(listener == null) return;

                    if(error instanceof TimeoutError) {
                        responseResult = new Result(65540, errMsg.toString(), statusCode);
                    } else {
                        responseResult = new Result(65539, errMsg.toString(), statusCode);
                    }
                } else {
                    httpEndFail(null);

                    if(listener == null) return;
                    responseResult = new Result(65539, "Unknown Error");
                }

                listener.onReceive(responseResult, null);
            }
        });

        // Uses its own policy that ignores retryCount and retryMultiplier: the configured timeout,
        // two retries and no backoff, with caching on.
        RetryPolicy rp = new DefaultRetryPolicy(timeOutSec * 1000, 2, 0.0f );
        req.setRetryPolicy(rp);
        req.setShouldCache(true);

        httpStart(null);
        setStartTime();
        ZalvovanRequestQueue.getInstance().add(req);
    }

    protected String getDomain() {
        if( TextUtils.isEmpty(url) )
            return null;

        int startIdx = url.indexOf("://");
        if( -1 == startIdx )
            return null;

        String tempURL = url.substring( startIdx + 3 );
        int endIdx = tempURL.indexOf("/");
        if( -1 == endIdx ) {
            endIdx = tempURL.indexOf("?");
            if( -1 == endIdx )
                return tempURL;
            else
                return tempURL.substring( 0, endIdx );
        }

        return tempURL.substring( 0, endIdx );
    }

    /**
     * url must be assigned before isGameLogUrl runs, because that check reads it. Game-log URLs
     * therefore get no common headers or cookies.
     */
    protected void initialize(String url, String method, String encoding, Map<String, String> cookies) {
        this.url            = url;
        this.method         = method;
        this.encoding       = encoding;
        timeOutSec          = TIMEOUT_DEFAULT;
        retryCount          = MAX_RETRIES_DEFAULT;
        retryMultiplier     = 0.0f;

        if(!isGameLogUrl()) {
            setCommonHeader(cookies);
        }
    }

    /**
     * Matches substrings against the session's "logUrl" and "secureLogUrl". An unset entry never
     * matches, and an empty task URL is never a log URL.
     */
    protected boolean isGameLogUrl() {
        if(TextUtils.isEmpty(url)) {
            return false;
        }

        SessionImpl session = SessionImpl.getInstance();
        String logUrl = session.getUrl("logUrl");
        String secureLogUrl = session.getUrl("secureLogUrl");
        return (logUrl != null && url.contains(logUrl)
                || secureLogUrl != null && url.contains(secureLogUrl));
    }

    public void setRetryCount( int retries ) {
        retryCount = retries;
    }

    public void setRetryMultiplier( float multiplier ) {
        retryMultiplier = multiplier;
    }

    /**
     * Unlike setTimeoutSecond, also sets retryCount to 0, so a setRetryCount call must come after
     * it to restore retries.
     */
    @Deprecated
    public void setTimeOutSec( int timeOutSec ) {
        this.timeOutSec = timeOutSec;
        retryCount = 0;
    }

    /**
     * Changes only the timeout. The value is in seconds and is multiplied by 1000 when execute
     * builds the retry policy.
     */
    public void setTimeoutSecond(int timeoutSecond) {
        timeOutSec = timeoutSecond;
    }
}
