/*
 * Sends the session HTTP calls: the constants fetch (service URLs or security values), plus the
 * sign-in, refresh and OTP requests, which each post a parameter map through HttpAsyncTask to a
 * base URL plus a fixed path. getConstants and getGMC2 can first hand back the saved constants
 * map. They then build query parameters that include the saved checksum and call a server helper.
 * That helper retries once on HTTP 502 and passes the body to parseResult. parseResult stores
 * country code, client IP and city in both SessionImpl and SessionDataManager, checks required
 * keys with checkConstants, and saves the raw result text before returning the map.
 */
package com.zalvovan.network;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.CookieHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionNetwork {
    private static final String TAG = SessionNetwork.class.getName();

    public static final String CHANNEL_EMA = "0";
    public static final String CHANNEL_FACEBOOK = "1";
    public static final String CHANNEL_GOOGLE_PLUS = "5";

    public static final String SECURITY = "security";

    /**
     * Paths appended to the caller's base URL by the request methods below, e.g. base +
     * "/otp/issue" for otpIssue.
     */
    private static final String REQUEST_OTP_INFO = "/otp";
    private static final String REFRESH = "/refresh";

    private static final String CHANNEL_GET = "/channel/get";
    private static final String CHANNEL_SET = "/channel/set";

    private static final String SIGN_IN = "/signin";
    private static final String OTP_ISSUE = "/otp/issue";
    private static final String OTP_VERIFY = "/otp/verify";
    private static final String PROFILES = "/profiles";

    /**
     * Default constants endpoint, used when Configuration.getGMC2Url() is empty.
     */
    private static final String GMC2 = "https://mobileapi.gamepub.example/v2/commonCs/getKey";
    private static final String LOCALE = "ko_kr";
    /**
     * Default service code for the short getConstants and getGMC2 overloads; checkConstants
     * matches it against NETMARBLES_URLS.
     */
    private static final String SERVICE_CODE = "netmarbles";

    /**
     * All 18 keys must be present in a constants map for the default service code before that map
     * is saved.
     */
    public static final String[] NETMARBLES_URLS = {
            "attributionUrl",
            "applicationSignUrl",
            "authUrl",
            "consultUrl",
            "couponUrl",

            "gameInfoUrl",
            "loginUrl",
            "logUrl",
            "marblePopUrl",
            "noticeUrl",

            "pushUrl",
            "reviewInfoUrl",
            "reviewUrl",
            "webviewUrl",
            "cafeUrl",

            "latencyUrl",
            "columbusPushUrl",
            "eventCalendarUrl"
    };

    /**
     * Keys required for the security service code; their values are masked when logged.
     */
    public static final String[] SECURITY_URLS = {
            "iv",
            "key",
            "salt"
    };

    /**
     * Returns true only when every key required for serviceCode is in map; extra keys are ignored.
     * serviceCode is matched ignoring case, and an empty, null or unknown code returns false
     * without checking anything. Each missing key is appended to one error message, so a map
     * lacking logUrl and cafeUrl returns false and logs both names together.
     */
    public static boolean checkConstants(Map<String, String> map, String serviceCode) {
        boolean result;

        StringBuffer errorLog = new StringBuffer("Required url not contains");

        String[] keys;

        if(!TextUtils.isEmpty(serviceCode)) {
            if (serviceCode.equalsIgnoreCase("netmarbles")) {
                keys = NETMARBLES_URLS;
            } else if (serviceCode.equalsIgnoreCase("security")) {
                keys = SECURITY_URLS;
            } else {
                Log.e(TAG, "Invalid serviceCode : " + serviceCode);
                return false;
            }
        } else {
            Log.e(TAG, "serviceCode is null or empty");
            return false;
        }

        result = true;

        // Checks all keys rather than stopping at the first miss, so the log lists every missing
        // one.
        for (String key : keys) {
            if (!map.containsKey(key)) {
                errorLog.append("\n :" + key);

                result = false;
            } else if (keys == SECURITY_URLS) {
                // security values are secrets and are not written to the log
                Log.v(TAG, key + " : ***");
            } else {
                String url = map.get(key);
                Log.v(TAG, key + " : " + url);
            }
        }

        if (!result) {
            Log.e(TAG, errorLog.toString());
        }

        return result;
    }

    /**
     * onGet carries the saved map or a first server answer; onRefreshed carries the server answer
     * that follows a saved map already delivered through onGet.
     */
    public interface GetConstantsV2Listener {
        void onGet(Result result, Map<String, String> body); // normal

        void onRefreshed(Result result, Map<String, String> body); // case that work refresh
    }

    /**
     * Single callback used for both the saved map and the server answer.
     */
    public interface GetGMC2Listener {
        void onGetGMC2(Result result, Map<String, String> body);
    }

    /**
     * Uses the default service code and the SDK major version as the requested version.
     */
    public static void getConstants(Context context, String country, String city, GetConstantsV2Listener listener, boolean doRefresh) {
        getConstants(context, SERVICE_CODE, Configuration.getMajorVersion(), country, city, listener, doRefresh);
    }

    /**
     * When doRefresh is true and saved constants exist for this service, country and major
     * version, they go to onGet at once. The server call still runs, and its answer then arrives
     * through onRefreshed. Otherwise only the server answer is delivered, through onGet. The saved
     * checksum is sent along, and a reply with resCode 2 is treated as unchanged.
     */
    public static void getConstants(Context context, String serviceCode, String version, String country, String city, GetConstantsV2Listener listener, boolean doRefresh) {
        Log.d(TAG, "Get GameSDK constants");

        // Cached data is keyed by the SDK major version, not the version argument, so every
        // requested version reads and writes the current major version's cache.
        String tokenVersion = Configuration.getMajorVersion();

        // true once the saved constants have already been delivered through onGet
        boolean savedReturned = false;

        // listener must be non-null here when saved data exists, since onGet is called without a
        // check.
        if (doRefresh) {
            Map<String, String> map = SessionDataManager.loadConstants(context, serviceCode, country, tokenVersion);

            if (map.size() > 0) {
                Log.d(TAG, "Already GameSDK constants saved. return success");

                listener.onGet(new Result(0, "Success"), map);

                savedReturned = true;
            }
        }

        String url = Configuration.getGMC2Url();

        if (!TextUtils.isEmpty(url)) {
            Log.v(TAG, "GMC2Url is set. " + url);
        } else {
            url = GMC2;
        }

        if (serviceCode.equals(SECURITY)) {
            url = url.replace("http://", "https://");
        }

        String checksum = SessionDataManager.loadChecksum(context, serviceCode, country, tokenVersion);


        // Query parameters; country is sent as gameCode and city as zone.
        Map<String, String> map = new HashMap<String, String>();
        map.put("serviceCode", serviceCode);
        map.put("localeCode", LOCALE);
        map.put("version", version);
        map.put("zone", city);
        map.put("gameCode", country);
        map.put("checksum", checksum);
        map.put("timeZoneID", TimeZone.getDefault().getID());

        // doRetry starts true so one 502 can be retried; savedReturned picks onRefreshed over
        // onGet for the server result.
        getConstantsFromServer(context, serviceCode, country, url, map, listener, true, savedReturned);
    }

    /**
     * Sends the GET and routes the outcome to the listener. A success body goes through
     * parseResult, and a null map from it is reported as code 196610 even though the HTTP call
     * succeeded. parseResult returns null for an empty or unparsable body, an unchanged or error
     * resCode, or missing keys. A 502 with doRetry true re-sends the same request once with
     * doRetry false. Any other failure, or a second 502, is delivered with a null map.
     */
    private static void getConstantsFromServer(final Context context, final String serviceCode, final String country, final String url, final Map<String, String> params, final GetConstantsV2Listener listener, boolean doRetry, boolean isRefresh) {
        Log.d(TAG, "Request GameSDK constants");

        // Copied into finals so the anonymous listener can read them.
        final boolean isRetry = doRetry;
        final boolean doRefresh = isRefresh;

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");

        httpAsyncTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {   // Success
                    Map<String, String> response_data = parseResult(context, serviceCode, country, response);

                    if (response_data == null) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }

                    if (listener != null) {
                        if (doRefresh) {
                            listener.onRefreshed(result, response_data);

                        } else {
                            listener.onGet(result, response_data);
                        }
                    }

                    return;

                } else { // If it is fail...
                    // Only 502 is retried; every other failure status falls through to the
                    // null-map delivery below.
                    if (502 == result.getHttpStatusCode()) { // Server Error...
                        // Retry once..

                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY" + " : Retry = " + (isRetry ? "true" : "false"));

                        if (true == isRetry) {
                            getConstantsFromServer(context, serviceCode, country, url, params, listener, false, doRefresh);

                            return;
                        }
                    }

                    if (listener != null) {
                        if (doRefresh) {
                            listener.onRefreshed(result, null);

                        } else {
                            listener.onGet(result, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the default service code and the SDK major version as the requested version.
     */
    public static void getGMC2(Context context, String country, String city, GetGMC2Listener getGMC2listener, boolean doRefresh) {
        getGMC2(context, SERVICE_CODE, Configuration.getMajorVersion(), country, city, getGMC2listener, doRefresh);
    }

    /**
     * Same request flow as getConstants, but with a single callback. When doRefresh is true and
     * saved constants exist, they are delivered and the listener reference is then cleared. The
     * server request still runs, and parseResult still updates the stored session data and cache,
     * but nothing reaches the caller a second time.
     */
    public static void getGMC2(Context context, String serviceCode, String version, String country, String city, GetGMC2Listener getGMC2listener, boolean doRefresh) {

        Log.d(TAG, "Get GameSDK constants");
        String tokenVersion = Configuration.getMajorVersion();

        if (doRefresh) {
            Map<String, String> map = SessionDataManager.loadConstants(context, serviceCode, country, tokenVersion);

            if (0 < map.size()) {
                Log.d(TAG, "Already GameSDK constants saved. return success");

                getGMC2listener.onGetGMC2(new Result(0, "Success"), map);

                // The cleared reference is what getGMC2ToServer receives, and its callback checks
                // for null before calling it.
                getGMC2listener = null;
            }
        }

        String maximalURL = Configuration.getGMC2Url();

        if (!TextUtils.isEmpty(maximalURL)) {
            Log.v(TAG, "GMC2Url is setted. " + maximalURL);
        } else {
            maximalURL = GMC2;
        }

        if (serviceCode.equals(SECURITY)) {
            maximalURL = maximalURL.replace("http://", "https://");
        }

        String checksum = SessionDataManager.loadChecksum(context, serviceCode, country, tokenVersion);


        Map<String, String> map = new HashMap<String, String>();
        map.put("serviceCode", serviceCode);
        map.put("localeCode", LOCALE);
        map.put("version", version);
        map.put("zone", city);
        map.put("gameCode", country);
        map.put("checksum", checksum);
        map.put("timeZoneID", TimeZone.getDefault().getID());

        // default retry at failure
        getGMC2ToServer(context, serviceCode, country, maximalURL, map, getGMC2listener, true);
    }

    /**
     * Works like getConstantsFromServer but with one callback. Success goes through parseResult,
     * and a null map is reported as 196610. A first 502 is re-sent once with doRetry false. All
     * other failures reach the listener with a null map through the shared call at the end.
     */
    private static void getGMC2ToServer(final Context context, final String serviceCode, final String country, final String url, final Map<String, String> params, final GetGMC2Listener getGMC2Listener, final boolean doRetry) {
        Log.d(TAG, "Request GameSDK constants");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");

        httpAsyncTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {   // Success
                    Map<String, String> response_data = parseResult(context, serviceCode, country, response);

                    if (response_data == null) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }

                    if (getGMC2Listener != null) {
                        getGMC2Listener.onGetGMC2(result, response_data);
                    }

                    return;
                } else { // Fail
                    if (502 == result.getHttpStatusCode()) { // Server Error...
                        Log.e(TAG, "GMC2 error HTTP_STATUS_BAD_GATEWAY" + " : Retry = " + (doRetry ? "true" : "false"));

                        if (true == doRetry) {
                            getGMC2ToServer(context, serviceCode, country, url, params, getGMC2Listener, false);

                            return;
                        }
                    }
                }

                // Reached for non-502 failures, and for a 502 once the retry has been used.
                if (getGMC2Listener != null) {
                    getGMC2Listener.onGetGMC2(result, null);
                }
            }
        });

    }

    /**
     * Fields sent as parameters by requestOTPInfo; period is sent as decimal text.
     */
    public static class OTPRequestInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public int period;
        public String nmDeviceKey;
    }

    /**
     * POSTs to url + /otp with includeHistories always set to true; the response goes straight to
     * listener.
     */
    public static void requestOTPInfo(String url, OTPRequestInfos otpRequestInfos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request opt info");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url + REQUEST_OTP_INFO, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("playerId", otpRequestInfos.playerId);
        map.put("deviceKey", otpRequestInfos.deviceKey);
        map.put("gameCode", otpRequestInfos.gameCode);
        map.put("gameToken", otpRequestInfos.gameToken);
        map.put("otpCode", otpRequestInfos.otpCode);
        map.put("includeHistories", String.valueOf(true));
        map.put("period", String.valueOf(otpRequestInfos.period));
        map.put("nmDeviceKey", otpRequestInfos.nmDeviceKey);
        httpAsyncTask.execute(map, listener);
    }

    /**
     * Sends the four identifiers as parameters of a GET to url + /refresh; the response goes to
     * listener unparsed.
     */
    public static void refresh(String url, String deviceKey, String playerId, String gameCode, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request refresh");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url + REFRESH, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("gameToken", gameToken);
        map.put("gameCode", gameCode);
        map.put("playerId", playerId);
        map.put("deviceKey", deviceKey);
        httpAsyncTask.execute(map, listener);
    }

    public static class SignInInfos {
        public String deviceKey;
        public String gameCode;
        public String playerId;
        public String nmDeviceKey;
        public String countryCode;
        public String adId;
    }
	
    /**
     * POSTs to url + /signin. An empty or null adId is sent as an empty string, so that parameter
     * is always filled; the other fields are passed as given.
     */
    public static void signIn(String url, SignInInfos signInInfos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request signIn");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url + SIGN_IN, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("deviceKey", signInInfos.deviceKey);
        map.put("gameCode", signInInfos.gameCode);
        map.put("playerId", signInInfos.playerId);
        map.put("nmDeviceKey", signInInfos.nmDeviceKey);
        map.put("countryCode", signInInfos.countryCode);
        map.put("adId", TextUtils.isEmpty(signInInfos.adId) ? new String() : signInInfos.adId);
        httpAsyncTask.execute(map, listener);
    }

    /**
     * Fields for otpIssue; the three ints are sent as decimal text.
     */
    public static class OTPIssueInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public int otpLength;
        public int otpLifeCycle;
        public int period;
        public String nmDeviceKey;
    }

    /**
     * POSTs to url + /otp/issue with includeHistories always set to true.
     */
    public static void otpIssue(String url, OTPIssueInfos otpIssueInfos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request otp issue");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url + OTP_ISSUE, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("playerId", otpIssueInfos.playerId);
        map.put("deviceKey", otpIssueInfos.deviceKey);
        map.put("gameCode", otpIssueInfos.gameCode);
        map.put("gameToken", otpIssueInfos.gameToken);
        map.put("otpLength", String.valueOf(otpIssueInfos.otpLength));
        map.put("otpLifeCycle", String.valueOf(otpIssueInfos.otpLifeCycle));
        map.put("includeHistories", String.valueOf(true));
        map.put("period", String.valueOf(otpIssueInfos.period));
        map.put("nmDeviceKey", otpIssueInfos.nmDeviceKey);
        httpAsyncTask.execute(map, listener);
    }

    public static class OTPVerifyInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public String nmDeviceKey;
    }

    /**
     * POSTs to url + /otp/verify with the six fields and no fixed extras.
     */
    public static void otpVerify(String url, OTPVerifyInfos otpVerifyInfos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request otp verify");

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url + OTP_VERIFY, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("playerId", otpVerifyInfos.playerId);
        map.put("deviceKey", otpVerifyInfos.deviceKey);
        map.put("gameCode", otpVerifyInfos.gameCode);
        map.put("gameToken", otpVerifyInfos.gameToken);
        map.put("otpCode", otpVerifyInfos.otpCode);
        map.put("nmDeviceKey", otpVerifyInfos.nmDeviceKey);
        httpAsyncTask.execute(map, listener);
    }

    /**
     * Takes isoCity from the first geoIPs entry whose type is 1, stores it in SessionImpl and
     * SessionDataManager, then stops. Entries with another type, or none (read as -1), are
     * skipped. A missing array leaves the saved city unchanged, and a type 1 entry without isoCity
     * stores null.
     */
    private static void parseCity(Context context, JSONObject root) {
        JSONArray array = root.optJSONArray("geoIPs");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);

                if (object != null) {
                    if (1 == object.optInt("type", -1)) {
                        String city = object.optString("isoCity", null);

                        Log.v(TAG, "isoCity : " + city);

                        SessionImpl.getInstance().setCity(city);

                        SessionDataManager.setCity(context, city);

                        return;
                    }
                }
            }
        }
    }

    /**
     * Turns a constants response into a key/value map, or returns null. Country code, client IP
     * and city are stored whenever the body is valid JSON, even when the constants are then
     * rejected. resCode 2 and resCode 1 return null, and a missing resCode counts as 1. Any other
     * value goes on to read the result array, and the map is saved and returned only when
     * checkConstants passes.
     */
    private static Map<String, String> parseResult(Context context, String serviceCode, String country, String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        JSONObject root = null;
        try {
            root = new JSONObject(response);

        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }

        parseCity(context, root);

        String countryCode = root.optString("geoLocation", null);

        if (countryCode != null) {
            SessionImpl.getInstance().setCountryCode(countryCode);

            SessionDataManager.setCountryCode(context, countryCode);

            // Reads the value back from SessionDataManager, so the log and the cookies get
            // whatever was stored.
            countryCode = SessionDataManager.getCountryCode(context);

            Log.v(TAG, "countryCode : " + countryCode);
            
            // The same cookie is set for each domain both with and without a leading dot.
            CookieHelper.setCookie(context, ".gamepub-net.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, "gamepub-net.example", "countryCode", countryCode);

            CookieHelper.setCookie(context, ".gamepub.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, "gamepub.example", "countryCode", countryCode);

            CookieHelper.setCookie(context, ".gamepub-cn.example", "countryCode", countryCode);
            CookieHelper.setCookie(context, "gamepub-cn.example", "countryCode", countryCode);
        }

        String clientIP = root.optString("clientIp", null);

        if (clientIP != null) {
            SessionImpl.getInstance().setClientIP(clientIP);

            SessionDataManager.setClientIP(context, clientIP);
        }

        // With the default of 1, a reply without resCode is handled as a server error.
        int resCode = root.optInt("resCode", 1);

        if (2 == resCode) {
            Log.d(TAG, "GameSDK constants is equals. return saved data.");

            return null;
        } else if (1 == resCode) {
            Log.d(TAG, "GameSDK constants server error. return saved data.");

            return null;
        }

        Map<String, String> result = new HashMap<String, String>();

        JSONArray array = root.optJSONArray("result");

        // Raw text of the result value, saved as the server sent it, since the checksum sent back
        // is its MD5. It runs from the [ after "result" to its matching ], brackets in strings
        // aside. For {"resCode":0,"result":[{"key":"a","value":"b"}]} this gives
        // [{"key":"a","value":"b"}].
        int start = array != null ? response.indexOf('[', response.indexOf("\"result\"")) : -1;
        int end = start;
        boolean quoted = false;
        // Counts nested brackets and braces outside strings. Inside a string, a backslash skips
        // the next character, so an escaped quote does not end the string. The loop breaks with
        // end on the bracket that closes the array.
        for (int depth = 0; start >= 0 && end < response.length(); end++) {
            char c = response.charAt(end);
            if (quoted) {
                if (c == '\\') {
                    end++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && --depth == 0) {
                break;
            }
        }
        // null when there is no result array; that case returns null just below.
        String constants = start >= 0 ? response.substring(start, end + 1) : null;

        // An empty or missing array returns null, which the caller reports as code 196610.
        if (array == null || array.length() == 0) {
            return null;
        }

        // Entries without a non-empty key are skipped, a missing value becomes an empty string,
        // and a repeated key keeps its last value.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);

            if (object != null) {
                String key = object.optString("key", "");

                if (key.length() != 0) {
                    result.put(key, object.optString("value", ""));
                }
            }
        }

        Log.v(TAG, "serviceName : " + serviceCode);

        Log.v(TAG, "before save contants, check required urls");

        // Saves the raw result text, not the parsed map, under the SDK major version.
        if (checkConstants(result, serviceCode)) {
            Log.v(TAG, "OK. done");

            SessionDataManager.saveConstants(context, serviceCode, country, Configuration.getMajorVersion(), constants);

            return result;
        }

        Log.e(TAG, "Required url not contains. check GameSDK constants server");

        return null;
    }
}
