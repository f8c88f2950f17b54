/*
 * Holds the display options for the coupon dialog, which cannot be changed after they are built.
 * They are created through a Builder whose constructor seeds defaults, some fixed and some taken
 * from session values. build copies every builder field through the private constructor, and the
 * result exposes only getters and toJSONObject. ControllerBarConfiguration is a separate mutable
 * set of five toggles, all true by default, nested inside the JSON output.
 */
package com.zalvovan.uiview;

import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponViewConfiguration {

	/**
	 * Serialized through getValue, so the JSON carries NONE as 0, USE as 1 and NOT_USE as 2; NONE
	 * is the Builder default.
	 */
	public enum ImmersiveMode {
		NONE(0),
		USE(1),
		NOT_USE(2);

		int value;

		ImmersiveMode(int value) {
			this.value = value;
		}

		public int getValue() { return this.value; }
	}

	private boolean useTitleBar;
	private String strokeColor;
	private boolean useDim;
	private boolean useFloatingBackButton;
	private boolean useControllerBar;
	private ControllerBarConfiguration controllerBarConfiguration;
	private boolean useRotation;
	private boolean useProgressBar;
	private boolean useNotShowToday;
	private boolean useLocalData;
	private ImmersiveMode useImmersiveSticky;

	/**
	 * The controller bar object is stored by reference, so later calls to its setters change what
	 * this configuration reports.
	 */
	private CouponViewConfiguration(Builder builder) {
		useTitleBar = builder.useTitleBar;
		strokeColor = builder.strokeColor;
		useDim = builder.useDim;
		useFloatingBackButton = builder.useFloatingBackButton;
		useControllerBar = builder.useControllerBar;
		controllerBarConfiguration = builder.controllerBarConfiguration;
		useRotation = builder.useRotation;
		useProgressBar = builder.useProgressBar;
		useNotShowToday = builder.useNotShowToday;
		useLocalData = builder.useLocalData;
		useImmersiveSticky = builder.useImmersiveSticky;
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

	public boolean isUseRotation() {
		return useRotation;
	}

	public boolean isUseProgressBar() {
		return useProgressBar;
	}

	public boolean isUseNotShowToday() {
		return useNotShowToday;
	}

	public boolean isUseLocalData() {
		return useLocalData;
	}

	public ImmersiveMode getUseImmersiveSticky() {
		return useImmersiveSticky;
	}

	/**
	 * Keys match the field names, and the controller bar is nested as its own object. If
	 * controllerBarConfiguration or useImmersiveSticky was set to null through the builder, the
	 * dereference throws NullPointerException, which this catch does not handle. A null
	 * strokeColor removes the key from the JSON.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("useTitleBar", this.useTitleBar);
			json.put("strokeColor", this.strokeColor);
			json.put("useDim", this.useDim);
			json.put("useFloatingBackButton", this.useFloatingBackButton);
			json.put("useControllerBar", this.useControllerBar);
			json.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
			json.put("useRotation", this.useRotation);
			json.put("useProgressBar", this.useProgressBar);
			json.put("useNotShowToday", this.useNotShowToday);
			json.put("useLocalData", this.useLocalData);
			json.put("useImmersiveSticky", this.useImmersiveSticky.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public static class Builder {
		private boolean useTitleBar;
		private String strokeColor;
		private boolean useDim;
		private boolean useFloatingBackButton;
		private boolean useControllerBar;
		private ControllerBarConfiguration controllerBarConfiguration;
		private boolean useRotation;
		private boolean useProgressBar;
		private boolean useNotShowToday;
		private boolean useLocalData;
		private ImmersiveMode useImmersiveSticky;

		/**
		 * strokeColor falls back to #FFCC00 when the session value is null or empty. For the two
		 * boolean session values, only the text false in any letter case disables the option:
		 * FALSE gives false, while no, an empty value or a missing value gives true.
		 */
		public Builder() {
			useTitleBar = true;
			useDim = false;
			String url = SessionImpl.getInstance().getUrl("strokeColor");
			strokeColor = TextUtils.isEmpty(url) ? "#FFCC00" : url;
			url = SessionImpl.getInstance().getUrl("couponFloatingBackButton");
			if(!TextUtils.isEmpty(url) && url.equalsIgnoreCase("false")) {
				useFloatingBackButton = false;
			} else {
				useFloatingBackButton = true;
			}
			useControllerBar = false;
			// Each Builder creates its own default controller bar, but every build from the same
			// Builder shares it.
			controllerBarConfiguration = new ControllerBarConfiguration();
			url = SessionImpl.getInstance().getUrl("couponRotation");
			if(!TextUtils.isEmpty(url) && url.equalsIgnoreCase("false")) {
				useRotation = false;
			} else {
				useRotation = true;
			}
			useProgressBar = true;
			useNotShowToday = false;
			useLocalData = false;
			useImmersiveSticky = ImmersiveMode.NONE;
		}

		public Builder setUseTitleBar(boolean useTitleBar) {
			this.useTitleBar = useTitleBar;
			return this;
		}

		public Builder setStrokeColor(String strokeColor) {
			this.strokeColor = strokeColor;
			return this;
		}

		public Builder setUseDim(boolean useDim) {
			this.useDim = useDim;
			return this;
		}

		public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
			this.useFloatingBackButton = useFloatingBackButton;
			return this;
		}

		public Builder setUseControllerBar(boolean useControllerBar) {
			this.useControllerBar = useControllerBar;
			return this;
		}

		public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
			this.controllerBarConfiguration = controllerBarConfiguration;
			return this;
		}

		public Builder setUseRotation(boolean useRotation) {
			this.useRotation = useRotation;
			return this;
		}

		public Builder setUseProgressBar(boolean useProgressBar) {
			this.useProgressBar = useProgressBar;
			return this;
		}

		public Builder setUseNotShowToday(boolean useNotShowToday) {
			this.useNotShowToday = useNotShowToday;
			return this;
		}

		public Builder setUseLocalData(boolean useLocalData) {
			this.useLocalData = useLocalData;
			return this;
		}

		public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
			this.useImmersiveSticky = useImmersiveSticky;
			return this;
		}

		/**
		 * Can be called repeatedly; each call yields a separate configuration that reflects the
		 * builder's current values.
		 */
		public CouponViewConfiguration build() {
			return new CouponViewConfiguration(this);
		}
	}

	/**
	 * Unlike the enclosing class, it has setters, so a single instance can be changed after it has
	 * been passed to the Builder.
	 */
	public static class ControllerBarConfiguration {
		private boolean useBack;
		private boolean useForward;
		private boolean useRefresh;
		private boolean useBrowser;
		private boolean useShare;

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

		public void setUseBack(boolean useBack) {
			this.useBack = useBack;
		}

		public boolean isUseForward() {
			return useForward;
		}

		public void setUseForward(boolean useForward) {
			this.useForward = useForward;
		}

		public boolean isUseRefresh() {
			return useRefresh;
		}

		public void setUseRefresh(boolean useRefresh) {
			this.useRefresh = useRefresh;
		}

		public boolean isUseBrowser() {
			return useBrowser;
		}

		public void setUseBrowser(boolean useBrowser) {
			this.useBrowser = useBrowser;
		}

		public boolean isUseShare() {
			return useShare;
		}

		public void setUseShare(boolean useShare) {
			this.useShare = useShare;
		}

		/**
		 * Writes the five toggles under their field names; this object becomes the
		 * controllerBarConfiguration value in the enclosing JSON.
		 */
		public JSONObject toJSONObject() {
			JSONObject json = new JSONObject();
			try {
				json.put("useBack", this.useBack);
				json.put("useForward", this.useForward);
				json.put("useRefresh", this.useRefresh);
				json.put("useBrowser", this.useBrowser);
				json.put("useShare", this.useShare);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json;
		}
	}
}
