package com.zalvovan.uiview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable settings for the game review view. The constructor is private, so instances come only
 * from Builder. The controller bar object is the exception: it stays mutable through its own
 * setters.
 */
public class GameReviewViewConfiguration {

    /**
     * Whether to show the top title.
     */
    private boolean useTitleBar;
    /**
     * Use when you want to show different titles of Depth1 and Depth2 as the top title.
     */
    private boolean useDetailTitleBar;
    /**
     * Whether to dim when the top title is displayed.
     */
    private boolean useDim;
    /**
     * The color of the pressed stroke.
     */
    private String strokeColor;
    /**
     * Whether to show the bottom controller.
     */
    private boolean useControllerBar;
    /**
     * Controller setting to display on the bottom controller.
     */
    private ControllerBarConfiguration controllerBarConfiguration;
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
     * Copies each builder value. The controller bar configuration is copied by reference, so later
     * changes to that object through its setters show up in this instance.
     */
    private GameReviewViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        strokeColor = builder.strokeColor;
        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useRotation = builder.useRotation;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;
        useLocalData = builder.useLocalData;
        useImmersiveSticky = builder.useImmersiveSticky;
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

    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public boolean isUseDim() {
        return useDim;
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

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * Writes every field under a key equal to its field name. The immersive mode is written as its
     * int value (NONE 0, USE 1, NOT_USE 2), not as the enum name. A JSONException is only printed,
     * so the returned object may lack the keys after the one that failed.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("useDetailTitleBar", useDetailTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("useControllerBar", useControllerBar);
            // Nested as a JSON object rather than a string, so readers get the five button flags
            // as their own keys.
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", useRotation);
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
            jsonObject.put("useLocalData", useLocalData);
            // The int form comes from ImmersiveMode.getValue. Renumbering the enum changes the
            // JSON output.
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * {@link GameReviewViewConfiguration Builder}.
     * We recommend using the Builder pattern to set the GameReviewViewConfiguration.
     */
    public static class Builder {
        /**
         * These defaults hold when a setter is never called, so build() with no setters gives a
         * usable configuration.
         */
        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        private boolean useDim = false;
        private String strokeColor = "#FFCC00";
        private boolean useControllerBar = false;
        /**
         * Each builder owns one controller configuration with all five buttons on. Every
         * configuration built from the same builder receives this same instance.
         */
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useRotation = true;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        /**
         * Returns a newly created {@link GameReviewViewConfiguration} Object constructed with passed-up parameters.
         * @return GameReviewViewConfiguration
         */
        public GameReviewViewConfiguration build() {
            // Reads the builder's current values. The builder can be changed and built again;
            // earlier results keep their values, except for the shared controller bar object.
            return new GameReviewViewConfiguration(this);
        }

        /**
         * Sets ControllerBarConfiguration. (Can be changed in following classes: {@link ControllerBarConfiguration}
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * Sets the color of the stroke when the button is pressed.
         * @param color (Standard color code: "#RRGGBB")
         */
        public Builder setStrokeColor(String color) {
            // Stored as given, with no format check. The value reaches toJSONObject unchanged.
            this.strokeColor = color;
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
         * Sets whether to use detailed title.
         */
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        /**
         * Sets whether to use dim effect at top title.
         */
        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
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
         * Whether or not rotation is enabled.
         */
        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        /**
         * Set whether to use top title.
         */
        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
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
         * The no-argument form turns all five buttons on. This matches the builder default.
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

        /**
         * Keys match the field names. A JSONException is handled the same way as in the outer
         * class.
         */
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
         * This number is the serialized form of the mode. Keep each constant's value stable.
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
