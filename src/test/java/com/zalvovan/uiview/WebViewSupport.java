package com.zalvovan.uiview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.UIView;
import com.zalvovan.testing.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the web-view tests share: a listener that records, the shown dialog's page. */
final class WebViewSupport {
    private WebViewSupport() {}

    /** Records "opened", "closed", "failed", "rewarded" in order. */
    static final class Events implements UIView.UIViewListener {
        final List<String> heard = new ArrayList<String>();

        @Override public void onOpened() { heard.add("opened"); }
        @Override public void onClosed() { heard.add("closed"); }
        @Override public void onFailed() { heard.add("failed"); }
        @Override public void onRewarded() { heard.add("rewarded"); }

        boolean waitFor(String event) {
            return SdkTestSupport.waitUntil(() -> heard.contains(event));
        }
    }

    static boolean unityHeard(int handler, int state) {
        return SdkTestSupport.waitUntil(() -> SdkTestSupport.unityMessages().stream()
                .anyMatch(m -> m.contains("\"handlerNum\":" + handler) && m.contains("\"uiviewState\":" + state)));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The WebView the dialog put into its frame with this id. */
    static WebView page(Dialog dialog, int frameId) {
        return (WebView) ((ViewGroup) dialog.findViewById(frameId)).getChildAt(0);
    }

    static String url(WebView page) {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** A link the page follows: true when the SDK took it instead of the WebView. */
    static boolean follow(WebView page, String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        return client.shouldOverrideUrlLoading(page, url);
    }
}
