package com.zalvovan.storage;

import android.content.Context;

/**
 * The chosen and the device's default language, and the custom configuration the QA content
 * provider stores ("zone=…&amp;useLog=…&amp;useTraceLog=…"). A null context reads null and writes
 * nothing; a null or empty value removes the key.
 */
public class ConfigurationDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.Configuration";

    private static final String KEY_LANGUAGE = "ZalvovanS.Language";
    private static final String KEY_DEFAULT_LANGUAGE = "ZalvovanS.DefaultLanguage";
    private static final String KEY_CUSTOM_CONFIGURATION = "ZalvovanS.CustomConfiguration";

    public static String getLanguage(Context context) {
        return DataManagers.get(context, SETTING_FILENAME, KEY_LANGUAGE);
    }

    public static void setLanguage(Context context, String language) {
        DataManagers.set(context, SETTING_FILENAME, KEY_LANGUAGE, language);
    }

    public static String getDefaultLanguage(Context context) {
        return DataManagers.get(context, SETTING_FILENAME, KEY_DEFAULT_LANGUAGE);
    }

    public static void setDefaultLanguage(Context context, String language) {
        DataManagers.set(context, SETTING_FILENAME, KEY_DEFAULT_LANGUAGE, language);
    }

    public static String getCustomConfiguration(Context context) {
        return DataManagers.get(context, SETTING_FILENAME, KEY_CUSTOM_CONFIGURATION);
    }

    public static void setCustomConfiguration(Context context, String configuration) {
        DataManagers.set(context, SETTING_FILENAME, KEY_CUSTOM_CONFIGURATION, configuration);
    }
}
