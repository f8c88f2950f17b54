/*
 * Sends a URL that a popup window starts loading back to the web view that opened the popup, so
 * the popup itself never shows content.
 */
package com.zalvovan.uiview.v2.promotion;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PopupWebViewClient extends WebViewClient {
    final PromotionChromeClient chromeClient;
    final WebView currentWebView;


    PopupWebViewClient(PromotionChromeClient chromeClient, WebView view) {
        this.chromeClient = chromeClient;
        this.currentWebView = view;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (currentWebView != null) {
            // A false result means the dialog did not take the URL itself, so the opener loads it.
            if (!chromeClient.promotionDialog.checkUrlLoading(currentWebView, url)) {
                currentWebView.loadUrl(url);
            }
        }
        if (view != null)
            view.stopLoading();
    }
}
