/*
 * Static entry points that let the game side read and write SDK settings kept in Configuration and
 * in static fields of Session. Each method calls setActivity before it touches Configuration or
 * Session. setActivity registers NMGUnityPlayer's current activity with ActivityManager when none
 * is registered yet. Language crosses the boundary as an integer code. getLanguage and setLanguage
 * hold the two directions of the same 0 to 17 table, so a new language must be added to both in
 * the same position.
 */
package com.zalvovan.unity;

import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.Configuration.Language;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;

public class NMGConfigurationUnity {
    private static final String TAG = NMGConfigurationUnity.class.getSimpleName();
    public static final String VERSION = "4.3.0.1";

    /**
     * setActivity runs first so that an activity is registered in ActivityManager before
     * Configuration is read. The setters and getters that follow use the same pattern.
     */
    public static String nmg_configuration_getGameCode() {
        setActivity();
        return Configuration.getGameCode();
    }

    public static void nmg_configuration_setGameCode(String gameCode) {
        setActivity();
        Configuration.setGameCode(gameCode);
    }

    public static String nmg_configuration_getMarket() {
        setActivity();
        return Configuration.getMarket();
    }

    public static void nmg_configuration_setMarket(String marketCode) {
        setActivity();
        Configuration.setMarket(marketCode);
    }

    public static String nmg_configuration_getZone() {
        setActivity();
        return Configuration.getZone();
    }

    public static void nmg_configuration_setZone(String zoneCode) {
        setActivity();
        Configuration.setZone(zoneCode);
    }

    public static String nmg_configuration_getLocalizedLevel() {
        setActivity();
        return Configuration.getLocalizedLevel();
    }

    public static void nmg_configuration_setLocalizedLevel(String localizedLev) {
        setActivity();
        Configuration.setLocalizedLevel(localizedLev);
    }

    public static String nmg_configuration_getGMC2Url() {
        setActivity();
        return Configuration.getGMC2Url();
    }

    public static void nmg_configuration_setGMC2Url(String gmc2Url) {
        setActivity();
        Configuration.setGMC2Url(gmc2Url);
    }

    public static String nmg_configuration_getCustomLanguage() {
        setActivity();
        return Configuration.getCustomLanguage();
    }

    public static void nmg_configuration_setCustomLanguage(String languageCode) {
        setActivity();
        Configuration.setCustomLanguage(languageCode);
    }

    /**
     * Converts the Configuration language into the caller's integer code. NONE is 0, KOREAN is 1,
     * and so on in the order of the chain, up to VIETNAMESE at 17. A Language value not listed in
     * the chain also yields 0, the same as NONE.
     */
    public static int nmg_configuration_getLanguage() {
        setActivity();
        Language language = Configuration.getLanguage();
        // Configuration.getLanguage must not return null, because name() is called on the result
        // before any check.
        Log.i(TAG, "nmg_configuration_getLanguage" + " " + language.name());

        int langCode = 0;

        if (language != Language.NONE) {
            if (language == Language.KOREAN) {
                langCode = 1;
            } else if (language == Language.JAPANESE) {
                langCode = 2;
            } else if (language == Language.ENGLISH) {
                langCode = 3;
            } else if (language == Language.THAI) {
                langCode = 4;
            } else if (language == Language.SIMPLIFIED_CHINESE) {
                langCode = 5;
            } else if (language == Language.TRADITIONAL_CHINESE) {
                langCode = 6;
            } else if (language == Language.TURKISH) {
                langCode = 7;
            } else if (language == Language.ARABIC) {
                langCode = 8;
            } else if (language == Language.FRENCH) {
                langCode = 9;
            } else if (language == Language.ITALIAN) {
                langCode = 10;
            } else if (language == Language.GERMAN) {
                langCode = 11;
            } else if (language == Language.SPANISH) {
                langCode = 12;
            } else if (language == Language.PORTUGUESE) {
                langCode = 13;
            } else if (language == Language.INDONESIAN) {
                langCode = 14;
            } else if (language == Language.RUSSIAN) {
                langCode = 15;
            } else if (language == Language.DUTCH) {
                langCode = 16;
            } else if (language == Language.VIETNAMESE) {
                langCode = 17;
            }
        }

        Log.i(TAG, "nmg_configuration_getLanguage" + " " + langCode);
        return langCode;
    }

    /**
     * Reverses nmg_configuration_getLanguage: 3 becomes ENGLISH and 17 becomes VIETNAMESE. Codes
     * outside 0 to 17, such as 18 or -1, fall back to NONE instead of failing. The mapping touches
     * no shared state, so setActivity can run after it.
     */
    public static void nmg_configuration_setLanguage(int langCode) {
        Language language = Language.NONE;

        if (langCode == 0) {
            language = Language.NONE;
        } else if (langCode == 1) {
            language = Language.KOREAN;
        } else if (langCode == 2) {
            language = Language.JAPANESE;
        } else if (langCode == 3) {
            language = Language.ENGLISH;
        } else if (langCode == 4) {
            language = Language.THAI;
        } else if (langCode == 5) {
            language = Language.SIMPLIFIED_CHINESE;
        } else if (langCode == 6) {
            language = Language.TRADITIONAL_CHINESE;
        } else if (langCode == 7) {
            language = Language.TURKISH;
        } else if (langCode == 8) {
            language = Language.ARABIC;
        } else if (langCode == 9) {
            language = Language.FRENCH;
        } else if (langCode == 10) {
            language = Language.ITALIAN;
        } else if (langCode == 11) {
            language = Language.GERMAN;
        } else if (langCode == 12) {
            language = Language.SPANISH;
        } else if (langCode == 13) {
            language = Language.PORTUGUESE;
        } else if (langCode == 14) {
            language = Language.INDONESIAN;
        } else if (langCode == 15) {
            language = Language.RUSSIAN;
        } else if (langCode == 16) {
            language = Language.DUTCH;
        } else if (langCode == 17) {
            language = Language.VIETNAMESE;
        }

        setActivity();
        Configuration.setLanguage(language);
    }

    public static String nmg_configuration_getSDKVersion() {
        setActivity();
        return Configuration.getSDKVersion();
    }

    public static boolean nmg_configuration_getUseFixedPlayerId() {
        setActivity();
        return Configuration.getUseFixedPlayerID();
    }

    public static void nmg_configuration_setUseFixedPlayerId(boolean useFixedPlayerId) {
        setActivity();
        Configuration.setUseFixedPlayerID(useFixedPlayerId);
    }

    public static boolean nmg_configuration_getUseLog() {
        setActivity();
        return Configuration.getUseLog();
    }

    public static void nmg_configuration_setUseLog(boolean useLog) {
        setActivity();
        Configuration.setUseLog(useLog);
    }

    public static boolean nmg_configuration_getUsePush() {
        setActivity();
        return Configuration.getUsePush();
    }

    public static void nmg_configuration_setUsePush(boolean usePush) {
        setActivity();
        Configuration.setUsePush(usePush);
    }

    /**
     * The timeout is passed through in seconds with no range check at this layer.
     */
    public static void nmg_configuration_setHttpTimeOutSec(int timeOutSec) {
        setActivity();
        Configuration.setHttpTimeOutSec(timeOutSec);
    }

    public static int nmg_configuration_getHttpTimeOutSec() {
        setActivity();
        return Configuration.getHttpTimeOutSec();
    }

    /**
     * Reads the public static field Configuration.IS_HIDDEN_NOTICE_TITLE_BAR directly; there is no
     * accessor method for it. The setter below writes the same field.
     */
    public static boolean nmg_configuration_getIsHiddenNoticeTitleBar() {
        setActivity();
        return Configuration.IS_HIDDEN_NOTICE_TITLE_BAR;
    }

    public static void nmg_configuration_setIsHiddenNoticeTitleBar(boolean isHiddenNoticeTitleBar) {
        setActivity();
        Configuration.IS_HIDDEN_NOTICE_TITLE_BAR = isHiddenNoticeTitleBar;
    }

    /**
     * The OTP settings are public static fields on Session, and these methods read and write them
     * directly. No range check is applied, so a value such as 0 or a negative length is stored as
     * given.
     */
    public static int nmg_configuration_getOTPLength() {
        setActivity();
        return Session.OTP_LENGTH;
    }

    public static void nmg_configuration_setOTPLength(int otpLength) {
        setActivity();
        Session.OTP_LENGTH = otpLength;
    }

    public static int nmg_configuration_getOTPLifeCycle() {
        setActivity();
        return Session.OTP_LIFE_CYCLE;
    }

    public static void nmg_configuration_setOTPLifeCycle(int otpLifeCycle) {
        setActivity();
        Session.OTP_LIFE_CYCLE = otpLifeCycle;
    }

    public static int nmg_configuration_getOTPHistoryPeriod() {
        setActivity();
        return Session.OTP_HISTORY_PERIOD;
    }

    public static void nmg_configuration_setOTPHistoryPeriod(int otpHistoryPeriod) {
        setActivity();
        Session.OTP_HISTORY_PERIOD = otpHistoryPeriod;
    }

    /**
     * Registers the activity that NMGUnityPlayer reports as current, but only when ActivityManager
     * holds none. An activity that is already registered is never replaced, even if a different
     * activity is current now.
     */
    private static void setActivity() {
        if (ActivityManager.getInstance().getActivity() == null) {
            ActivityManager.getInstance().setActivity(NMGUnityPlayer.getCurrentActivity());
        }
    }
}
