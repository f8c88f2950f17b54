/*
 * Signs in, shows the coupon page through UIView with Unity's default configuration plus
 * useNotShowToday, and records the listener events in order. It checks that the page loads the
 * server's /coupon URL and that the cookies for the site's root carry the player ID and the
 * URL-encoded page address. Ticking the box closes the page and leaves the stored version string
 * as it was, and a second show then closes without opening.
 */
package com.zalvovan.uiview;

import static com.zalvovan.uiview.WebViewSupport.dialog;
import static com.zalvovan.uiview.WebViewSupport.page;
import static com.zalvovan.uiview.WebViewSupport.url;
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

import java.net.URLEncoder;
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
        // The version is checked before and after the box is ticked, to show that "not today"
        // leaves it unchanged.
        assertEquals("1.1.0.4002.3", CouponDataManager.getVersion(context));
        // The defaults come from the bridge and only useNotShowToday is added, so every other
        // option keeps its default.
        JSONObject configuration = new JSONObject(NMGCouponUnity.nmg_coupon_getDefaultValue()).put("useNotShowToday", true);
        NMGCouponUnity.nmg_coupon_setViewConfiguration(configuration.toString());

        WebViewSupport.Events events = new WebViewSupport.Events();
        UIView.show(Coupon.COUPON, events);
        assertTrue(events.waitFor("opened"));
        CouponDialog dialog = (CouponDialog) dialog();
        String couponUrl = SdkTestSupport.server().baseUrl() + "/coupon";
        assertEquals(couponUrl, url(page(dialog, R.id.nm_coupon_webview)));
        // Each check passes the whole cookie string as its message, so a failure prints it.
        String cookies = CookieManager.getInstance().getCookie("https://zalvovan.net/");
        assertTrue(cookies, cookies.contains("userId=" + SessionImpl.getInstance().getPlayerID()));
        // reference holds the page URL in encoded form; for example, "://" becomes "%3A%2F%2F".
        assertTrue(cookies, cookies.contains("reference=" + URLEncoder.encode(couponUrl, "UTF-8")));

        dialog.findViewById(R.id.nm_coupon_checkbox).performClick();
        assertTrue(events.waitFor("closed"));
        // heard must be exactly opened then closed, so no failed or rewarded event slipped in
        // between.
        assertEquals(Arrays.asList("opened", "closed"), events.heard);
        assertEquals("1.1.0.4002.3", CouponDataManager.getVersion(context));

        WebViewSupport.Events again = new WebViewSupport.Events();
        UIView.show(Coupon.COUPON, again);
        // With the box ticked today, the second show closes without ever opening, so only "closed"
        // is heard.
        assertTrue(again.waitFor("closed"));
        assertEquals(Arrays.asList("closed"), again.heard);
    }
}
