/*
 * Cancels the pending JsResult when a JavaScript confirm dialog is dismissed without a button, for
 * example by the back key, so the page's confirm still returns false.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmDismissListener implements DialogInterface.OnCancelListener {
    final PromotionChromeClient chromeClient;
    final JsResult result;


    ConfirmDismissListener(PromotionChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
