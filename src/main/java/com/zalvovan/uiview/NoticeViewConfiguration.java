/*
 * Builds the settings for a notice view: the Builder starts from values read through SessionImpl
 * under four keys, then takes caller setters and a JSONObject, and build() copies its fields into
 * an instance that offers getters only. A title bar, dim, floating back button or valid stroke
 * color value read from the session locks that field, so its setter and the matching JSON key are
 * logged and skipped for the Builder's whole life. toJSONObject writes the keys setJSONObject
 * reads plus useRotation, so its output can be fed back into a Builder. Rotation is forced off at
 * every step.
 */
package com.zalvovan.uiview;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeViewConfiguration {

    /**
     * Whether to show the top title.
     */
    private boolean useTitleBar;
    /**
     * The color of the pressed stroke.
     */
    private String strokeColor;
    /**
     * Whether to dim when the top title is displayed.
     */
    private boolean useDim;
    /**
     * If no top title is shown, whether to use a floating back button.
     */
    private boolean useFloatingBackButton;
    /**
     * Whether to show the bottom controller.
     */
    private boolean useControllerBar;
    /**
     * Controller setting to display on the bottom controller.
     */
    private ControllerBarConfiguration controllerBarConfiguration;
    /**
     * Use when you want to show different titles of Depth1 and Depth2 as the top title.
     */
    private boolean useDetailTitleBar;
    /**
     * Whether or not rotation is enabled.
     */
    private boolean useRotation;
    /**
     * Whether the progress bar is used.
     */
    private boolean useProgressBar;
    /**
     * Whether the not show today is used.
     */
    private boolean useNotShowToday;
    /**
     * Whether the use local data.
     */
    private boolean useLocalData;
    /**
     * Immersive setting. (Can be changed in following enumerations: {@link ImmersiveMode}
     */
    private ImmersiveMode useImmersiveSticky;

    /**
     * Copies the Builder's fields one by one; the lock flags stay behind in the Builder. The
     * ControllerBarConfiguration object is shared, not copied, so a later setJSONObject on the
     * same Builder that carries a controllerBarConfiguration key changes the buttons of
     * configurations it already built.
     */
    private NoticeViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        strokeColor = builder.strokeColor;
        useFloatingBackButton = builder.useFloatingBackButton;
        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useRotation = builder.useRotation;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;
        useLocalData = builder.useLocalData;
        useImmersiveSticky = builder.useImmersiveSticky;
    }

    /**
     * Returns the shared mutable instance, so its setters change this configuration's buttons and
     * its JSON output.
     */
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

    @Deprecated
    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    public boolean isUseLocalData() {
        return useLocalData;
    }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    /**
     * Rotation is always disabled for the notice view.
     * @return boolean
     */
    @Deprecated
    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * Serializes every field except useDetailTitleBar, with the nested buttons as their own object
     * and the immersive mode as its int value, e.g. NONE becomes 0. Both
     * controllerBarConfiguration and useImmersiveSticky are dereferenced, so neither may be null
     * here. A JSONException is printed and the partly filled object is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("useFloatingBackButton", useFloatingBackButton);
            jsonObject.put("useControllerBar", useControllerBar);
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", useRotation);
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
            jsonObject.put("useLocalData", useLocalData);
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Unlike toJSONObject, the nested buttons print through ControllerBarConfiguration.toString
     * and the immersive mode prints as its constant name, e.g. useImmersiveSticky=NONE rather than
     * 0.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("NoticeViewConfiguration=");
        text.append("{useTitleBar=" + useTitleBar);
        text.append(",strokeColor=" + strokeColor);
        text.append(",useDim=" + useDim);
        text.append(",useFloatingBackButton=" + useFloatingBackButton);
        text.append(",useControllerBar=" + useControllerBar);
        text.append(",controllerBarConfiguration=" + controllerBarConfiguration);
        text.append(",useRotation=" + useRotation);
        text.append(",useProgressBar=" + useProgressBar);
        text.append(",useNotShowToday=" + useNotShowToday);
        text.append(",useLocalData=" + useLocalData);
        text.append(",useImmersiveSticky=" + useImmersiveSticky) ;
        text.append("}");
        return text.toString();
    }

    /**
     * {@link NoticeViewConfiguration Builder}.
     * We recommend using the Builder pattern to set the NoticeViewConfiguration.
     */
    public static class Builder {
        /**
         * Binary class name, e.g. com.zalvovan.uiview.NoticeViewConfiguration$Builder, used as the
         * tag of every ignored-value log message.
         */
        private static final String TAG = Builder.class.getName();

        private boolean useTitleBar;
        /**
         * Each gmc2 flag is set only in the constructor, true when the session supplied a usable
         * value for the field beside it; while true, that field's setter and setJSONObject leave
         * the field alone.
         */
        private boolean gmc2TitleBar;
        private boolean useDetailTitleBar;
        private boolean useDim;
        private boolean gmc2Dim;
        private String strokeColor;
        private boolean gmc2StrokeColor;
        private boolean useFloatingBackButton;
        private boolean gmc2FloatingBackButton;
        private boolean useControllerBar;
        private ControllerBarConfiguration controllerBarConfiguration;
        private boolean useRotation;
        private boolean useProgressBar;
        private boolean useNotShowToday;
        private boolean useLocalData;
        private ImmersiveMode useImmersiveSticky;

        /**
         * Resolves the four session-driven fields before any setter can run, so the locks are
         * fixed once here. For each key TextUtils.isEmpty treats null and "" alike and falls to
         * the default. Fields without a session key get fixed defaults: detailed title on,
         * controller bar off with all five buttons on, rotation off, progress bar on, immersive
         * mode NONE.
         */
        public Builder() {
            // Title bar: "true" or "false", compared ignoring case, sets the value and locks it;
            // any other text such as "yes", or no value, leaves it false and unlocked. "TRUE"
            // gives useTitleBar true and locked.
            String tempValue = SessionImpl.getInstance().getUrl("useGNB");
            if(!TextUtils.isEmpty(tempValue)) {
                if(tempValue.equalsIgnoreCase("true")) {
                    useTitleBar = true;
                    gmc2TitleBar = true;
                } else if(tempValue.equalsIgnoreCase("false")) {
                    useTitleBar = false;
                    gmc2TitleBar = true;
                } else {
                    useTitleBar = false;
                    gmc2TitleBar = false;
                }
            } else {
                useTitleBar = false;
                gmc2TitleBar = false;
            }
            useDetailTitleBar = true;

            // Same scheme for dim, except that the unlocked default is true, so "false" is the
            // only way the session turns dim off.
            tempValue = SessionImpl.getInstance().getUrl("useDim");
            if(!TextUtils.isEmpty(tempValue)) {
                if(tempValue.equalsIgnoreCase("true")) {
                    useDim = true;
                    gmc2Dim = true;
                } else if(tempValue.equalsIgnoreCase("false")) {
                    useDim = false;
                    gmc2Dim = true;
                } else {
                    useDim = true;
                    gmc2Dim = false;
                }
            } else {
                useDim = true;
                gmc2Dim = false;
            }

            // Any string Color.parseColor accepts is kept and locks the color; a string it rejects
            // throws IllegalArgumentException and, like a missing value, leaves #FFCC00 unlocked.
            // The parsed int is discarded; only the check matters.
            tempValue = SessionImpl.getInstance().getUrl("strokeColor");
            if(!TextUtils.isEmpty(tempValue)) {
                try {
                    Color.parseColor(tempValue);
                    strokeColor = tempValue;
                    gmc2StrokeColor = true;
                } catch(IllegalArgumentException e) {
                    strokeColor = "#FFCC00";
                    gmc2StrokeColor = false;
                }
            } else {
                strokeColor = "#FFCC00";
                gmc2StrokeColor = false;
            }

            // Floating back button follows the dim scheme under the key noticeFloatingBackButton,
            // with an unlocked default of true.
            tempValue = SessionImpl.getInstance().getUrl("noticeFloatingBackButton");
            if(!TextUtils.isEmpty(tempValue)) {
                if(tempValue.equalsIgnoreCase("true")) {
                    useFloatingBackButton = true;
                    gmc2FloatingBackButton = true;
                } else if(tempValue.equalsIgnoreCase("false")) {
                    useFloatingBackButton = false;
                    gmc2FloatingBackButton = true;
                } else {
                    useFloatingBackButton = true;
                    gmc2FloatingBackButton = false;
                }
            } else {
                useFloatingBackButton = true;
                gmc2FloatingBackButton = false;
            }

            useControllerBar = false;
            controllerBarConfiguration = new ControllerBarConfiguration();
            useRotation = false;
            useProgressBar = true;
            useNotShowToday = false;
            useLocalData = false;
            useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * Maps the int written by toJSONObject back to a constant: 1 gives USE, 2 gives NOT_USE,
         * and 0 or any other number, e.g. 7 or -1, gives NONE. A new ImmersiveMode constant needs
         * its own case here, or it reads back as NONE.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            switch (value) {
                case 1: {
                    return ImmersiveMode.USE;
                }
                case 2: {
                    return ImmersiveMode.NOT_USE;
                }
                case 0:
                default: {
                    return ImmersiveMode.NONE;
                }
            }
        }

        /**
         * Returns a newly created {@link NoticeViewConfiguration} Object constructed with passed-up parameters.
         * @return NoticeViewConfiguration
         */
        public NoticeViewConfiguration build() {
            return new NoticeViewConfiguration(this);
        }

        /**
         * Sets ControllerBarConfiguration. (Can be changed in following classes: {@link ControllerBarConfiguration}
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * Set the setting parameters from JSONObject.
         * @param jsonObject JSONObject
         * @return Builder
         */
        public Builder setJSONObject(JSONObject jsonObject) {
            // A null argument is a no-op that still returns the Builder. Each opt call falls back
            // to the field's current value, so absent keys, or values optBoolean cannot read as a
            // boolean, leave earlier settings intact; the call can be repeated or mixed with
            // setters in any order, the last write winning for unlocked fields.
            if(jsonObject != null) {
                if(gmc2TitleBar) {
                    Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored");
                } else {
                    useTitleBar = jsonObject.optBoolean("useTitleBar", useTitleBar);
                }
                if(gmc2StrokeColor) {
                    Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
                } else {
                    strokeColor = jsonObject.optString("strokeColor", strokeColor);
                }
                if(gmc2Dim) {
                    Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored");
                } else {
                    useDim = jsonObject.optBoolean("useDim", useDim);
                }
                if(gmc2FloatingBackButton) {
                    Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
                } else {
                    useFloatingBackButton = jsonObject.optBoolean("useFloatingBackButton", useFloatingBackButton);
                }
                useControllerBar = jsonObject.optBoolean("useControllerBar", useControllerBar);
                // Nested buttons are merged into the existing ControllerBarConfiguration rather
                // than replaced, so keys missing from the nested object keep their current values;
                // a missing or non-object value leaves the buttons untouched.
                JSONObject jsonObjectControllerBar = jsonObject.optJSONObject("controllerBarConfiguration");
                if(jsonObjectControllerBar != null) {
                    controllerBarConfiguration.setJSONObject(jsonObjectControllerBar);
                }
                Log.i(TAG, "useRotation is always false.");
                // Whatever the JSON holds, rotation is set false, so the useRotation key that
                // toJSONObject writes has no effect on the way back in.
                useRotation = false;
                useProgressBar = jsonObject.optBoolean("useProgressBar", useProgressBar);
                useNotShowToday = jsonObject.optBoolean("useNotShowToday", useNotShowToday);
                useLocalData = jsonObject.optBoolean("useLocalData", useLocalData);
                // Reads the int form, defaulting to the current mode's value, and maps it through
                // getImmersiveMode; e.g. {"useImmersiveSticky":2} gives NOT_USE, while a missing
                // key keeps the current mode.
                useImmersiveSticky = getImmersiveMode(jsonObject.optInt("useImmersiveSticky", useImmersiveSticky.getValue()));
            }
            return this;
        }

        /**
         * Sets the color of the stroke when the button is pressed.
         * @param color (Standard color code: "#RRGGBB")
         */
        public Builder setStrokeColor(String color) {
            // A locked color ignores the argument. Otherwise the argument is kept only if
            // Color.parseColor accepts it; on rejection the stack trace is printed and the
            // previous color stays, and the Builder is still returned so chaining continues.
            if(gmc2StrokeColor) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
            } else {
                try {
                    Color.parseColor(color);
                    this.strokeColor = color;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Sets whether to use bottom controller.
         */
        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * Sets whether use detailed title.
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        /**
         * Sets whether to use dim effect at top title.
         */
        public Builder setUseDim(boolean useDim) {
            // Same lock check as setStrokeColor: when the session fixed dim, the argument is only
            // logged and dropped.
            if(gmc2Dim) {
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored");
            } else {
                this.useDim = useDim;
            }
            return this;
        }

        /**
         * Sets whether to use the floating back button.
         */
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            if(gmc2FloatingBackButton) {
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
            } else {
                this.useFloatingBackButton = useFloatingBackButton;
            }
            return this;
        }

        /**
         * Immersive setting. (Can be changed in following enumerations: {@link ImmersiveMode})
         */
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Set whether to use local data.
         */
        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        /**
         * Set whether to use the Not Show Today option.
         */
        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        /**
         * Set whether to use progress bar.
         */
        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        /**
         * Ignored; rotation is always disabled for the notice view.
         */
        @Deprecated
        public Builder setUseRotation(boolean useRotation) {
            Log.i(TAG, "useRotation is always false.");
            return this;
        }

        /**
         * Set whether to use top title.
         */
        public Builder setUseTitleBar(boolean useTitleBar) {
            // Returns this even when the value is ignored, so the chain gives no sign of it;
            // isUseTitleBar on the built object shows what took effect.
            if(gmc2TitleBar) {
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored");
            } else {
                this.useTitleBar = useTitleBar;
            }
            return this;
        }
    }

    /**
     * When a bottom controller is exposed, the buttons exposed are set.
     */
    public static class ControllerBarConfiguration {
        /**
         * Whether to show a go back button.
         */
        private boolean useBack;
        /**
         * Whether to show a go forward button.
         */
        private boolean useForward;
        /**
         * Whether to show a refresh button.
         */
        private boolean useRefresh;
        /**
         * Whether to show a browser button.
         */
        private boolean useBrowser;
        /**
         * Whether to show a share button.
         */
        private boolean useShare;

        /**
         * Shows all five buttons; every new Builder starts from this.
         */
        public ControllerBarConfiguration() {
            useBack = true;
            useForward = true;
            useRefresh = true;
            useBrowser = true;
            useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return useBack;
        }

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public boolean isUseShare() {
            return useShare;
        }

        /**
         * Set the setting parameters from JSONObject.
         * @param jsonObject JSONObject
         */
        public void setJSONObject(JSONObject jsonObject) {
            // Partial update: each button keeps its current value when its key is missing or not a
            // boolean, e.g. {"useShare":false} changes only useShare. A null argument changes
            // nothing.
            if(jsonObject != null) {
                useBack = jsonObject.optBoolean("useBack", useBack);
                useForward = jsonObject.optBoolean("useForward", useForward);
                useRefresh = jsonObject.optBoolean("useRefresh", useRefresh);
                useBrowser = jsonObject.optBoolean("useBrowser", useBrowser);
                useShare = jsonObject.optBoolean("useShare", useShare);
            }
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("useBack", useBack);
                jsonObject.put("useForward", useForward);
                jsonObject.put("useRefresh", useRefresh);
                jsonObject.put("useBrowser", useBrowser);
                jsonObject.put("useShare", useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            text.append("{useBack=" + useBack);
            text.append(",useForward=" + useForward);
            text.append(",useRefresh=" + useRefresh);
            text.append(",useBrowser=" + useBrowser);
            text.append(",useShare=" + useShare);
            text.append("}");
            return text.toString();
        }
    }

    /**
     * Immersive setting.
     */
    public enum ImmersiveMode {
        /**
         * use system default
         */
        NONE(0),
        /**
         * use immersive
         */
        USE(1),
        /**
         * not use immersive
         */
        NOT_USE(2);

        /**
         * The int form used in JSON; getImmersiveMode in the Builder must map each value back to
         * the same constant.
         */
        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
