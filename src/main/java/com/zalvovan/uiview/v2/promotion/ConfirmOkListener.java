/*
 * Handles the positive button of a JavaScript confirm dialog by confirming the pending JsResult,
 * so the page's confirm call returns true.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ConfirmOkListener implements DialogInterface.OnClickListener {
    final PromotionChromeClient chromeClient;
    final JsResult result;


    ConfirmOkListener(PromotionChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
