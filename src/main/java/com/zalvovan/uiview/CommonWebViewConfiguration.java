package com.zalvovan.uiview;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is used to set preferences about Common WebView.
 */
public class CommonWebViewConfiguration {

    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;

        private ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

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

        /**
         * @param useBack     Controller bar back button.
         * @param useForward  Controller bar forward button.
         * @param useRefresh  Controller bar refresh button.
         * @param useBrowser  Controller bar browser button.
         * @param useShare    Controller bar share button.
         */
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

        public void setJSONObject(JSONObject obj) {
            if (obj != null) {
                this.useBack = obj.optBoolean("useBack", this.useBack);
                this.useForward = obj.optBoolean("useForward", this.useForward);
                this.useRefresh = obj.optBoolean("useRefresh", this.useRefresh);
                this.useBrowser = obj.optBoolean("useBrowser", this.useBrowser);
                this.useShare = obj.optBoolean("useShare", this.useShare);
            }
        }

        /**
         * Set the display of controller bar back button.
         *
         * @param useBack    If it is true, controller bar back button is shown.
         */
        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        /**
         * Set the display of controller bar browser button.
         *
         * @param useBrowser    If it is true, controller bar browser button is shown.
         */
        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        /**
         * Set the display of controller bar forward button.
         *
         * @param useForward    If it is true, controller bar forward button is shown.
         */
        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        /**
         * Set the display of controller bar refresh button.
         *
         * @param useRefresh    If it is true, controller bar refresh button is shown.
         */
        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        /**
         * Set the display of controller bar share button.
         *
         * @param useShare    If it is true, controller bar share button is shown.
         */
        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        public JSONObject toJSONObject() {

            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("useBack", this.useBack);
                jsonObject.put("useForward", this.useForward);
                jsonObject.put("useRefresh", this.useRefresh);
                jsonObject.put("useBrowser", this.useBrowser);
                jsonObject.put("useShare", this.useShare);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return "{" +
                    "useBack=" + useBack +
                    ",useForward=" + useForward +
                    ",useRefresh=" + useRefresh +
                    ",useBrowser=" + useBrowser +
                    ",useShare=" + useShare +
                    '}';
        }
    }

    public static class Builder {

        private static final String TAG = Builder.class.getName();

        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        private boolean useDim = false;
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

        public Builder(){
            String strokeColorTmp = SessionImpl.getInstance().getUrl("strokeColor");
            if (!TextUtils.isEmpty(strokeColorTmp)) {
                try {
                    Color.parseColor(strokeColorTmp);
                    strokeColor = strokeColorTmp;
                    gmc2StrokeColor = true;
                } catch (IllegalArgumentException e) {
                    strokeColor = "#FFCC00";
                    gmc2StrokeColor = false;
                }
            } else {
                strokeColor = "#FFCC00";
                gmc2StrokeColor = false;
            }

            String useFloatingBackButtonStr = SessionImpl.getInstance().getUrl("commonWebViewFloatingBackButton");
            if (!TextUtils.isEmpty(useFloatingBackButtonStr)) {
                if (useFloatingBackButtonStr.equalsIgnoreCase("true")) {
                    useFloatingBackButton = true;
                    gmc2FloatingBackButton = true;
                } else if (useFloatingBackButtonStr.equalsIgnoreCase("false")) {
                    useFloatingBackButton = false;
                    gmc2FloatingBackButton = true;
                } else {
                    useFloatingBackButton = false;
                    gmc2FloatingBackButton = false;
                }
            } else {
                useFloatingBackButton = false;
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

        private ImmersiveMode getImmersiveMode(int value) {
            switch(value) {

                case 0: return ImmersiveMode.NONE;
                case 1: return ImmersiveMode.USE;
                case 2: return ImmersiveMode.NOT_USE;
            }
            return ImmersiveMode.NONE;
        }

        /**
         * Create an instance of the {@link CommonWebViewConfiguration} with these properties.
         *
         * @return {@link CommonWebViewConfiguration}
         */
        public CommonWebViewConfiguration build() {
            return new CommonWebViewConfiguration(this);
        }

        /**
         * Set the properties of controller bar.
         *
         * @param controllerBarConfiguration The properties of controller bar.
         * @return {@link CommonWebViewConfiguration.Builder}
         * @see ControllerBarConfiguration
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setJSONObject(JSONObject obj) {
            if(obj != null) {
                this.useTitleBar = obj.optBoolean("useTitleBar", useTitleBar);
                if (gmc2StrokeColor) {
                    Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
                } else {
                    this.strokeColor = obj.optString("strokeColor", strokeColor);
                }
                this.useDim = obj.optBoolean("useDim", useDim);
                if (gmc2FloatingBackButton) {
                    Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
                } else {
                    this.useFloatingBackButton = obj.optBoolean("useFloatingBackButton", useFloatingBackButton);
                }
                this.useControllerBar = obj.optBoolean("useControllerBar", useControllerBar);
                JSONObject controllerBarObj = obj.optJSONObject("controllerBarConfiguration");
                if(controllerBarObj != null) controllerBarConfiguration.setJSONObject(controllerBarObj);
                Log.i(TAG, "useRotation is always false");
                this.useRotation = false;
                this.useProgressBar = obj.optBoolean("useProgressBar", useProgressBar);
                this.useNotShowToday = obj.optBoolean("useNotShowToday", useNotShowToday);
                this.useLocalData = obj.optBoolean("useLocalData", useLocalData);
                this.useImmersiveSticky = getImmersiveMode(obj.optInt("useImmersiveSticky", useImmersiveSticky.getValue()));
            }
            return this;
        }

        /**
         * Set color of the title bar.
         * If this value was set from gmc2, this value is ignored.
         *
         * @param strokeColor String parsable by {@link Color#parseColor(String)}(default:#FFCC00)
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setStrokeColor(String strokeColor) {
            if (gmc2StrokeColor) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
            } else {
                try {
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * Set the display of controller bar.
         *
         * @param useControllerBar If it is true, controller bar is shown.(default: {false})
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * Set the detail title bar of web page.
         *
         * @param useDetailTitleBar  If it is true, detail title bar is shown.(default: {true})
         * @return {@link CommonWebViewConfiguration.Builder}
         * @deprecated The detail title bar functionality is unused.
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        /**
         * Use the dim.
         *
         * @param useDim  If it is true, dim purpose is set.(default: {false})
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        /**
         * Use the floating back button.
         * If this value was set from gmc2, this value is ignored.
         *
         * @param useFloatingBackButton  If it is true, back button is set to floating button.
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            if (gmc2FloatingBackButton) {
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
            } else {
                this.useFloatingBackButton = useFloatingBackButton;
            }
            return this;
        }

        /**
         * Set the immersive mode as sticky.
         *
         * @param useImmersiveSticky  There are USE, NOT_USE and NONE.
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Use the uri of local html.
         *
         * @param useLocalData  If it is true, local data is used.(default: {false})
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        /**
         * Use the "Don't show today" option.
         *
         * @param useNotShowToday  If it is true, "Don't show today" option is displayed.
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        /**
         * Use the progress bar.
         *
         * @param useProgressBar  If it is true, a progress bar is shown.(default: {true})
         * @return {@link CommonWebViewConfiguration.Builder}
         */
        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        /**
         * Use the auto rotation.
         *
         * @param useRotation  Ignored; rotation is always false.
         * @return {@link CommonWebViewConfiguration.Builder}
         * @deprecated The rotation functionality is unused.
         */
        @Deprecated
        public Builder setUseRotation(boolean useRotation) {
            Log.i(TAG, "useRotation is always false");
            return this;
        }

        /**
         * Use the title bar of web page.
         *
         * @param useTitleBar  If it is true, title bar is shown.(default: {true})
         * @return {@link CommonWebViewConfiguration.Builder}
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

    private CommonWebViewConfiguration(Builder builder) {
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

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return this.controllerBarConfiguration;
    }

    /**
     * Return color of the title bar.
     *
     * @return String
     */
    public String getStrokeColor() {
        return this.strokeColor;
    }

    /**
     * Return the WebView immersive mode.
     *
     * @return {@link ImmersiveMode}
     */
    public ImmersiveMode getUseImmersiveSticky() {
        return this.useImmersiveSticky;
    }

    /**
     * Returns controller bar of web page. Default : {false}
     *
     * @return boolean
     */
    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    /**
     * Return if it shows detail title bar. Default : {true}
     *
     * @return boolean
     * @deprecated The detail title bar functionality is unused.
     */
    @Deprecated
    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    /**
     * Return if it uses the dim. Default : {false}
     *
     * @return boolean
     */
    public boolean isUseDim() {
        return useDim;
    }

    /**
     * Return if it shows floating back button.
     *
     * @return boolean
     */
    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    /**
     * Return if local data is used. Default : {false}
     *
     * @return boolean
     */
    public boolean isUseLocalData() {
        return useLocalData;
    }

    /**
     * Returns if the "Don't show today" button is shown. Default : {false}
     *
     * @return boolean
     */
    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    /**
     * Returns if a progress bar is shown. Default : {true}
     *
     * @return boolean
     */
    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    /**
     * Return if it supports device rotation. Always {false}.
     *
     * @return boolean
     * @deprecated The rotation functionality is unused.
     */
    @Deprecated
    public boolean isUseRotation() {
        return useRotation;
    }

    /**
     * Return if it shows title bar. Default : {true}
     *
     * @return boolean
     */
    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public JSONObject toJSONObject() {

        JSONObject obj = new JSONObject();
        try {

            obj.put("useTitleBar", useTitleBar);
            obj.put("strokeColor", strokeColor);
            obj.put("useDim", useDim);
            obj.put("useFloatingBackButton", useFloatingBackButton);
            obj.put("useControllerBar", useControllerBar);
            obj.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            obj.put("useRotation", useRotation);
            obj.put("useProgressBar", useProgressBar);
            obj.put("useNotShowToday", useNotShowToday);
            obj.put("useLocalData", useLocalData);
            obj.put("useImmersiveSticky", useImmersiveSticky.getValue());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return "CommonWebViewConfiguration={" +
                "useTitleBar="+ useTitleBar +
                ",strokeColor="+ strokeColor +
                ",useDim="+ useDim +
                ",useFloatingBackButton="+ useFloatingBackButton +
                ",useControllerBar="+ useControllerBar +
                ",controllerBarConfiguration="+ controllerBarConfiguration +
                ",useRotation="+ useRotation +
                ",useProgressBar="+ useProgressBar +
                ",useNotShowToday="+ useNotShowToday +
                ",useLocalData="+ useLocalData +
                ",useImmersiveSticky="+ useImmersiveSticky +
                "}";
    }
}
