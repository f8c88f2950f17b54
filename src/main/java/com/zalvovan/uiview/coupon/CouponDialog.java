package com.zalvovan.uiview.coupon;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.UIView;
import com.zalvovan.uiview.CouponViewConfiguration;
import com.zalvovan.uiview.common.KitWebViewDialog;

import org.json.JSONObject;

/**
 * The coupon page (layouts nm_coupon_view, nm_coupon_dimmed_view). Coupon reports onOpened after
 * show() and onClosed from its dismiss listener, so close() only dismisses. Coupon takes no deep
 * links, so the page's links to other kits go on unchanged.
 */
public class CouponDialog extends KitWebViewDialog {

    public CouponDialog(Activity activity, int themeResId, String couponUrl, String gameInfoUrl,
                        CouponViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        super(activity, themeResId, "nm_coupon", couponUrl, gameInfoUrl,
                configuration == null ? null : configuration.toJSONObject(), uiViewListener);
    }

    @Override
    protected String getUserAgent() {
        return " Coupon/1.1.0.4002.3";
    }

    @Override
    protected void saveTransaction(Context context, JSONObject dateAndUrl) {
        CouponDataManager.saveTransaction(context, dateAndUrl);
    }

    @Override
    protected String getKitName() {
        return null;
    }
}
