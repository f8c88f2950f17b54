package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.storage.ConfigurationDataManager;
import com.zalvovan.util.Utils;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * @~korean
 * - nmconfiguration.xml 또는 커스텀 설정 정보를 저장 한다.
 *
 * @~english
 * - Save the nmconfiguration.xml or custom configuration information.
 *
 * @~chinese
 * - 在nmconfiguration.xml或自定义设置信息中保存。
 *
 * @~japanese
 * - nmconfiguration.xml、またはカスタム設定情報を保存する。
 *
 * @~
 */
public class ConfigurationImpl {
    /**
     * @~korean
     * - 디버그 페서드 사용하할 TAG
     *
     * @~english
     * - The TAG to be used on the debug persod.
     *
     * @~chinese
     * - TAG 使用的调试时期。
     *
     * @~japanese
     * - ぺサドを使用するデバッグのTAG。
     *
     * @~
     */
    public static final String TAG = ConfigurationImpl.class.getName();

    /**
     * @~korean
     * - 게임 식별 번호
     *
     * @~english
     * - game identification number
     *
     * @~chinese
     * - 游戏识别号码
     *
     * @~japanese
     * - ゲーム識別番号
     *
     * @~
     */
    private String gameCode;

    /**
     * @~korean
     * - 게임 존
     *
     * @~english
     * - game zone
     *
     * @~chinese
     * - 游戏地区
     *
     * @~japanese
     * - ゲームゾーン
     *
     * @~
     */
    private String zone;

    /**
     * @~korean
     * - 마켓 코드
     *
     * @~english
     * - market code
     *
     * @~chinese
     * - 市场编码
     *
     * @~japanese
     * - マーケットコード
     *
     * @~
     */
    private String market;

    /**
     * @~korean
     * - 로그를 사용하는지 여부. <b>(false)-don't use, (true)-use</b>
     *
     * @~english
     * - Whether to use the log.
     *
     * @~chinese
     * - Whether to use the log. <b>(false)-don't use, (true)-use</b>
     *
     * @~japanese
     * - ログを使用するかの有無。 <b>(false)-don't use, (true)-use</b>
     *
     * @~
     */
    private boolean useLog = false;

    /**
     * @~korean
     * - Push를 사용하는지 여부. <b>(false)-don't use, (true)-use</b>
     *
     * @~english
     * - Whether to use the Push.
     *
     * @~chinese
     * - 是否使用Push。 <b>(false)-don't use, (true)-use</b>
     *
     * @~japanese
     * - Pushを使用するかの有無。 <b>(false)-don't use, (true)-use</b>
     *
     * @~
     */
    private boolean usePush = true;

    /**
     * @~korean
     * - 고정 PlayerID를 사용하는지 여부. <b>(false)-don't use, (true)-use </b>
     *
     * @~english
     * - Whether to use a fixed player ID.
     *
     * @~chinese
     * - Whether to use a fixed player ID. <b>(false)-don't use, (true)-use </b>
     *
     * @~japanese
     * - Whether to use a fixed player ID. <b>(false)-don't use, (true)-use </b>
     *
     * @~
     */
    private boolean useFixedPlayerID = false;

    /**
     * @~korean
     * - 웹 뷰 접근 URL
     *
     * @~english
     * - Web View access URL
     *
     * @~chinese
     * - 网络视图访问URL
     *
     * @~japanese
     * - Webビューアクセス URL
     *
     * @~
     */
    private String gmc2Url;

    /**
     * @~korean
     * - 통신 타임아웃 시간 (0보다 큰 초단위 값)
     *
     * @~english
     * - Communication timeout time (greater than zero second value)
     *
     * @~chinese
     * - Communication timeout time (greater than zero second value)
     *
     * @~japanese
     * - 通信のタイムアウトする時間。(0よりも大きい値)
     *
     * @~
     */
    private int httpTimeOutSec = 15;

    /**
     * @~korean
     * - 현지화 수준
     *
     * @~english
     * - Localized Level
     *
     * @~chinese
     * - Localized Level
     *
     * @~japanese
     * - Localizedレベル。
     *
     * @~
     */
    private String localizedLevel = "1";

    /**
     * @~korean
     * - nmconfiguration.xml 을 설정 하는 것보다 우선할 수 있는 설정 정보
     *
     * @~english
     * - Setting information that can be verified than the nmconfiguration.xml
     *
     * @~chinese
     * - Setting information that can be verified than the nmconfiguration.xml
     *
     * @~japanese
     * - nmconfiguration.xmlの設定よりも優先することができる設定情報。
     *
     * @~
     */
    private TopPriorityConfiguration topPriorityConfiguration = new TopPriorityConfiguration();

    private ConfigurationImpl() {
    }

    /**
     * Overrides layered on top of the XML values. The fields are boxed so that null means "not
     * set", and each getter then falls back to the XML-loaded field. The setters below write only
     * here, never to the XML fields.
     */
    private class TopPriorityConfiguration {
        private String gameCode;
        private String zone;
        private String market;
        private Boolean useLog;
        private Boolean usePush;
        private Boolean useFixedPlayerID;
        private String gmc2Url;
        private Integer httpTimeOutSec;
        private String localizedLevel;
    }

    /**
     * Holder idiom: the instance is created on the first getInstance() call, and JVM class
     * initialization makes that creation thread-safe without locking.
     */
    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    /**
     * @~korean
     * - 클래스 1개를 반환한다.
     *
     * @return the ConfigurationImpl singleton instance
     */
    public static ConfigurationImpl getInstance() {
        return ConfigurationImpl.ConfigurationImplHolder.instance;
    }

    /**
     * @~korean
     * - application 의 Default locale 을 변경한다.
     *
     * @return if true then successful, otherwise failed.
     */
    public boolean changeApplicationLocale() {
        // Passes the stored language. When that is null or empty, the one-argument overload falls
        // back to the stored default language.
        return changeApplicationLocale(getLanguage());
    }

    /**
     * @~korean
     * - application 의 Default locale 을 변경한다.
     *
     * @param language
     * - The lanuage to be changed (null is default locale).
     *
     * @return if true then successful, otherwise failed.
     */
    public boolean changeApplicationLocale(String language) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // language is null, set default
        if (TextUtils.isEmpty(language)) {
            language = ConfigurationDataManager.getDefaultLanguage(context);
        }

        if (TextUtils.isEmpty(language)) {
            Log.e(TAG, "language is null or empty");
            return false;
        }

        // Accepts both separators, so "zh-tw" and "zh_tw" both become "zh_tw" and then
        // Locale("zh", "TW").
        language = language.replace("-", "_");

        Log.v(TAG, "language  : " + language);

        Locale locale = null;
        // One part gives a language-only locale and two parts give language plus an upper-cased
        // country. Three or more parts, such as "a_b_c", leave locale null, so the current default
        // is used below.
        String[] split = language.split("_");
        if (1 == split.length) {
            locale = new Locale(split[0]);
        } else if (2 == split.length) {
            locale = new Locale(split[0], split[1].toUpperCase(Locale.getDefault()));
        } else {
            Log.v(TAG, "split.length : " + split.length);
            Log.e(TAG, "error occured");
        }

        if (null == locale) {
            Log.d(TAG, "locale is null. set default.");
            locale = Locale.getDefault();
        }

        Log.v(TAG, "get Language : " + locale.getLanguage());
        Log.v(TAG, "get Country : " + locale.getCountry());

        // Compares the normalized input string, not the parsed locale, ignoring case. With default
        // en_US and input "en-us", this returns false and no resources are touched. False here
        // means "nothing changed", not only failure.
        if (Locale.getDefault().toString().equalsIgnoreCase(language)) {
            Log.v(TAG, "Equal locale return.");
            return false;
        }

        // Changes the JVM-wide default locale, which affects every later locale-dependent
        // formatting call in the process.
        Locale.setDefault(locale);

        ActivityManager instance = ActivityManager.getInstance();
        Activity activity = instance.getActivity();
        // The configuration comes from the application context and is applied to the current
        // activity's base resources. An activity must be registered in ActivityManager, because it
        // is dereferenced without a check.
        Configuration config = instance.getApplicationContext().getResources().getConfiguration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());

        Log.v(TAG, "Locale.getDefault().toString() : " + Locale.getDefault());

        // True only when the locale was actually replaced; setLanguage relies on this to decide
        // whether to broadcast onConfigurationChanged.
        return true;
    }

    /**
     * @~korean
     * - 옵션 설정 파일에 설정된 정보의 유효성을 체크한다.
     *
     * @return if true then successful, otherwise failed.
     */
    public boolean checkConfiguration() {
        // These checks read the XML-loaded fields directly, so values given through setters or the
        // custom configuration string neither satisfy nor fail them.
        if (TextUtils.isEmpty(gameCode)) {
            Log.e(TAG, "gameCode is not setting.\n" +
                    "<!-- set your issued gameCode -->\n" +
                    "<gameCode>banana</gameCode>");
            return false;
        }

        if (TextUtils.isEmpty(zone)) {
            Log.e(TAG, "zone is not setting.\n" +
                    "<!-- dev, real -->\n" +
                    "<zone>real</zone>");
            return false;
        }

        Log.v(TAG, "check zone");
        // Only these four zones are accepted, in any letter case.
        if (!(zone.equalsIgnoreCase("dev") ||
                zone.equalsIgnoreCase("beta") ||
                zone.equalsIgnoreCase("alpha") ||
                zone.equalsIgnoreCase("real"))) {
            Log.e(TAG, "zone is wrong : " + zone);
            return false;
        }

        // A missing market is not fatal. It is defaulted to "googleplay" in the XML field, so
        // getMarket() returns it unless an override is set.
        if (TextUtils.isEmpty(market)) {
            Log.w(TAG, "nmconfiguration.xml is wrong.\n" +
                    "market is not setting.\n" +
                    "<!-- googleplay, onestore, facebook, kakaomarket, marblestore, ljsdk -->\n" +
                    "<market>googleplay</market>");
            market = "googleplay";
        }

        // Once the XML values pass, the result depends only on the required manifest permissions.
        return checkPermission();
    }

    private boolean checkPermission() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            Log.e(TAG, "context is null");
            return false;
        }

        boolean sumCheckPermission = true;

        // The push receive permission and the push icon are only warned about; neither affects the
        // return value.
        String permission = "com.google.android.c2dm.permission.RECEIVE";
        if (!Utils.checkPermission(context, permission)) {
            Log.w(TAG, permission + "\" permission denied");
        }
        checkPushIcon();

        // Collects one uses-permission line per missing permission, and the message is logged only
        // if at least one is missing.
        StringBuffer sb = new StringBuffer();

        sb.append("Check AndroidManifest.xml\n" +
                "<manifest>\n" +
                "   <application>\n"
        );

        // The assignment inside the condition updates permission, so the appended line names the
        // permission just checked.
        if (!Utils.checkPermission(context, permission = "android.permission.ACCESS_NETWORK_STATE")) {
            sumCheckPermission = false;
            sb.append("       <uses-permission android:name=" + '\"' + permission + "\" />" + '\n');
        }

        if (!Utils.checkPermission(context, permission = "android.permission.INTERNET")) {
            sumCheckPermission = false;
            sb.append("       <uses-permission android:name=" + '\"' + permission + "\" />" + '\n');
        }

        if (!Utils.checkPermission(context, permission = "android.permission.VIBRATE")) {
            sumCheckPermission = false;
            sb.append("       <uses-permission android:name=" + '\"' + permission + "\" />" + '\n');
        }

        if (!Utils.checkPermission(context, permission = "android.permission.WAKE_LOCK")) {
            sumCheckPermission = false;
            sb.append("       <uses-permission android:name=" + '\"' + permission + "\" />" + '\n');
        }

        if (sumCheckPermission == false) {
            sb.append("   </application>\n" +
                    "</manifest>");
            Log.e(TAG, sb.toString());
        }

        return sumCheckPermission;
    }

    private void checkPushIcon() {
        Context mContext = ActivityManager.getInstance().getApplicationContext();
        if (null == mContext) {
            Log.e(TAG, "context is null");
            return;
        }

        PackageManager packageManager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, android.content.pm.PackageManager.GET_META_DATA);
            // The push icon is checked only for apps targeting API 21 or higher. A drawable id of
            // 0 is treated as "push_icon" not found, and this only produces a warning.
            if (info.targetSdkVersion >= 21) {
                if (Utils.getDrawableId(mContext, "push_icon") == 0) {
                    Log.w(TAG,"\"push_icon\" is not contations at res. please check your resources");
                } else {
                    Log.v(TAG,"\"push_icon\" founded");
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @~korean
     * - 커스텀 설정 정보의 유효성을 체크한다.
     */
    public void checkDynamicConfiguration() {
        // The custom configuration string comes from storage; without a context, overrides from it
        // are not applied.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            Log.w(TAG, "context is null");
            return;
        }

        initDynamicConfigurationValue(ConfigurationDataManager.getCustomConfiguration(context));
    }

    /**
     * @~korean
     * - 디바이스에 저장된 언어정보를 반환한다.
     *
     * @return the default language(null is default)
     */
    public String getDefaultLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ConfigurationDataManager.getDefaultLanguage(context);
    }

    /**
     * @~korean
     * - 게임 식별 번호를 반환한다.
     *
     * @return gameCode
     */
    public String getGameCode() {
        // Each getter follows the same rule: a non-null override wins, otherwise the value loaded
        // from nmconfiguration.xml is returned.
        if (null != topPriorityConfiguration.gameCode) {
            return topPriorityConfiguration.gameCode;
        }

        return gameCode;
    }

    /**
     * @~korean
     * - 웹 URL을 반환한다.
     *
     * @return gmc2Url
     */
    public String getGmc2Url() {
        if (null != topPriorityConfiguration.gmc2Url) {
            return topPriorityConfiguration.gmc2Url;
        }

        return gmc2Url;
    }

    /**
     * @~korean
     * - 통신 타임아웃 시간 (초 단위, 0보다 큰 값)
     *
     * @return httpTimeOutSec
     */
    public int getHttpTimeOutSec() {
        // An override of any value, including zero or negative, is returned as is. Only the XML
        // path enforces a value greater than zero.
        if (null != topPriorityConfiguration.httpTimeOutSec) {
            return topPriorityConfiguration.httpTimeOutSec;
        }

        return httpTimeOutSec;
    }

    /**
     * @~korean
     * - 언어정보를 반환한다.
     *
     * @return the Language(null is default)
     */
    public String getLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ConfigurationDataManager.getLanguage(context);
    }

    /**
     * @~korean
     * - 현지화 수준을 반환한다.
     *
     * @return localizedLevel
     */
    public String getLocalizedLevel() {
        if (null != topPriorityConfiguration.localizedLevel) {
            return topPriorityConfiguration.localizedLevel;
        }

        return localizedLevel;
    }

    /**
     * @~korean
     * - 마켓 코드를 반환한다.
     *
     * @return market
     */
    public String getMarket() {
        if (null != topPriorityConfiguration.market) {
            return topPriorityConfiguration.market;
        }

        return market;
    }

    /**
     * @~korean
     * - 고정 PlayerID 사용 여부를 반환한다.
     *
     * @return useFixedPlayerID
     */
    public boolean getUseFixedPlayerID() {
        if (null != topPriorityConfiguration.useFixedPlayerID) {
            return topPriorityConfiguration.useFixedPlayerID;
        }

        return useFixedPlayerID;
    }

    /**
     * @~korean
     * - 로그 사용여부를 반환 한다. <b>(false) - don't use, (true) - use</b>
     *
     * @return useLog
     */
    public boolean getUseLog() {
        if (null != topPriorityConfiguration.useLog) {
            return topPriorityConfiguration.useLog;
        }

        return useLog;
    }

    /**
     * @~korean
     * - Push를 사용여부를 반환 한다. <b>(false) - don't use, (true) - use</b>
     *
     * @return usePush
     */
    public boolean getUsePush() {
        if (null != topPriorityConfiguration.usePush) {
            return topPriorityConfiguration.usePush;
        }

        return usePush;
    }

    /**
     * @~korean
     * - 게임 존을 반환한다. (dev, beta, alpha, real)
     *
     * @return zone
     */
    public String getZone() {
        if (null != topPriorityConfiguration.zone) {
            return topPriorityConfiguration.zone;
        }

        return zone;
    }

    /**
     * @~korean
     * - nmconfiguration.xml 에 설정된 정보를 읽어 들인다.
     */
    public void initWithXml() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            android.util.Log.e(TAG, "context is null");
            return;
        }

        final String XML_NMCONFIGURATION = "nmconfiguration";
        // getIdentifier returns 0 when no res/xml/nmconfiguration resource exists, and all fields
        // then keep their defaults.
        int resid = context.getResources().getIdentifier(
                XML_NMCONFIGURATION, "xml", context.getPackageName());
        if (resid == 0) {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");

        } else {
            XmlResourceParser parser = context.getResources().getXml(resid);
            try {
                loadXml(parser);
            } finally {
                parser.close();
            }
        }

        return;
    }

    /**
     * @~korean
     * - 설정 정보 출력한다.
     */
    public void print() {
        // Prints only the XML-loaded values; overrides are not shown.
        android.util.Log.i("ZalvovanS", "ZalvovanS SDK version " + com.zalvovan.Configuration.getSDKVersion());

        StringBuffer sb = new StringBuffer();
        sb.append("<<< Configuration Start >>>\n");
        sb.append("    GameCode : " + gameCode + '\n');
        sb.append("    Zone : " + zone + '\n');
        sb.append("    Market : " + market + '\n');
        sb.append("    UseLog : " + useLog + '\n');
        sb.append("    UseFixedPlayerID : " + useFixedPlayerID + '\n');
        sb.append("<<< Configuration End >>>\n");

        android.util.Log.i("ZalvovanS", sb.toString());
    }

    /**
     * @~korean
     * - 기기에 설정된 디폴트 언어를 설정한다.
     */
    public void setDefaultLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // Stores the current JVM default, for example "en_US". Once changeApplicationLocale has
        // replaced the default, this stores the changed locale, not the device's.
        ConfigurationDataManager.setDefaultLanguage(context, Locale.getDefault().toString());
    }

    /**
     * @~korean
     * - 게임 식별 번호를 설정한다.
     *
     * @param gameCode
     * • 게임 식별 번호를 설정한다.
     */
    public void setGameCode(String gameCode) {
        // Passing null clears the override, so getGameCode() returns the XML value again. The same
        // holds for the other String setters.
        topPriorityConfiguration.gameCode = gameCode;
    }

    /**
     * @~korean
     * - 웹 URL을 설정한다.
     *
     * @param gmc2Url
     * - 기본 웹 URL. null 지정하면 무시된다.
     */
    public void setGmc2Url(String gmc2Url) {
        topPriorityConfiguration.gmc2Url = gmc2Url;
    }

    /**
     * @~korean
     * - 통신 타임아웃 시간
     *
     * @param httpTimeOutSec
     * - 타임아웃 설정 시간 (초 단위, 0보다 큰 값)
     */
    public void setHttpTimeOutSec(int httpTimeOutSec) {
        // Stored without validation, unlike the XML path, which rejects values of zero or less.
        // The primitive parameter means this override cannot be cleared once set.
        topPriorityConfiguration.httpTimeOutSec = httpTimeOutSec;
    }

    /**
     * @~korean
     * - 언어를 설정한다.
     *
     * @param language
     * - 설정할 언어
     */
    public void setLanguage(String language) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // The language is persisted before it is applied, so it is stored even when the locale
        // does not change. A null or empty language makes changeApplicationLocale fall back to the
        // stored default language.
        ConfigurationDataManager.setLanguage(context, language);

        Log.d(TAG, "Save language : " + language);

        // Listeners are notified only when the locale actually changed.
        if (changeApplicationLocale(language)) {
            ActivityManager.getInstance().onConfigurationChanged();
        }
    }

    /**
     * @~korean
     * - 현지화 수준 설정
     *
     * @param localizedLevel
     * - 설정할 현지화 수준
     */
    public void setLocalizedLevel(String localizedLevel) {
        topPriorityConfiguration.localizedLevel = localizedLevel;
    }

    /**
     * @~korean
     * - 마켓 코드를 설정한다.
     *
     * @param market
     * - 설정할 market
     */
    public void setMarket(String market) {
        topPriorityConfiguration.market = market;
    }

    /**
     * @~korean
     * - 고정 PlayerID 사용 여부를 설정한다.
     *
     * @param useFixedPlayerID
     * - [true|false]
     */
    public void setUseFixedPlayerID(boolean useFixedPlayerID) {
        // The boolean setters take primitives, so once one of these overrides is set it cannot be
        // cleared back to the XML value.
        topPriorityConfiguration.useFixedPlayerID = useFixedPlayerID;
    }

    /**
     * @~korean
     * - 로그 사용여부를 설정한다.
     *
     * @param useLog
     * - 설정할 로그 사용여부
     */
    public void setUseLog(boolean useLog) {
        topPriorityConfiguration.useLog = useLog;
    }

    /**
     * @~korean
     * - Push 사용여부
     *
     * @param usePush
     * - Push사용 유무
     */
    public void setUsePush(boolean usePush) {
        topPriorityConfiguration.usePush = usePush;
    }

    /**
     * @~korean
     * - 게임 존을 설정한다. (dev, beta, alpha, real)
     *
     * @param zone
     * - 설정할 존
     */
    public void setZone(String zone) {
        topPriorityConfiguration.zone = zone;
    }

    @Override
    public String toString() {
        // Shows the XML-loaded values only, not the overrides returned by the getters.
        StringBuilder sb = new StringBuilder();
        sb.append("ConfigurationImpl");
        sb.append("{");
        sb.append("GameCode=");
        sb.append(gameCode);
        sb.append(", Zone=");
        sb.append(zone);
        sb.append(", Market=");
        sb.append(market);
        sb.append(", UseLog=");
        sb.append(useLog);
        sb.append(", HttpTimeOutSec=");
        sb.append(httpTimeOutSec);
        sb.append(", UsePush=");
        sb.append(usePush);
        sb.append(", UseFixedPlayerID=");
        sb.append(useFixedPlayerID);
        sb.append(", GMC2Url=");
        sb.append(gmc2Url);
        sb.append("}");

        return sb.toString();
    }

    /**
     * Expected format is "key=value&key=value". For example, "zone=dev&useLog=true" calls
     * setZone("dev") and setUseLog(true). A value containing '=' is cut at the second '=', so
     * "a=b=c" yields value "b".
     */
    private void initDynamicConfigurationValue(String customConfiguration) {
        android.util.Log.v(TAG, "initDynamicConfigurationValue : " + customConfiguration);

        if (TextUtils.isEmpty(customConfiguration)) {
            return;
        }

        String[] split = customConfiguration.split("&");
        for (String str : split) {
            String[] args = str.split("=");

            // an entry without a value is passed on as null and reported there
            setDynamicConfiguration(args[0], args.length > 1 ? args[1] : null);
        }
    }

    /**
     * Remembers the last start tag and assigns the following text to the field of that name,
     * matching names case-insensitively. Any exception ends parsing, and fields read up to that
     * point keep their values.
     */
    private void loadXml(XmlPullParser parser) {
        String tagname = null;
        int eventType = XmlPullParser.END_DOCUMENT;
        try {
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagname = parser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        if (true == tagname.equalsIgnoreCase("gameCode")) {
                            gameCode = parser.getText();
                        } else if (true == tagname.equalsIgnoreCase("zone")) {
                            zone = parser.getText();
                        } else if (true == tagname.equalsIgnoreCase("market")) {
                            market = parser.getText();
                        } else if (true == tagname.equalsIgnoreCase("useLog")) {
                            // Boolean.parseBoolean gives true only for "true" in any case; any
                            // other text, including "yes" or "1", gives false.
                            useLog = Boolean.parseBoolean(parser.getText());
                        } else if (true == tagname.equalsIgnoreCase("httpTimeOutSec")) {
                            String text = parser.getText();

                            // isDigitsOnly rejects a sign, so negative values fail here, while "0"
                            // passes this check and is rejected below. A digit string too large
                            // for int makes parseInt throw, which stops parsing of the rest of the
                            // file.
                            if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {
                                Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
                                // This break leaves only the switch, so parsing continues with the
                                // next event.
                                break;
                            }

                            int httpTimeOutSec = Integer.parseInt(text);
                            if (0 < httpTimeOutSec) {
                                this.httpTimeOutSec = httpTimeOutSec;
                            } else {
                                Log.e(TAG, "httpTimeOutSec <= 0");
                            }
                        } else if (true == tagname.equalsIgnoreCase("usePush")) {
                            usePush = Boolean.parseBoolean(parser.getText());
                        } else if (true == tagname.equalsIgnoreCase("useFixedPlayerID")) {
                            useFixedPlayerID = Boolean.parseBoolean(parser.getText());
                        } else if (true == tagname.equalsIgnoreCase("gmc2Url")) {
                            gmc2Url = parser.getText();
                        }

                        break;
                }

                eventType = parser.next();
            } // end while

        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /*
  <개발자별 설정 가능 필드>
  useLog = (true | false)
  useTraceLog = (true | false)
  zone = real
*/
    private void setDynamicConfiguration(String key, String value) {
        // Only zone, useLog and useTraceLog can be set here. A zone given this way is not checked
        // against dev, beta, alpha or real.
        if (TextUtils.isEmpty(key)) {
            android.util.Log.w(TAG, "key is null or empty");
            return;
        }

        if (TextUtils.isEmpty(value)) {
            android.util.Log.w(TAG, "value is null or empty");
            return;
        }

        if (key.equalsIgnoreCase("zone")) {
            setZone(value);

            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);
        } else if (key.equalsIgnoreCase("useLog")) {
            setUseLog(Boolean.parseBoolean(value));

            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);
        } else if (key.equalsIgnoreCase("useTraceLog")) {
            boolean useTraceLog = Boolean.parseBoolean(value);

            android.util.Log.d(TAG, "set " + key + " : " + value);
            // Unlike the other keys, useTraceLog is written straight to Log's static flag rather
            // than kept as an override.
            Log.useTraceLog = useTraceLog;
        } else {
            android.util.Log.w(TAG, "Wrong key name key : " + key + ", value : " + value);
        }
    }
}
