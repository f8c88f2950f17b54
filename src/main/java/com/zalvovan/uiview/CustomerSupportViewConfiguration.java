package com.zalvovan.uiview;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A wrapper class that encapsulates UI Options for CustomerSupportView.<br/>
 * Use this class to set the UI options of CustomerSupportView.
 * </p>
 *
 */
public class CustomerSupportViewConfiguration {

    public enum ImmersiveMode
    {

        /**
         * Immersive mode is left unspecified.
         */
        NONE(0),

        /**
         * Immersive mode is used.
         */
        USE(1),

        /**
         * Immersive mode is not used.
         */
        NOT_USE(2),

        ;

        int value;

        private ImmersiveMode(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    /**
     * <p>
     * Controller bar configuration.
     * </p>
     */
    public static class ControllerBarConfiguration {

        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        public ControllerBarConfiguration() {
            this.useBack = true;
            this.useForward = true;
            this.useRefresh = true;
            this.useBrowser = true;
            this.useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        /**
         * If set true, display a goBack button.
         * @return true if set true, otherwise false.
         */
        public boolean isUseBack() {
            return this.useBack;
        }

        /**
         * If set true, display a open browser button.
         * @return true if set true, otherwise false.
         */
        public boolean isUseBrowser() {
            return this.useBrowser;
        }

        /**
         * If set true, display a goForward button.
         * @return true if set true, otherwise false.
         */
        public boolean isUseForward() {
            return this.useForward;
        }

        /**
         * If set true, display a reload button.
         * @return true if set true, otherwise false.
         */
        public boolean isUseRefresh() {
            return this.useRefresh;
        }

        /**
         * If set true, display a share button.
         * @return true if set true, otherwise false.
         */
        public boolean isUseShare() {
            return this.useShare;
        }

        /**
         * Sets JSONObject.
         * @param object a json object.
         */
        public void setJSONObject(JSONObject object) {
            if (object != null) {
                this.useBack = object.optBoolean("useBack", this.useBack);
                this.useForward = object.optBoolean("useForward", this.useForward);
                this.useRefresh = object.optBoolean("useRefresh", this.useRefresh);
                this.useBrowser = object.optBoolean("useBrowser", this.useBrowser);
                this.useShare = object.optBoolean("useShare", this.useShare);
            }
        }

        /**
         * If set true, display a goBack button.
         */
        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        /**
         * If set true, display a browser button.
         */
        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        /**
         * If set true, display a goFoward button.
         */
        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        /**
         * If set true, display a reload button.
         */
        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        /**
         * If set true, display a share button.
         */
        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * To json format.
         * @return JSONObject.
         */
        public JSONObject toJSONObject() {
            JSONObject result = new JSONObject();
            try {
                result.put("useBack", this.useBack);
                result.put("useForward", this.useForward);
                result.put("useRefresh", this.useRefresh);
                result.put("useBrowser", this.useBrowser);
                result.put("useShare", this.useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * To string.
         * @return a String that represents this controller bar configuration.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");

            // useBack.
            builder.append("useBack=");
            builder.append(this.useBack);
            builder.append(",");

            // useForward
            builder.append("useForward=");
            builder.append(this.useForward);
            builder.append(",");

            // useRefresh.
            builder.append("useRefresh=");
            builder.append(this.useRefresh);
            builder.append(",");

            // useBrowser.
            builder.append("useBrowser=");
            builder.append(this.useBrowser);
            builder.append(",");

            // useShare.
            builder.append("useShare=");
            builder.append(this.useShare);
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * <p>
     * A builder for CustomerSupportViewConfiguration.
     * </p>
     */
    public static class Builder {

        private final static String TAG = Builder.class.getName();

        private boolean useTitleBar;
        private boolean useDetailTitleBar;
        private boolean useDim;
        private String strokeColor;
        private boolean useFloatingBackButton;
        private boolean gmc2FloatingBackButton;
        private boolean useControllerBar;
        private ControllerBarConfiguration controllerBarConfiguration;
        private boolean useRotation;
        private boolean gmc2Rotation;
        private boolean useProgressBar;
        private boolean useNotShowToday;
        private boolean useLocalData;
        private ImmersiveMode useImmersiveSticky;

        public Builder() {
            this.useTitleBar = true;
            this.useDetailTitleBar = true;
            this.useDim = false;
            this.strokeColor = "#FFCC00";
            String useFloatingButton = SessionImpl.getInstance().getUrl("customerSupportFloatingBackButton");
            if (!TextUtils.isEmpty(useFloatingButton)) {
                if (useFloatingButton.equalsIgnoreCase("true")) {
                    this.useFloatingBackButton = true;
                    this.gmc2FloatingBackButton = true;
                } else if (useFloatingButton.equalsIgnoreCase("false")) {
                    this.useFloatingBackButton = false;
                    this.gmc2FloatingBackButton = true;
                } else {
                    this.useFloatingBackButton = true;
                    this.gmc2FloatingBackButton = false;
                }
            } else {
                this.useFloatingBackButton = true;
                this.gmc2FloatingBackButton = false;
            }
            this.useControllerBar = false;
            this.controllerBarConfiguration = new ControllerBarConfiguration();
            String rotation = SessionImpl.getInstance().getUrl("customerSupportRotation");
            if (!TextUtils.isEmpty(rotation)) {
                if (rotation.equalsIgnoreCase("true")) {
                    this.useRotation = true;
                    this.gmc2Rotation = true;
                } else if (rotation.equalsIgnoreCase("false")) {
                    this.useRotation = false;
                    this.gmc2Rotation = true;
                } else {
                    this.useRotation = true;
                    this.gmc2Rotation = false;
                }
            } else {
                this.useRotation = true;
                this.gmc2Rotation = false;
            }
            this.useProgressBar = true;
            this.useNotShowToday = false;
            this.useLocalData = false;
            this.useImmersiveSticky = ImmersiveMode.NONE;
        }

        private ImmersiveMode getImmersiveMode(int modeValue) {

            switch (modeValue) {
                case 0: {
                    return ImmersiveMode.NONE;
                }
                case 1: {
                    return ImmersiveMode.USE;
                }
                case 2: {
                    return ImmersiveMode.NOT_USE;
                }
                default: {
                    return ImmersiveMode.NONE;
                }
            }
        }

        /**
         * CustomerSupportViewConfiguration构建方法
         */
        public CustomerSupportViewConfiguration build() {
            CustomerSupportViewConfiguration config = new CustomerSupportViewConfiguration(this);
            return config;
        }

        /**
         * Sets controller bar configuration.
         * @param config a configuration.
         * @return a builder
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration config) {
            this.controllerBarConfiguration = config;
            return this;
        }

        /**
         * Sets configuration with json format.
         * @param config a json configuration.
         * @return the builder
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
                if (this.gmc2Rotation) {
                    Log.i(TAG, "Since a useRotation was set from gmc2, this value is ignored");
                } else {
                    this.useRotation = config.optBoolean("useRotation", this.useRotation);
                }
                this.useProgressBar = config.optBoolean("useProgressBar", this.useProgressBar);
                this.useNotShowToday = config.optBoolean("useNotShowToday", this.useNotShowToday);
                this.useLocalData = config.optBoolean("useLocalData", this.useLocalData);
                this.useImmersiveSticky = getImmersiveMode(config.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue()));
            }
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        /**
         * Sets controller bar use mode.
         * @param useControllerBar if set true, display a controller bar.
         * @return the builder
         */
        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * Sets to display the detailed title bar use mode.
         * @param useDetailTitleBar if set false, display a not detailed title bar.
         * @return the builder
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        /**
         * Sets dim mode.
         * @param useDim if set true, does not display the border of the view.
         * @return the builder
         */
        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        /**
         * Sets FloatingBackButton use mode.
         * @param useFloatingBackButton if set true, display a Floating Back Button.
         * @return the builder
         */
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            if (this.gmc2FloatingBackButton) {
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
            } else {
                this.useFloatingBackButton = useFloatingBackButton;
            }
            return this;
        }

        /**
         * Sets Immersive Sticky mode.
         * @param useImmersiveSticky the immersive mode to use.
         * @return the builder
         */
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Sets to load local data and use it as the customer support center view.
         * @param useLocalData if set true, load the web resources from local data if the internet connection
         *                     is not available when loaded the customer support center view.
         * @return the builder
         */
        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        /**
         * Sets not show today use mode.
         * @param useNotShowToday if set true, display a not show today.
         * @return the builder
         */
        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        /**
         * Sets progress bar use mode.
         * @param useProgressBar if set true, display a progress bar.
         * @return the builder
         */
        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        /**
         * Sets rotation use mode.
         * @param useRotation if set true, use rotation.
         * @return the builder
         */
        public Builder setUseRotation(boolean useRotation) {
            if (this.gmc2Rotation) {
                Log.i(TAG, "Since a useRotation was set from gmc2, this value is ignored");
            } else {
                this.useRotation = useRotation;
            }
            return this;
        }

        /**
         * Sets the title bar use mode.
         * @param useTitleBar if set false, does not display a title bar.
         * @return the builder
         */
        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }
    }


    private boolean useTitleBar;
    private boolean useDetailTitleBar;
    private boolean useDim;
    private String strokeColor;
    private boolean useFloatingBackButton;
    private boolean useControllerBar;
    private ControllerBarConfiguration controllerBarConfiguration;
    private boolean useRotation;
    private boolean useProgressBar;
    private boolean useNotShowToday;
    private boolean useLocalData;
    private ImmersiveMode useImmersiveSticky;

    private CustomerSupportViewConfiguration(Builder builder) {
        this.useTitleBar = builder.useTitleBar;
        this.useDetailTitleBar = builder.useDetailTitleBar;
        this.useDim = builder.useDim;
        this.strokeColor = builder.strokeColor;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation = builder.useRotation;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    /**
     * Gets controller bar configuration.
     * @return a controller bar configuration
     */
    public ControllerBarConfiguration getControllerBarConfiguration() {
        return this.controllerBarConfiguration;
    }

    public String getStrokeColor() {
        return this.strokeColor;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return this.useImmersiveSticky;
    }

    /**
     * If set true, display a controller bar.
     * @return true if set true, otherwise false.
     */
    public boolean isUseControllerBar() {
        return this.useControllerBar;
    }

    /**
     * If set true, display the detailed title bar .
     * @return true if set true, otherwise false.
     */
    @Deprecated
    public boolean isUseDetailTitleBar() {
        return this.useDetailTitleBar;
    }

    /**
     * If set true, does not display the border of the view.
     * @return true if set true, otherwise false.
     */
    public boolean isUseDim() {
        return this.useDim;
    }

    /**
     * If set true, display the Floating Back Button.
     * @return true if set true, otherwise false.
     */
    public boolean isUseFloatingBackButton() {
        return this.useFloatingBackButton;
    }

    /**
     * If set true, load the web resources from local data if the internet connection
     * is not available when loaded the customer support center view.
     * @return true if set true, otherwise false.
     */
    public boolean isUseLocalData() {
        return this.useLocalData;
    }

    /**
     * If set true, display a not show today button.
     * @return true if set true, otherwise false.
     */
    public boolean isUseNotShowToday() {
        return this.useNotShowToday;
    }

    /**
     * If set true, display a progress bar.
     * @return true if set true, otherwise false.
     */
    public boolean isUseProgressBar() {
        return this.useProgressBar;
    }

    /**
     * If set true, use rotation.
     * @return true if set true, otherwise false.
     */
    public boolean isUseRotation() {
        return this.useRotation;
    }

    /**
     * If set true, display the title bar.
     * @return true if set true, otherwise false.
     */
    public boolean isUseTitleBar() {
        return this.useTitleBar;
    }

    public JSONObject toJSONObject() {
        JSONObject config = new JSONObject();
        try {
            config.put("useTitleBar", this.useTitleBar);
            config.put("strokeColor", this.strokeColor);
            config.put("useDim", this.useDim);
            config.put("useFloatingBackButton", this.useFloatingBackButton);
            config.put("useControllerBar", this.useControllerBar);
            config.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
            config.put("useRotation", this.useRotation);
            config.put("useProgressBar", this.useProgressBar);
            config.put("useNotShowToday", this.useNotShowToday);
            config.put("useLocalData", this.useLocalData);
            config.put("useImmersiveSticky", this.useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * To string.
     * @return a String that represents this customer support view configuration.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CustomerSupportViewConfiguration={");

        // useTitleBar
        builder.append("useTitleBar=");
        builder.append(this.useTitleBar);
        builder.append(",");

        // strokeColor
        builder.append("strokeColor=");
        builder.append(this.strokeColor);
        builder.append(",");

        // useDim
        builder.append("useDim=");
        builder.append(this.useDim);
        builder.append(",");

        // useFloatingBackButton
        builder.append("useFloatingBackButton=");
        builder.append(this.useFloatingBackButton);
        builder.append(",");

        // useControllerBar
        builder.append("useControllerBar=");
        builder.append(this.useControllerBar);
        builder.append(",");

        // controllerBarConfiguration
        builder.append("controllerBarConfiguration=");
        builder.append(this.controllerBarConfiguration);
        builder.append(",");

        // useRotation
        builder.append("useRotation=");
        builder.append(this.useRotation);
        builder.append(",");

        // useProgressBar
        builder.append("useProgressBar=");
        builder.append(this.useProgressBar);
        builder.append(",");

        // useNotShowToday
        builder.append("useNotShowToday=");
        builder.append(this.useNotShowToday);
        builder.append(",");

        // useLocalData
        builder.append("useLocalData=");
        builder.append(this.useLocalData);
        builder.append(",");

        // useImmersiveSticky
        builder.append("useImmersiveSticky=");
        builder.append(this.useImmersiveSticky);

        builder.append("}");
        return builder.toString();
    }
}
