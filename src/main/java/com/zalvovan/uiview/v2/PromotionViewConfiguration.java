package com.zalvovan.uiview.v2;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CustomerSupportViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * UI options of the promotion view (second version), made with {@link Builder}: the title bar,
 * the stroke color, dim mode, the floating back button, the controller bar, the progress bar and
 * immersive mode. The JSON form uses the same keys as the other view configurations.
 * </p>
 */
public class PromotionViewConfiguration {

    public enum ImmersiveMode {
        /** Immersive mode is left unspecified: the activity's own system UI flags are kept. */
        NONE(0),
        /** Immersive sticky mode is used. */
        USE(1),
        /** Immersive mode is not used. */
        NOT_USE(2);

        final int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static ImmersiveMode valueOf(int value) {
            for (ImmersiveMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return NONE;
        }
    }

    /** The controller bar's buttons (back, forward, refresh, browser, share), all on by default. */
    public static class ControllerBarConfiguration extends CustomerSupportViewConfiguration.ControllerBarConfiguration {
    }

    /**
     * <p>
     * A builder for PromotionViewConfiguration. GMC2 key "promotionFloatingBackButton" ("true" or
     * "false"), when the session has it, fixes the floating back button; the app's value is then
     * ignored.
     * </p>
     */
    public static class Builder {

        private static final String TAG = Builder.class.getName();

        private boolean useTitleBar = true;
        private String strokeColor = "#FFCC00";
        private boolean useDim = false;
        private boolean useFloatingBackButton = true;
        private boolean gmc2FloatingBackButton = false;
        private boolean useControllerBar = false;
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useProgressBar = true;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder() {
            String floatingBackButton = SessionImpl.getInstance().getUrl("promotionFloatingBackButton");
            if ("true".equalsIgnoreCase(floatingBackButton) || "false".equalsIgnoreCase(floatingBackButton)) {
                this.useFloatingBackButton = Boolean.parseBoolean(floatingBackButton.toLowerCase());
                this.gmc2FloatingBackButton = true;
            }
        }

        public PromotionViewConfiguration build() {
            return new PromotionViewConfiguration(this);
        }

        /**
         * Sets the options present in the JSON (keys as in {@link #toJSONObject()}); a null object
         * changes nothing.
         */
        public Builder setJSONObject(JSONObject config) {
            if (config != null) {
                this.useTitleBar = config.optBoolean("useTitleBar", this.useTitleBar);
                this.strokeColor = config.optString("strokeColor", this.strokeColor);
                this.useDim = config.optBoolean("useDim", this.useDim);
                if (this.gmc2FloatingBackButton) {
                    Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
                } else {
                    this.useFloatingBackButton = config.optBoolean("useFloatingBackButton", this.useFloatingBackButton);
                }
                this.useControllerBar = config.optBoolean("useControllerBar", this.useControllerBar);
                JSONObject controllerBarConfig = config.optJSONObject("controllerBarConfiguration");
                if (controllerBarConfig != null) {
                    this.controllerBarConfiguration.setJSONObject(controllerBarConfig);
                }
                this.useProgressBar = config.optBoolean("useProgressBar", this.useProgressBar);
                this.useImmersiveSticky = ImmersiveMode.valueOf(config.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue()));
            }
            return this;
        }
    }

    private final boolean useTitleBar;
    private final String strokeColor;
    private final boolean useDim;
    private final boolean useFloatingBackButton;
    private final boolean useControllerBar;
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useProgressBar;
    private final ImmersiveMode useImmersiveSticky;

    private PromotionViewConfiguration(Builder builder) {
        this.useTitleBar = builder.useTitleBar;
        this.strokeColor = TextUtils.isEmpty(builder.strokeColor) ? "#FFCC00" : builder.strokeColor;
        this.useDim = builder.useDim;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useProgressBar = builder.useProgressBar;
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    /** If true, the view has no border and uses the dimmed layout. */
    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public JSONObject toJSONObject() {
        JSONObject config = new JSONObject();
        try {
            config.put("useTitleBar", useTitleBar);
            config.put("strokeColor", strokeColor);
            config.put("useDim", useDim);
            config.put("useFloatingBackButton", useFloatingBackButton);
            config.put("useControllerBar", useControllerBar);
            config.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            config.put("useProgressBar", useProgressBar);
            config.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public String toString() {
        return "PromotionViewConfiguration=" + toJSONObject();
    }
}
