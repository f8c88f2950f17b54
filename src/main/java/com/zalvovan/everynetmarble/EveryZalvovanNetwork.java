package com.zalvovan.everynetmarble;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.CipherOption;
import com.zalvovan.util.SimpleCrypto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EveryZalvovanNetwork {
    private static final String PROFILE_VERSION = "v2-2";
    private static final String COMMUNITY_VERSION = "v2-3";

	private static final String TAG = EveryZalvovanNetwork.class.getName();

    /**
     * Every cookie, the last included, is followed by "; ", e.g. ["s=1", "t=2"] gives "s=1; t=2;
     * ". An empty list gives "".
     */
    public static String getCookieString(List<String> cookies){
        StringBuilder stringBuilder = new StringBuilder();
        for(String cookie : cookies) {
            stringBuilder.append( cookie.concat("; "));
        }
        return stringBuilder.toString();
    }

    /**
     * EMA 토큰 발급 API를 호출한다.
     *
     * @param url                               EMA API 도메인
     * @param gameCode                          게임코드
     * @param locale                            사용자 Locale (ie. ko)
     * @param cert                              사용자 cert 값
     * @param httpAsyncTaskListener             비동기 결과를 전달받을 callback
     */
    public static void applicationSignIn(String url, String gameCode,
                                         String locale, String cert,
                                         HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener)
    {
        Log.d(TAG, "Request applicationSignIn");

        Map<String, String> params = new HashMap<String, String>();
        params.put("persistentSignToken", cert);
        params.put("gameCode", gameCode);
        params.put("locale", locale);
        // isPersisted is always sent as "true", and the cert is sent under the name
        // persistentSignToken.
        params.put("isPersisted", "true");

        HttpAsyncTask request = new HttpAsyncTask(url, "POST");
        request.addHeader("Accept", "application/json");
        request.execute(params, httpAsyncTaskListener);
    }

    /**
     * access API를 호출한다.
     *
     * @param url                               EMA API 도메인
     * @param cookie                            쿠키값 리스트
     * @param baseGameUserId                    GUID
     * @param httpAsyncTaskListener             비동기 결과를 전달받을 callback
     */
    public static void access(String url, List<String> cookie,
                              String baseGameUserId, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener)
    {
        Log.v(TAG, "Request access");

        // baseGameUserId is placed in the path as given, e.g. url "h" and id "42" give
        // "h/v2-2/access/42".
        HttpAsyncTask request = new HttpAsyncTask(String.format("%s/%s/access/%s", url, PROFILE_VERSION, baseGameUserId), "PUT");
        request.addHeader("Accept", "*/*");
        request.addHeader("Cookie", getCookieString(cookie));
        // The PUT carries an empty parameter map, so only the path and the cookies vary per call.
        request.execute(new HashMap<String, String>(), httpAsyncTaskListener);
    }

    /**
     * 프로필 목록을 조회한다.
     *
     * @param url                               유저 목록을 조회하기 위한 주소
     * @param cipherOption                      cn 암호화 옵션
     * @param cookie                            쿠키값 리스트
     * @param cn                                암호화하여 전달할 cn 값
     * @param httpAsyncTaskListener             비동기 결과를 전달받을 callback
     */
    public static void getProfiles(String url, CipherOption cipherOption, List<String> cookie, String cn,
                                   HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener)
    {
        Log.v(TAG, "Request getProfiles");

        HttpAsyncTask request = new HttpAsyncTask(String.format("%s/%s/profiles", url, PROFILE_VERSION), "GET");
        request.addHeader("Accept", "*/*");
        request.addHeader("Cookie", getCookieString(cookie));

        String encryptedValue;

        try {
            // Encryption happens before anything is sent. On failure the listener is called at
            // once on the caller's thread with code 196610 and a null second argument, and no
            // request is executed.
            encryptedValue = SimpleCrypto.encrypt(cn, cipherOption);
        } catch (Exception e) {
            e.printStackTrace();
            httpAsyncTaskListener.onReceive(new Result(196610, "Fail to encrypt 'cn', Check your parameter."), null);
            return;
        }

        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("cn", encryptedValue);

        request.execute(parameter, httpAsyncTaskListener);
    }

    /**
     * 친구 목록을 조회한다.
     *
     * @param url                               유저 목록을 조회하기 위한 주소
     * @param cookie                            쿠키값 리스트
     * @param httpAsyncTaskListener             비동기 결과를 전달받을 callback
     */
    public static void getBuddyList(String url, List<String> cookie,
                                    HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener)
    {
        Log.v(TAG, "Request getBuddyList");

        HttpAsyncTask request = new HttpAsyncTask(String.format("%s/%s/buddies", url, COMMUNITY_VERSION), "GET");
        request.addHeader("Content-type", "text/plain");
        request.addHeader("Cookie", getCookieString(cookie));
        // Unlike the other calls, no parameter map is passed, and Content-type is set instead of
        // Accept.
        request.execute(httpAsyncTaskListener);
    }
}
