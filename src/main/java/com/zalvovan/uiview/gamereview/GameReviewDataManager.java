package com.zalvovan.uiview.gamereview;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;

/**
 * View에서 필요한 정보를 SharedPreference에서 관리하는 클래스
 */
public class GameReviewDataManager {
    /**
     * 저장할 파일명
     */
    public static final String SETTING_FILENAME = "customerSupport";

    /**
     * version key
     */
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";

    /**
     * 리뷰 카운트 키
     */
    public static final String REVIEW_COUNT = "reviewCount";

    /**
     * 리뷰 상태 키
     */
    public static final String REVIEW_STATUS = "reviewStatus";

    /**
     * Shared by all the static methods. It is created once by createPreference and then kept, so
     * the first non-null context passed in is the one that opens the file.
     */
    private static SharedPreferences pref = null;

    /**
     * SharedPreference 생성
     *
     * @param context 애플리케이션 or activity context
     */
    public static void createPreference(Context context) {
        // Only the first call opens the file; later calls reuse it whatever context they pass.
        if (pref == null) {
            pref = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * 현재 설정된 CS 버전 정보를 가져온다.
     * Default는 '1.0.0.4000' 이다.
     *
     * @param context 애플리케이션 or activity context
     * @return CS 버전
     */
    public static String getVersion(Context context) {
        // A null context returns null, not the default version, so callers must handle null
        // separately.
        if (context == null)
            return null;

        createPreference(context);
        return pref.getString(KEY_VERSION, "1.0.0.4000");
    }

    /**
     * SharedPreference에 저장된 리뷰 카운트 값을 가져온다.
     *
     * @param context 애플리케이션 or activity context
     * @param type 이벤트타입
     * @param eventId 이벤트 ID. 0일 경우 이벤트ID에 의미를 부여하지 않음
     * @return 리뷰 카운트 값
     */
    public static int loadReviewCount(Context context, final String type, long eventId) {
        if (context == null)
            return 0;

        createPreference(context);
        String key;
        // Keys are "reviewCount.<zone>.<type>", with ".<eventId>" added for a non-zero event. For
        // example, type "A" with eventId 7 gives "reviewCount.<zone>.A.7", and eventId 0 gives
        // "reviewCount.<zone>.A".
        if (eventId == 0)
            key = REVIEW_COUNT + "." + Configuration.getZone() + "." + type;
        else
            key = REVIEW_COUNT + "." + Configuration.getZone() + "." + type + "." + eventId;

        // A missing key reads as 0, the same as the null-context result, so 0 does not tell "never
        // saved" from "saved 0".
        return pref.getInt(key, 0);
    }

    /**
     * SharedPreference에 저장된 리뷰 상태 값을 가져온다.
     *
     * @param context 애플리케이션 or activity context
     * @param type 이벤트타입
     * @return 리뷰 상태 값
     */
    public static int loadReviewStatus(Context context, final String type) {
        if (context == null)
            return 0;

        createPreference(context);
        // This builds the same key as the three-argument overload with eventId 0, so both
        // overloads share one stored value.
        String key = REVIEW_STATUS + "." + Configuration.getZone() + "." + type;

        return pref.getInt(key, 0);
    }

    /**
     * SharedPreference에 저장된 리뷰 상태 값을 가져온다.
     *
     * @param context 애플리케이션 or activity context
     * @param type 이벤트타입
     * @param eventId 이벤트 ID. 0일 경우 이벤트ID에 의미를 부여하지 않음
     * @return 리뷰 상태 값
     */
    public static int loadReviewStatus(Context context, final String type, long eventId) {
        if (context == null)
            return 0;

        createPreference(context);
        String key;
        if (eventId == 0)
            key = REVIEW_STATUS + "." + Configuration.getZone() + "." + type;
        else
            key = REVIEW_STATUS + "." + Configuration.getZone() + "." + type + "." + eventId;

        return pref.getInt(key, 0);
    }

    /**
     * CS 버전 정보를 설정한다.
     *
     * @param context 애플리케이션 or activity context
     * @param version 설정할 버전 정보. 비어 있을 경우 삭제
     */
    public static void setVersion(Context context, final String version) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor edit = pref.edit();
        // An empty or null version removes the key, so getVersion falls back to its default
        // "1.0.0.4000".
        if (TextUtils.isEmpty(version))
            edit.remove(KEY_VERSION);
        else
            edit.putString(KEY_VERSION, version);

        // commit writes synchronously and blocks the calling thread until the file is written.
        edit.commit();
    }

    /**
     * SharedPreference에 리뷰 카운트 값을 설정한다.
     *
     * @param context 애플리케이션 or activity context
     * @param type 이벤트타입
     * @param eventId 이벤트 ID. 0일 경우 이벤트ID에 의미를 부여하지 않음
     * @param count 설정할 리뷰 카운트 값
     */
    public static void saveReviewCount(Context context, final String type, long eventId, int count) {
        if (context == null)
            return;

        createPreference(context);

        String key;
        // The key must match loadReviewCount exactly, or a saved count is never read back.
        if (eventId == 0)
            key = REVIEW_COUNT + "." + Configuration.getZone() + "." + type;
        else
            key =REVIEW_COUNT + "." + Configuration.getZone() + "." + type + "." + eventId;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, count);
        editor.commit();
    }

    /**
     * SharedPreference에 리뷰 상태 값을 설정한다.
     *
     * @param context 애플리케이션 or activity context
     * @param type 이벤트타입
     * @param status 설정할 리뷰 상태 값
     */
    public static void saveReviewStatus(Context context, final String type, int status) {
        if (context == null)
            return;

        createPreference(context);
        String key = REVIEW_STATUS + "." + Configuration.getZone() + "." + type;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, status);
        editor.commit();
    }

    /**
     * SharedPreference에 리뷰 상태 값을 설정한다.
     *
     * @param context 애플리케이션 or activity context
     * @param type 이벤트타입
     * @param eventId 이벤트 ID. 0일 경우 이벤트ID에 의미를 부여하지 않음
     * @param status 설정할 리뷰 상태 값
     */
    public static void saveReviewStatus(Context context, final String type, long eventId, int status) {
        if (context == null)
            return;

        createPreference(context);
        String key;
        if (eventId == 0)
            key = REVIEW_STATUS + "." + Configuration.getZone() + "." + type;
        else
            key = REVIEW_STATUS + "." + Configuration.getZone() + "." + type + "." + eventId;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, status);
        editor.commit();
    }
}
