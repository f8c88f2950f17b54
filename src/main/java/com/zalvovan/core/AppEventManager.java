/*
 * Routes deep links delivered through IDeepLink as a singleton. "/purchase" links are treated as
 * purchase results: resultCode "0" fires the reward listener, and any other code, including a
 * missing one, shows a failure dialog over the current activity. Every other link goes to the deep
 * link listener. Each listener slot holds one listener, which its setter replaces, and an event
 * arriving while a slot is null is dropped.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.util.Utils;

public class AppEventManager implements IDeepLink {
    private final static String TAG = AppEventManager.class.getName();

    private AppEvents.RewardListener rewardListener;
    private AppEvents.DeepLinkListener deepLinkListener;

    private static class AppEventManagerHolder {
        static final AppEventManager instance = new AppEventManager();
    }

    public static AppEventManager getInstance() {
        return AppEventManagerHolder.instance;
    }

    private AppEventManager() {
        rewardListener = null;
        deepLinkListener = null;
    }

    private void showAlertDialog(String resultCode) {
        Activity activity = ActivityManager.getInstance().getActivity();
        // Without a current activity from ActivityManager, the failure is dropped with no dialog
        // shown.
        if(activity == null) return;

        // The dialog is built and shown on the UI thread, as AlertDialog requires.
        activity.runOnUiThread(new Runnable() {
            final Activity capturedActivity = activity;
            final String capturedResultCode = resultCode;
            @Override
            public void run() {
                // Both strings are looked up by resource name. The message ends with the code in
                // parentheses, e.g. "(3)", or "(null)" when the parameter is absent.
                String message = capturedActivity.getString(Utils.getStringId(capturedActivity, "nm_failed_to_purchase"));
                String result = capturedActivity.getString(Utils.getStringId(capturedActivity, "nm_uiview_ok"));
                AlertDialog.Builder builder = new AlertDialog.Builder(capturedActivity);
                builder.setPositiveButton(result, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(dialog != null)
                            dialog.dismiss();
                    }
                });
                builder.setMessage(message + "(" + capturedResultCode + ")");
                builder.show();
            }
        });
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.i(TAG, "deeplink received: " + uri);

        String path = uri.getPath();
        // Unlike the content provider's paths, this match is exact and case-sensitive.
        if(!TextUtils.isEmpty(path) && path.equals("/purchase")) {
            String resultCode = uri.getQueryParameter("resultCode");
            // Only the exact string "0" counts as success; an empty or missing resultCode goes to
            // the failure dialog.
            if(!TextUtils.isEmpty(resultCode) && resultCode.equals("0")) {
                if(rewardListener != null)
                    rewardListener.onRewarded();
            } else {
                showAlertDialog(resultCode);
            }
        } else {
            if(deepLinkListener != null)
                deepLinkListener.onDeepLink(uri);
        }
    }

    public void setDeepLinkListener(AppEvents.DeepLinkListener deepLinkListener) {
        this.deepLinkListener = deepLinkListener;
    }
    public void setRewardListener(AppEvents.RewardListener rewardListener) {
        this.rewardListener = rewardListener;
    }
}
