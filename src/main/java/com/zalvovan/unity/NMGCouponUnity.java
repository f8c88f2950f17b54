/*
 * Static entry points for the coupon view. nmg_coupon_setViewConfiguration starts from local
 * fallback values and overwrites them from a caller JSON string. It then builds a
 * CouponViewConfiguration from the result and passes it to Coupon.setViewConfiguration.
 * nmg_coupon_getDefaultValue returns a default build as JSON, which the caller can edit and send
 * back. The immersive mode crosses as an integer that getImmersiveMode maps to the enum.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.CouponViewConfiguration;
import com.zalvovan.uiview.CouponViewConfiguration.ControllerBarConfiguration;
import com.zalvovan.uiview.CouponViewConfiguration.ImmersiveMode;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGCouponUnity {
    private static final String TAG = NMGCouponUnity.class.getSimpleName();
    public static final String VERSION = "1.1.0.4000.1";

    public static int nmg_coupon_get_location() {
        return Coupon.COUPON;
    }

    public static void nmg_coupon_setViewConfiguration(String configuration) {
        Log.i(TAG, "nmg_coupon_setViewConfiguration " +
                " (configuration: " + configuration + ")");

        // These locals are the values used for any field the parse below does not reach. They are
        // set here rather than taken from the builder's own defaults.
        boolean useTitleBar = true;
        String strokeColor = "#FFCC00";
        boolean useDim = false;
        boolean useFloatingBackButton = true;
        boolean useControllerBar = false;
        ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        boolean useRotation = true;
        boolean useProgressBar = true;
        boolean useNotShowToday = false; // default : false.
        boolean useLocalData = false; // default : false.
        ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE; // default : NONE
        try {
            // Keys are read in order with the throwing getters, so the first missing or mistyped
            // key stops the rest. For example, if useDim is absent, useTitleBar and strokeColor
            // keep their parsed values and every later field keeps its fallback. If the failure
            // happens inside controllerBarConfiguration, that object can end up only partly set.
            JSONObject object = new JSONObject(configuration);
            useTitleBar = object.getBoolean("useTitleBar");
            strokeColor = object.getString("strokeColor");
            useDim = object.getBoolean("useDim");
            useFloatingBackButton = object.getBoolean("useFloatingBackButton");
            useControllerBar = object.getBoolean("useControllerBar");
            JSONObject jsonObject = object.getJSONObject("controllerBarConfiguration");
            controllerBarConfiguration.setUseBack(jsonObject.getBoolean("useBack"));
            controllerBarConfiguration.setUseForward(jsonObject.getBoolean("useForward"));
            controllerBarConfiguration.setUseRefresh(jsonObject.getBoolean("useRefresh"));
            controllerBarConfiguration.setUseBrowser(jsonObject.getBoolean("useBrowser"));
            controllerBarConfiguration.setUseShare(jsonObject.getBoolean("useShare"));
            useRotation = object.getBoolean("useRotation");
            useProgressBar = object.getBoolean("useProgressBar");
            useNotShowToday = object.getBoolean("useNotShowToday");
            useLocalData = object.getBoolean("useLocalData");
            // The integer goes through getImmersiveMode, so unknown numbers become NONE rather
            // than causing an error.
            useImmersiveSticky = getImmersiveMode(object.getInt("useImmersiveSticky"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CouponViewConfiguration.Builder builder = new CouponViewConfiguration.Builder();
        builder.setUseTitleBar(useTitleBar)
                .setStrokeColor(strokeColor)
                .setUseDim(useDim)
                .setUseFloatingBackButton(useFloatingBackButton)
                .setUseControllerBar(useControllerBar)
                .setControllerBarConfiguration(controllerBarConfiguration)
                .setUseRotation(useRotation)
                .setUseProgressBar(useProgressBar)
                .setUseNotShowToday(useNotShowToday)
                .setUseLocalData(useLocalData)
                .setUseImmersiveSticky(useImmersiveSticky);
        Coupon.setViewConfiguration(builder.build());
    }

    public static String nmg_coupon_getDefaultValue() {
        CouponViewConfiguration.Builder builder = new CouponViewConfiguration.Builder();

        String configuration = builder.build().toJSONObject().toString();
        Log.i(TAG, "nmg_coupon_getDefaultValue " + " (configuration: " + configuration +
                ")");
        return configuration;
    }

    /**
     * Maps 0 to NONE, 1 to USE and 2 to NOT_USE. Any other number, such as 3 or -1, gives NONE
     * through the default branch.
     */
    private static ImmersiveMode getImmersiveMode(int type) {
        ImmersiveMode immersiveMode = ImmersiveMode.NONE; // default : NONE

        switch (type) {
            case 0:
                immersiveMode = ImmersiveMode.NONE;
                break;
            case 1:
                immersiveMode = ImmersiveMode.USE;
                break;
            case 2:
                immersiveMode = ImmersiveMode.NOT_USE;
                break;
            default:
                immersiveMode = ImmersiveMode.NONE;
                break;
        }
        return immersiveMode;
    }
}
