package com.zalvovan.uiview.notice;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.Notice;
import com.zalvovan.uiview.NoticeViewConfiguration;
import com.zalvovan.uiview.common.KitWebViewDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notice list page (layouts nm_notice_view, nm_notice_dimmed_view). Notice does not report
 * onOpened for a shown notice, so the dialog does; close() reports onClosed, which lets Notice
 * accept the next show. "Not today" is kept for the session's noticeUrl, the URL Notice checks.
 */
public class NoticeDialog extends KitWebViewDialog {

    public NoticeDialog(Activity activity, int themeResId, String url, String gameInfoUrl,
                        NoticeViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        super(activity, themeResId, "nm_notice", url, gameInfoUrl, options(configuration), uiViewListener);
    }

    /** Configuration.IS_HIDDEN_NOTICE_TITLE_BAR (set from Unity) hides the title bar. */
    private static JSONObject options(NoticeViewConfiguration configuration) {
        JSONObject options = configuration == null ? new JSONObject() : configuration.toJSONObject();
        if (Configuration.IS_HIDDEN_NOTICE_TITLE_BAR) {
            try {
                options.put("useTitleBar", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return options;
    }

    @Override
    public void show() {
        super.show();
        if (uiViewListener != null) {
            uiViewListener.onOpened();
        }
    }

    @Override
    public void close() {
        if (uiViewListener != null) {
            uiViewListener.onClosed();
        }
        super.close();
    }

    @Override
    protected String getUserAgent() {
        return " Notice/" + Notice.VERSION;
    }

    @Override
    protected String getNotShowTodayUrl() {
        return SessionImpl.getInstance().getUrl("noticeUrl");
    }

    @Override
    protected void saveTransaction(Context context, JSONObject dateAndUrl) {
        NoticeDataManager.saveTransaction(context, dateAndUrl);
    }

    /** "notice": Notice's deep-link host. */
    @Override
    protected String getKitName() {
        return Notice.NOTIFICATION_NAME;
    }

    @Override
    protected String getCallbackKit() {
        return Notice.getInstance().getCallback();
    }
}
