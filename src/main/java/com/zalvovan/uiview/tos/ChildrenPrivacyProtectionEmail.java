package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * The COPPA parent e-mail page (coppaUrl/coppa?...): the buy-limit web dialog with its own page
 * commands. It shares BuyLimitDialog's window, views, web clients and nm&lt;gameCode&gt;://nmwebview
 * commands (/sendlog, /reward, /paste, /purchase, /run, /show) and replaces the ones that mean
 * something else here:
 * <ul>
 * <li>{@code nm<gameCode>://nmwebview/coppa?result=sent}: the page has sent the e-mail to the
 * parent; the listener hears onClosed and the dialog is dismissed. Any other result cancels.</li>
 * <li>{@code nmwebview/buylimit}: not a command of this page; ignored.</li>
 * <li>{@code nm<gameCode>://app.event.manager/...}: handed on, then the dialog is cancelled.</li>
 * </ul>
 * Back and the close button cancel the dialog (the owner's OnCancelListener), so onClosed comes
 * only from the page.
 */
public class ChildrenPrivacyProtectionEmail extends BuyLimitDialog {

    public interface Listener {
        void onClosed();
        void onReportHandledException(Exception exception);
        void onRewarded();
        void onReportPlatformLog(String message, int errorCode);
    }

    private final Listener listener;

    public ChildrenPrivacyProtectionEmail(Activity activity, String url, Listener listener) {
        super(activity, url, adapt(listener));
        this.listener = listener;
    }

    /** The shared page commands reach this dialog's listener; the buy-limit ones reach nothing. */
    private static BuyLimitDialog.Listener adapt(final Listener listener) {
        return new BuyLimitDialog.Listener() {
            @Override
            public void onReceived(int badge, long expire) {
            }

            @Override
            public void onClosed() {
            }

            @Override
            public void onRewarded() {
                if (listener != null) {
                    listener.onRewarded();
                }
            }

            @Override
            public void onReportHandledException(Exception exception) {
                if (listener != null) {
                    listener.onReportHandledException(exception);
                }
            }

            @Override
            public void onReportPlatformLog(String message, int errorCode) {
                if (listener != null) {
                    listener.onReportPlatformLog(message, errorCode);
                }
            }
        };
    }

    @Override
    public boolean checkUrlLoading(WebView view, String url) {
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri != null && TosDeepLinkManager.getScheme().equalsIgnoreCase(uri.getScheme())) {
            String host = uri.getHost();
            String path = uri.getPath();

            if ("nmwebview".equalsIgnoreCase(host) && "/coppa".equals(path)) {
                if ("sent".equalsIgnoreCase(uri.getQueryParameter("result"))) {
                    if (listener != null) {
                        listener.onClosed();
                    }
                    dismiss();
                } else {
                    cancel();
                }
                return true;
            }

            if ("nmwebview".equalsIgnoreCase(host) && "/buylimit".equals(path)) {
                return true;
            }

            if ("app.event.manager".equalsIgnoreCase(host)) {
                TosDeepLinkManager.startDeepLink(uri);
                cancel();
                return true;
            }
        }

        return super.checkUrlLoading(view, url);
    }
}
