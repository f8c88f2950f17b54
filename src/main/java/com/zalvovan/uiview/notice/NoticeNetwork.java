/*
 * Requests the notice count for a game and market through HttpAsyncTask, and hands the server's
 * answer to the caller's listener.
 */
package com.zalvovan.uiview.notice;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class NoticeNetwork {
    private static final String TAG = NoticeNetwork.class.getName();

    static final String NOTICE_COUNT = "/notice/count";

    /**
     * GET &lt;webviewUrl&gt;/notice/count?gameCode=&amp;market=, answered with
     * {"totalCount":int,"rtnCode":int}. An empty webviewUrl fails at once (HttpAsyncTask: 65538).
     */
    public static void getNoticeCount(String webviewUrl, String gameCode, String market, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "getNoticeCount");

        // The path is appended as it stands: a webviewUrl W gives W/notice/count, with gameCode
        // and market passed as request parameters.
        HttpAsyncTask task = new HttpAsyncTask(TextUtils.isEmpty(webviewUrl) ? "" : webviewUrl + NOTICE_COUNT, "GET");

        Map<String, String> params = new HashMap<>();
        params.put("gameCode", gameCode);
        params.put("market", market);
        task.execute(params, listener);
    }
}
