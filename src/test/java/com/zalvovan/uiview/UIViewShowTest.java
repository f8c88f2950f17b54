/*
 * Shows views by location number through NMGUIViewUnity and checks what Unity hears under each
 * handler. An unknown location (1999) and the common web view's location both answer state 2.
 * Configuration set through the notice and coupon bridges is read back from the dialogs' views: no
 * dimmed stroke view and a visible controller bar for notices, and a hidden title bar with a
 * visible not-show-today row for coupons. Each dialog is closed with the back key, which reports
 * state 1.
 */
package com.zalvovan.uiview;

import static com.zalvovan.uiview.WebViewSupport.dialog;
import static com.zalvovan.uiview.WebViewSupport.unityHeard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGCommonWebViewUnity;
import com.zalvovan.unity.NMGCouponUnity;
import com.zalvovan.unity.NMGNoticeUnity;
import com.zalvovan.unity.NMGUIViewUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UIView by location through NMGUIViewUnity, with the view configurations Unity sets. */
@RunWith(RobolectricTestRunner.class)
public class UIViewShowTest {

    @Test
    public void showsTheViewOfALocationWithUnitysConfiguration() throws Exception {
        SdkTestSupport.signIn();
        NMGUIViewUnity.nmg_uiview_show(1999, 1);
        assertTrue(unityHeard(1, 2));
        // The common web view's location gets the same answer as the unknown 1999, not an opened
        // state.
        NMGUIViewUnity.nmg_uiview_show(NMGCommonWebViewUnity.nmg_commonWebView_getLocation(), 2);
        assertTrue(unityHeard(2, 2));

        JSONObject notice = new JSONObject(NMGNoticeUnity.nmg_notice_getDefaultValue());
        // useDim defaults to true, so turning it off changes something the test can see.
        assertTrue(notice.getBoolean("useDim"));
        NMGNoticeUnity.nmg_notice_setViewConfiguration(notice.put("useDim", false).put("useControllerBar", true).toString());
        NMGUIViewUnity.nmg_uiview_show(NMGNoticeUnity.nmg_notice_get_ingame(), 3);
        assertTrue(unityHeard(3, 0));
        // With useDim false the dimmed stroke view is absent from the dialog, so findViewById
        // returns null rather than a hidden view.
        assertNull(dialog().findViewById(R.id.nm_notice_dimmed_stroke_view));
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.nm_notice_controller).getVisibility());
        dialog().onBackPressed();
        assertTrue(unityHeard(3, 1));

        JSONObject coupon = new JSONObject(NMGCouponUnity.nmg_coupon_getDefaultValue());
        // useNotShowToday is set but the box is never ticked, so the coupon still opens under
        // handler 4.
        NMGCouponUnity.nmg_coupon_setViewConfiguration(coupon.put("useTitleBar", false).put("useNotShowToday", true).toString());
        NMGUIViewUnity.nmg_uiview_show(NMGCouponUnity.nmg_coupon_get_location(), 4);
        assertTrue(unityHeard(4, 0));
        assertEquals(View.GONE, dialog().findViewById(R.id.nm_coupon_titlebar).getVisibility());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.nm_coupon_not_show_today).getVisibility());
        dialog().onBackPressed();
        assertTrue(unityHeard(4, 1));
    }
}
