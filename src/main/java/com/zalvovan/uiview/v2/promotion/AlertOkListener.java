/*
 * Closes a JavaScript alert dialog from its OK button by confirming the pending JsResult, which
 * lets the page's blocked alert call return.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.DialogInterface;
import android.webkit.JsResult;

class AlertOkListener implements DialogInterface.OnClickListener {
    final PromotionChromeClient chromeClient;
    final JsResult result;


    AlertOkListener(PromotionChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
