/*
 * Holds fixed display options for the buy-limit pages. Builder sets its field defaults when it is
 * constructed and reads only the stroke color from the session. build() copies these values into
 * final fields that the getters expose, and the nested controller-bar settings are likewise fixed.
 */
package com.zalvovan.uiview.tos;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

/**
 * Look of the buy-limit and COPPA e-mail pages (BuyLimitDialog). Immutable; built by Builder,
 * whose defaults follow CouponViewConfiguration's: title bar on, no dim, the session's
 * strokeColor (else "#FFCC00"), progress bar and floating back button on, controller bar off.
 * BuyLimitDialog binds no "not today" handler, so that row stays off.
 */
public class BuyLimitViewConfiguration {

    private final boolean useTitleBar;
    private final String strokeColor;
    private final boolean useDim;
    private final boolean useFloatingBackButton;
    private final boolean useControllerBar;
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useProgressBar;
    private final boolean useNotShowToday;

    /**
     * Each value is copied from the builder. The controller-bar object is the builder's own
     * instance.
     */
    private BuyLimitViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        strokeColor = builder.strokeColor;
        useDim = builder.useDim;
        useFloatingBackButton = builder.useFloatingBackButton;
        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    /**
     * Offers no setters, so build() always yields the defaults below, with only the stroke color
     * varying by session.
     */
    public static class Builder {
        private boolean useTitleBar = true;
        private String strokeColor;
        private boolean useDim = false;
        private boolean useFloatingBackButton = true;
        private boolean useControllerBar = false;
        /**
         * Each builder gets a fresh controller-bar settings object.
         */
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;

        public Builder() {
            // Read when the Builder is constructed, not at build(). A null or empty session value
            // falls back to "#FFCC00".
            String color = SessionImpl.getInstance().getUrl("strokeColor");
            strokeColor = TextUtils.isEmpty(color) ? "#FFCC00" : color;
        }

        public BuyLimitViewConfiguration build() {
            return new BuyLimitViewConfiguration(this);
        }
    }

    /** The buttons of the bottom controller bar; all on, as in the other kits' default. */
    public static class ControllerBarConfiguration {
        /**
         * These fields are final and initialized to true, and no constructor takes values, so
         * every instance reports all five buttons on.
         */
        private final boolean useBack = true;
        private final boolean useForward = true;
        private final boolean useRefresh = true;
        private final boolean useBrowser = true;
        private final boolean useShare = true;

        public boolean isUseBack() {
            return useBack;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public boolean isUseShare() {
            return useShare;
        }
    }
}
