/*
 * Supplies browser-chrome behaviour for the promotion dialog's web views: popup windows,
 * JavaScript alert and confirm boxes, load progress, page titles and full-screen views. Each
 * callback reads the shared PromotionDialog for its activity and views. Full-screen state lives in
 * customView and customViewCallback, which onShowCustomView sets and onHideCustomView clears, so a
 * second show is refused while one is up.
 */
package com.zalvovan.uiview.v2.promotion;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;

class PromotionChromeClient extends WebChromeClient {

    /**
     * Non-null while a full-screen view is tracked; onHideCustomView treats null as nothing to
     * hide.
     */
    private View customView = null;
    private CustomViewCallback customViewCallback = null;

    final PromotionDialog promotionDialog;


    PromotionChromeClient(PromotionDialog promotionDialog) {
        this.promotionDialog = promotionDialog;
    }


    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.v(PromotionDialog.TAG, "onCreateWindow");

        // This web view is never shown; its PopupWebViewClient forwards the first URL it starts
        // loading to the opener and stops itself.
        WebView webView = new WebView(promotionDialog.activity);
        WebViewClient webViewClient = new PopupWebViewClient(this, view);;
        webView.setWebViewClient(webViewClient);

        if (resultMsg != null) {
            // WebView receives the new window through the transport in resultMsg.obj; sending the
            // message completes creation, and returning true reports that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            if (transport != null) {
                transport.setWebView(webView);
            }
            resultMsg.sendToTarget();
        }
        return true;
    }


    @Override
    public void onHideCustomView() {
        Log.d(PromotionDialog.TAG, "onHideCustomView");
        // Returning early here keeps the callback from being told twice.
        if (customView == null) {
            return;
        }

        if(promotionDialog.fullScreenView == null) {
            return;
        }

        promotionDialog.fullScreenView.setVisibility(View.GONE);
        promotionDialog.fullScreenView.removeView(customView);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
    }


    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Without a live activity no dialog can be shown, so the result is cancelled at once
        // instead of leaving the page's alert call waiting.
        if (promotionDialog.activity == null) {
            Log.w(PromotionDialog.TAG, "onJsAlert. activity is null");
            result.cancel();
            return true;
        }

        if (promotionDialog.activity.isFinishing()) {
            Log.w(PromotionDialog.TAG, "onJsAlert. activity is finishing");
            result.cancel();
            return true;
        }

        // OK confirms and a dismiss cancels, so either way the dialog closes answers the result
        // once.
        new AlertDialog.Builder(promotionDialog.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new AlertOkListener(this, result))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();

        return true;
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (promotionDialog.activity == null) {
            Log.w(PromotionDialog.TAG, "onJsConfirm. activity is null");
            result.cancel();
            return true;
        }

        if (promotionDialog.activity.isFinishing()) {
            Log.w(PromotionDialog.TAG, "onJsConfirm. activity is finishing");
            result.cancel();
            return true;
        }

        // OK confirms while Cancel and a dismiss both cancel, so the page's confirm returns true
        // only for OK.
        new AlertDialog.Builder(promotionDialog.activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new ConfirmOkListener(this, result))
                .setNegativeButton(android.R.string.cancel, new ConfirmCancelListener(this, result))
                .setOnCancelListener(new ConfirmDismissListener(this, result))
                .create()
                .show();

        return true;
    }


    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Progress is applied only while the bar is visible; a hidden bar is left as it is.
        if (promotionDialog.progressBar != null && promotionDialog.progressBar.getVisibility() == View.VISIBLE) {
            promotionDialog.progressBar.setProgress(progress);
        }
    }


    @Override
    public void onReceivedTitle(WebView view, String title) {
        Log.v(PromotionDialog.TAG, "onReceivedTitle. title: " + title);

        if (promotionDialog.titleTextView == null) {
            Log.w(PromotionDialog.TAG, "titleTextView is null");
            return;
        }
        else {
            // Empty titles, titles containing "://" and titles over 50 characters are blanked; a
            // 60-character title, for example, is shown as an empty string.
            if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > 50) {
                title = "";
            }
        }

        // only the currently shown web view may set the title
        View currentView = promotionDialog.getCurrentView();
        if (currentView == null) {
            return;
        }
        // When the shown view is a web view only it may set the title; otherwise only linkWebView
        // may, and only while isShowLinkWebView is set.
        if (currentView instanceof WebView) {
            if (currentView != view) {
                return;
            }
        }
        else {
            if (!promotionDialog.isShowLinkWebView || promotionDialog.linkWebView != view) {
                return;
            }
        }

        promotionDialog.titleTextView.setText(title);
    }


    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored and both overloads share one path.
        onShowCustomView(view, callback);
    }


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(PromotionDialog.TAG, "onShowCustomView");
        // A second show is refused by telling its callback to hide at once; with a null callback
        // the code goes on and the new view becomes customView.
        if (customView != null) {
            if (callback != null) {
                callback.onCustomViewHidden();
                return;
            }
        }

        // customView is recorded even when fullScreenView is null, and onHideCustomView then
        // returns at its fullScreenView check before clearing it.
        if (promotionDialog.fullScreenView != null) {
            promotionDialog.fullScreenView.setVisibility(View.VISIBLE);
            promotionDialog.fullScreenView.addView(view);
        }
        customView = view;
        customViewCallback = callback;
    }
}
