/*
 * Static bridge methods for the game review view. They return its location constant and default
 * configuration JSON, and they apply a caller's JSON as a GameReviewViewConfiguration. The setter
 * starts each option at a local default and overwrites it key by key from the parsed JSON, one key
 * at a time. It then always builds and applies a configuration from whatever values it ended up
 * with. An immersive-mode int is mapped to the enum by getImmersiveMode.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.GameReviewViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGReviewUnity {
    private static final String TAG = NMGReviewUnity.class.getSimpleName();

    public static final String VERSION = "1.1.0.4000.1";

    public static int nmg_review_getLocation() {
        return GameReview.GAME_REVIEW;
    }

    public static String nmg_review_getDefaultValue() {
        String json = new GameReviewViewConfiguration.Builder().build().toJSONObject().toString();
        Log.i(TAG, "nmg_review_getDefaultValue " + " (configuration: " + json + ")");
        return json;
    }

    public static void nmg_review_setViewConfiguration(String configurationJSON) {
        Log.i(TAG, "nmg_review_setViewConfiguration " + " (configuration: " + configurationJSON + ")");

        // These locals are the fallback values. Any option not reached before a JSONException
        // keeps the value set here.
        boolean useTitleBar = true;
        boolean useDetailTitleBar = true;
        String strokeColor = "#FFCC00";
        boolean useDim = false;
        boolean useControllerBar = false;
        GameReviewViewConfiguration.ControllerBarConfiguration controllerBarConfiguration = new GameReviewViewConfiguration.ControllerBarConfiguration();
        boolean useRotation = true;
        boolean useProgressBar = true;
        boolean useNotShowToday = false;
        boolean useLocalData = false;
        GameReviewViewConfiguration.ImmersiveMode useImmersiveSticky = GameReviewViewConfiguration.ImmersiveMode.NONE;

        // Keys are read in this fixed order, and the first missing or mistyped key stops the rest.
        // For example, if useDim is absent, useTitleBar, useDetailTitleBar and strokeColor come
        // from the JSON, while every later option keeps its default.
        try {
            JSONObject configurationJsonObject = new JSONObject(configurationJSON);
            useTitleBar = configurationJsonObject.getBoolean("useTitleBar");
            useDetailTitleBar = configurationJsonObject.getBoolean("useDetailTitleBar");
            strokeColor = configurationJsonObject.getString("strokeColor");
            useDim = configurationJsonObject.getBoolean("useDim");
            useControllerBar = configurationJsonObject.getBoolean("useControllerBar");
            // The controller bar flags are read from a nested object. Flags set before a failure
            // inside it stay on controllerBarConfiguration, and the rest keep that object's
            // initial state.
            JSONObject controllerBarJsonObject = configurationJsonObject.getJSONObject("controllerBarConfiguration");
            controllerBarConfiguration.setUseBack(controllerBarJsonObject.getBoolean("useBack"));
            controllerBarConfiguration.setUseForward(controllerBarJsonObject.getBoolean("useForward"));
            controllerBarConfiguration.setUseRefresh(controllerBarJsonObject.getBoolean("useRefresh"));
            controllerBarConfiguration.setUseBrowser(controllerBarJsonObject.getBoolean("useBrowser"));
            controllerBarConfiguration.setUseShare(controllerBarJsonObject.getBoolean("useShare"));
            useRotation = configurationJsonObject.getBoolean("useRotation");
            useProgressBar = configurationJsonObject.getBoolean("useProgressBar");
            useNotShowToday = configurationJsonObject.getBoolean("useNotShowToday");
            useLocalData = configurationJsonObject.getBoolean("useLocalData");
            // The JSON holds an int here, and getImmersiveMode converts it to the enum.
            useImmersiveSticky = getImmersiveMode(configurationJsonObject.getInt("useImmersiveSticky"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GameReviewViewConfiguration configuration = new GameReviewViewConfiguration.Builder()
                .setUseTitleBar(useTitleBar)
                .setUseDetailTitleBar(useDetailTitleBar)
                .setStrokeColor(strokeColor)
                .setUseDim(useDim)
                .setUseControllerBar(useControllerBar)
                .setControllerBarConfiguration(controllerBarConfiguration)
                .setUseRotation(useRotation)
                .setUseProgressBar(useProgressBar)
                .setUseNotShowToday(useNotShowToday)
                .setUseLocalData(useLocalData)
                .setUseImmersiveSticky(useImmersiveSticky)
                .build();
        GameReview.setViewConfiguration(configuration);
    }

    /**
     * 1 gives USE, 2 gives NOT_USE, and any other value, such as 0, gives NONE.
     */
    private static GameReviewViewConfiguration.ImmersiveMode getImmersiveMode(int num) {
        switch (num) {
            case 1: return GameReviewViewConfiguration.ImmersiveMode.USE;
            case 2: return GameReviewViewConfiguration.ImmersiveMode.NOT_USE;
        }
        return GameReviewViewConfiguration.ImmersiveMode.NONE;
    }
}
