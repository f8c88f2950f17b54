package com.zalvovan.uiview;

import static com.zalvovan.uiview.WebViewTests.dialog;
import static com.zalvovan.uiview.WebViewTests.page;
import static com.zalvovan.uiview.WebViewTests.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.coupon.CouponDataManager;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.unity.NMGCouponUnity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coupon page: its cookies, the page, "not today" (which keeps the stored version). */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @Test
    public void showsTheCouponPageAndKeepsNotToday() throws Exception {
        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        assertEquals("1.1.0.4002.3", CouponDataManager.getVersion(context));
        JSONObject configuration = new JSONObject(NMGCouponUnity.nmg_coupon_getDefaultValue()).put("useNotShowToday", true);
        NMGCouponUnity.nmg_coupon_setViewConfiguration(configuration.toString());

        WebViewTests.Events events = new WebViewTests.Events();
        UIView.show(Coupon.COUPON, events);
        assertTrue(events.waitFor("opened"));
        CouponDialog dialog = (CouponDialog) dialog();
        assertEquals("http://127.0.0.1:18080/coupon", url(page(dialog, R.id.nm_coupon_webview)));
        String cookies = CookieManager.getInstance().getCookie("https://zalvovan.net/");
        assertTrue(cookies, cookies.contains("userId=" + SessionImpl.getInstance().getPlayerID()));
        assertTrue(cookies, cookies.contains("reference=http%3A%2F%2F127.0.0.1%3A18080%2Fcoupon"));

        dialog.findViewById(R.id.nm_coupon_checkbox).performClick();
        assertTrue(events.waitFor("closed"));
        assertEquals(Arrays.asList("opened", "closed"), events.heard);
        assertEquals("1.1.0.4002.3", CouponDataManager.getVersion(context));

        WebViewTests.Events again = new WebViewTests.Events();
        UIView.show(Coupon.COUPON, again);
        assertTrue(again.waitFor("closed"));
        assertEquals(Arrays.asList("closed"), again.heard);
    }
}
