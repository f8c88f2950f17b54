/*
 * Web view client shared by the promotion dialog's link web view and its ad web views. It reports
 * load results back into the dialog: onReceivedError sets dialog.isError, onPageFinished reads it
 * to show either the error view or the loaded page, and failed URLs go into dialog.errorUrls for a
 * later retry. shouldOverrideUrlLoading turns reward, bracketed link, coupon and store URLs into
 * dialog actions and lets other URLs load in place.
 */
package com.zalvovan.uiview.promotion;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import org.json.JSONObject;

class PromotionWebViewClient extends WebViewClient {

    /**
     * Reads and writes the dialog's package-private fields directly, so it depends on their names
     * and meaning.
     */
    final PromotionDialog dialog;

    PromotionWebViewClient(PromotionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        Log.v(PromotionDialog.TAG, "onPageFinished " + url);

        // The loading view is hidden on every finished page, failed or not.
        if (dialog.loadingLayout.getVisibility() != View.GONE) {
            dialog.loadingLayout.setVisibility(View.GONE);
        }

        // 로딩 에러
        if (true == dialog.isError) {

            Log.v(PromotionDialog.TAG, "isErrorViewEnable " + dialog.isErrorViewEnable);
            // The error view appears only when the dialog allows it for the current view.
            if (dialog.isErrorViewEnable) {

                // 에러 뷰 보여줌
                if (dialog.errorView.getVisibility() != View.VISIBLE) {
                    dialog.errorView.setVisibility(View.VISIBLE);
                }
            }

            // A failed page is hidden and its URL recorded; moveWebViewFirst reloads URLs found in
            // errorUrls.
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }

            // 에러난 URL을 기록
            dialog.errorUrls.add(url);
        }
        // 로딩 성공
        else {
            // 메인 뷰 보여줌
            if (dialog.mainView.getVisibility() == View.INVISIBLE) {
                // On success the main view and the page are shown and the error view hidden.
                dialog.mainView.setVisibility(View.VISIBLE);
            }

            // 로딩 성공한 뷰 보여줌
            if (view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.VISIBLE);
            }

            // 에러 뷰 숨김
            if (dialog.errorView.getVisibility() != View.GONE) {
                dialog.errorView.setVisibility(View.GONE);
            }
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(PromotionDialog.TAG, "onPageStarted " + url);
        super.onPageStarted(view, url, favicon);
    }

    // Error
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        Log.v(PromotionDialog.TAG, "onReceivedError " + failingUrl);

        // 로딩 뷰 숨김
        if (dialog.loadingLayout.getVisibility() != View.GONE) {
            dialog.loadingLayout.setVisibility(View.GONE);
        }

        // 메인 뷰 보여줌
        if (dialog.mainView.getVisibility() != View.VISIBLE) {
            dialog.mainView.setVisibility(View.VISIBLE);
        }

        // The flag stays set until the next intercepted navigation or close(), and onPageFinished
        // reads it for this load.
        dialog.isError = true;

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.v(PromotionDialog.TAG, "shouldOverrideUrlLoading " + url);

        // Each intercepted navigation starts with no error.
        dialog.isError = false;

        if (dialog.isCrossPromotionView()) {
            dialog.sendAppClick();
        }

        // Index of the current entry's ad web view, computed as in close().
        int viewPos = dialog.showUrls.size() - 1 - dialog.currentrlOrder;

        // 보상
        if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
            if (dialog.uiViewListener != null) {
                dialog.uiViewListener.onRewarded();
            }

            int index = url.indexOf("action=");
            if (index > -1) {
                String reloadUrl = url.substring(index + 7);
                Log.v(PromotionDialog.TAG, "reload url : " + reloadUrl);
                view.loadUrl(reloadUrl);
            }
            return true;
            // 실행 클릭
        } else if (url.toLowerCase().contains("http://[run]".toLowerCase())) {
            Log.d(PromotionDialog.TAG, "RUN WINDOW");
            dialog.sendClickLog();
            // Prefixes are cut by fixed length, as in the dialog's image links; here userIdLink
            // and selfLink targets load in the current ad web view, not the link web view.
            String gameCode = url.substring(12);
            DialogUtility.showRunorInstallGame(dialog.activity, dialog.gameUrl, gameCode, dialog.getAdKey(), new Runnable() {
                @Override
                public void run() {
                    dialog.close();
                }
            });

            return true;
            // 새 브라우저 열기
        } else if (url.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
            Log.d(PromotionDialog.TAG, "NEW WINDOW");
            dialog.sendClickLog();
            String blankLinkUrl = url.substring(18);
            String replacedUrl = dialog.checkValidProtocol(blankLinkUrl);
            dialog.startActivityFromUrl(replacedUrl);

            return true;
            // userId 붙여서 링크뷰 보여주기
        } else if (url.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
            Log.d(PromotionDialog.TAG, "USERID WINDOW");
            dialog.sendClickLog();
            String blankLinkUrl = url.substring(19);

            String replacedUrl = dialog.checkValidProtocol(blankLinkUrl);

            if (replacedUrl.contains("?")) {
                replacedUrl = replacedUrl + "&userId=" + dialog.playerID;
            } else {
                replacedUrl = replacedUrl + "?userId=" + dialog.playerID;
            }
            if (dialog.views[viewPos] != null) {
                ((WebView) dialog.views[viewPos]).loadUrl(replacedUrl);
            }
            return true;
            // 리로드
        } else if (url.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
            Log.d(PromotionDialog.TAG, "CURRENT WINDOW");
            dialog.sendClickLog();
            String blankLinkUrl = url.substring(17);
            String replacedUrl = dialog.checkValidProtocol(blankLinkUrl);

            if (dialog.views[viewPos] != null) {
                if (dialog.views[viewPos] instanceof WebView) {
                    ((WebView) dialog.views[viewPos]).loadUrl(replacedUrl);
                }
            }

            return true;
            // 쿠폰 기능
        } else if (url.contains("couponInput") || url.contains("couponinput")) {

            // The clipboard text is passed as a JSON-quoted string literal to the page's
            // inputApply function; nothing is loaded when the clipboard is empty.
            String clipboardText = Utils.getClipData(dialog.activity);
            Log.v("clipData", clipboardText);
            if (!TextUtils.isEmpty(clipboardText)) {
                // 클립보드 내용을 JS 문자열 리터럴로 이스케이프
                String innerBracket = "javascript:inputApply(" + JSONObject.quote(clipboardText) + ")";
                view.loadUrl(innerBracket);
            } else {
                Log.w(PromotionDialog.TAG, "clipData is null or empty");
            }
            return true;
            // default 링크
        } else {
            // Other URLs log a click unless they match the entry's own fileUrl, compared without
            // case; store links open externally and the rest load in this view.
            if (dialog.currentUrl.optString("fileUrl", "").equalsIgnoreCase(url) == false) {
                Log.d(PromotionDialog.TAG, "DEFAULT WINDOW");
                dialog.sendClickLog();
            }
            if (url.contains("market://details?id=")) {
                dialog.startActivityFromUrl(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
