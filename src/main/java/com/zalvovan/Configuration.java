/*
 * Exposes SDK settings as static calls that forward to the ConfigurationImpl singleton: setters
 * store values and getters read them back. The class also holds a few public mutable flags, fixed
 * version strings, and the Language enum, which links language-region codes to Locale objects.
 * setLanguage and setCustomLanguage write the same stored language, and getLanguage maps that
 * string back to an enum constant.
 */
package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

public class Configuration {
   /**
    * These three flags are public and non-final, so any code can change them at run time.
    */
   public static boolean IS_CLEAR_FULLSCREEN = true;
   public static boolean IS_HIDDEN_NOTICE_TITLE_BAR = false;
   public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
   static final String TAG = "Configuration";
   private static final String QA_VERSION = "42";
   private static final String PATCH_VERSION = "0";
   private static final String NETMARBLES_ANDROID_SDK_VERSION = "4.3";
   public static boolean USE_KAKAO_SDK_VERSION_2 = false;
   public static boolean EXCEPTION_KAKAO_SDK_INCLUDED_BOTH_VER_1_AND_VER_2 = true;

   /**
    * A null argument is treated as NONE, so NONE's value is what gets stored.
    */
   public static void setLanguage(Language sdkLanguage) {
      if (null == sdkLanguage) {
         sdkLanguage = Language.NONE;
      }

      ConfigurationImpl.getInstance().setLanguage(((Language)sdkLanguage).getValue());
   }

   /**
    * Writes the same slot as setLanguage, so whichever is called last wins. A string matching no
    * enum code reads back as NONE from getLanguage but unchanged from getCustomLanguage.
    */
   public static void setCustomLanguage(String language) {
      ConfigurationImpl.getInstance().setLanguage(language);
   }

   public static void setZone(String zoneCode) {
      ConfigurationImpl.getInstance().setZone(zoneCode);
   }

   public static void setLocalizedLevel(String localizedLevel) {
      ConfigurationImpl.getInstance().setLocalizedLevel(localizedLevel);
   }

   public static void setGameCode(String gameCode) {
      ConfigurationImpl.getInstance().setGameCode(gameCode);
   }

   public static void setMarket(String market) {
      ConfigurationImpl.getInstance().setMarket(market);
   }

   public static void setGMC2Url(String gmc2URL) {
      ConfigurationImpl.getInstance().setGmc2Url(gmc2URL);
   }

   public static void setHttpTimeOutSec(int httpTimeoutSec) {
      ConfigurationImpl.getInstance().setHttpTimeOutSec(httpTimeoutSec);
   }

   public static void setUseLog(boolean x) {
      ConfigurationImpl.getInstance().setUseLog(x);
   }

   public static void setUsePush(boolean x) {
      ConfigurationImpl.getInstance().setUsePush(x);
   }

   public static void setUseFixedPlayerID(boolean x) {
      ConfigurationImpl.getInstance().setUseFixedPlayerID(x);
   }

   public static String getZone() {
      return ConfigurationImpl.getInstance().getZone();
   }

   /**
    * Example: a stored "ja-jp" gives JAPANESE, but "JA-JP" gives NONE because the match is a
    * case-sensitive equals.
    */
   public static Language getLanguage() {
      return Language.getLanguage(ConfigurationImpl.getInstance().getLanguage());
   }

   public static String getCustomLanguage() {
      return ConfigurationImpl.getInstance().getLanguage();
   }

   public static String getLocalizedLevel() {
      return ConfigurationImpl.getInstance().getLocalizedLevel();
   }

   public static String getGameCode() {
      return ConfigurationImpl.getInstance().getGameCode();
   }

   public static String getMarket() {
      return ConfigurationImpl.getInstance().getMarket();
   }

   public static String getGMC2Url() {
      return ConfigurationImpl.getInstance().getGmc2Url();
   }

   public static int getHttpTimeOutSec() {
      return ConfigurationImpl.getInstance().getHttpTimeOutSec();
   }

   public static boolean getUseLog() {
      return ConfigurationImpl.getInstance().getUseLog();
   }

   public static boolean getUsePush() {
      return ConfigurationImpl.getInstance().getUsePush();
   }

   public static boolean getUseFixedPlayerID() {
      return ConfigurationImpl.getInstance().getUseFixedPlayerID();
   }

   public static String getMajorVersion() {
      return "4.3";
   }

   /**
    * The literal is the major "4.3", patch "0" and QA "42" joined by dots. Editing those constants
    * does not change what either getter returns.
    */
   public static String getSDKVersion() {
      return "4.3.0.42";
   }

   /**
    * Each constant pairs the lowercase code stored in ConfigurationImpl with a matching Locale.
    * NONE has a null Locale, so callers of getLocale must handle null.
    */
   public static enum Language {
      NONE("", (Locale)null),
      KOREAN("ko-kr", new Locale("ko", "KR")),
      JAPANESE("ja-jp", new Locale("ja", "JP")),
      ENGLISH("en-us", new Locale("en", "US")),
      THAI("th-th", new Locale("th", "TH")),
      SIMPLIFIED_CHINESE("zh-cn", new Locale("zh", "CN")),
      TRADITIONAL_CHINESE("zh-tw", new Locale("zh", "TW")),
      TURKISH("tr-tr", new Locale("tr", "TR")),
      ARABIC("ar-eg", new Locale("ar", "EG")),
      FRENCH("fr-fr", new Locale("fr", "FR")),
      ITALIAN("it-it", new Locale("it", "IT")),
      GERMAN("de-de", new Locale("de", "DE")),
      SPANISH("es-es", new Locale("es", "ES")),
      PORTUGUESE("pt-pt", new Locale("pt", "PT")),
      INDONESIAN("id-id", new Locale("id", "ID")),
      RUSSIAN("ru-ru", new Locale("ru", "RU")),
      DUTCH("nl-nl", new Locale("nl", "NL")),
      VIETNAMESE("vi-vn", new Locale("vi", "VN"));

      private String value;
      private Locale locale;

      private Language(String value, Locale locale) {
         this.value = value;
         this.locale = locale;
      }

      public String getValue() {
         return this.value;
      }

      public Locale getLocale() {
         return this.locale;
      }

      /**
       * Tests constants in declaration order and never tests NONE, which is the fallback; a null,
       * empty or unknown string therefore returns NONE. A new constant needs its own branch here,
       * or it will always map back to NONE.
       */
      public static Language getLanguage(String language) {
         if (KOREAN.isSameValue(language)) {
            return KOREAN;
         } else if (JAPANESE.isSameValue(language)) {
            return JAPANESE;
         } else if (ENGLISH.isSameValue(language)) {
            return ENGLISH;
         } else if (THAI.isSameValue(language)) {
            return THAI;
         } else if (SIMPLIFIED_CHINESE.isSameValue(language)) {
            return SIMPLIFIED_CHINESE;
         } else if (TRADITIONAL_CHINESE.isSameValue(language)) {
            return TRADITIONAL_CHINESE;
         } else if (TURKISH.isSameValue(language)) {
            return TURKISH;
         } else if (ARABIC.isSameValue(language)) {
            return ARABIC;
         } else if (FRENCH.isSameValue(language)) {
            return FRENCH;
         } else if (ITALIAN.isSameValue(language)) {
            return ITALIAN;
         } else if (GERMAN.isSameValue(language)) {
            return GERMAN;
         } else if (SPANISH.isSameValue(language)) {
            return SPANISH;
         } else if (PORTUGUESE.isSameValue(language)) {
            return PORTUGUESE;
         } else if (INDONESIAN.isSameValue(language)) {
            return INDONESIAN;
         } else if (RUSSIAN.isSameValue(language)) {
            return RUSSIAN;
         } else if (DUTCH.isSameValue(language)) {
            return DUTCH;
         } else if (VIETNAMESE.isSameValue(language)) {
            return VIETNAMESE;
         } else {
            return NONE;
         }
      }

      /**
       * value is never null for any constant, so equals is called on a non-null receiver and a
       * null argument just gives false.
       */
      private boolean isSameValue(String language) {
         return this.value.equals(language);
      }
   }
}
