/*
 * Shows a two-button confirmation dialog and runs a start-or-install flow for another app's
 * package. Two static volatile flags are shared by every method: isShowPopup refuses a new popup
 * while one is pending, and isShowPopup's partner isPositive records which button closed the
 * dialog so the dismiss listener can call the positive or negative listener. showRunorInstallGame
 * fetches game data over HTTP, picks a package name and store URL for the configured market, then
 * either asks to start the installed app through showStartGameDialog or opens a store page through
 * a referral URL; showRunOrInstallGame does the same from a known package name with no request.
 * Each flow ends by resetting isShowPopup, either directly or from the dialog's dismiss listener.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtility {

    private final static String TAG = DialogUtility.class.getName();
    /**
     * Prefix for a market details URI; appending a package name, e.g. 'com.example.game', forms
     * the link to that app's store page.
     */
    private final static String GOOGLE_MARKET_BASE_URL = "market://details?id=";
    /**
     * Set by the right button and read once in the dismiss listener; reset to false after each
     * dismissal so the next dialog starts as negative.
     */
    public static volatile boolean isPositive = false;
    /**
     * Guard shared by all entry points: a call made while it is true only logs and returns.
     */
    public static volatile boolean isShowPopup = false;

    /**
     * Shows the no-title dialog with a message and two buttons unless another popup is pending.
     * The right button is the positive choice and the left the negative; both only cancel the
     * dialog, and the dismiss listener then calls exactly one of the two listeners with which = 0.
     * Neither listener may be null, since one of them runs on every dismissal.
     */
    public static void showAlertDialog(Activity activity, String message, String rightButtonName,
                                       String leftButtonName, final DialogInterface.OnClickListener positiveListener,
                                       final DialogInterface.OnClickListener negativeListener) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing");
            return;
        }
        isShowPopup = true;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout and the view ids below are resolved by resource name through Utils.
        dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(),
                "nm_confirm_dialog_no_titlebar"));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00FF00));
        TextView messageText = (TextView) dialog.findViewById(Utils.getViewId(activity,
                "dialog_message_text"));
        messageText.setText(message);

        Button rightButton = (Button) dialog.findViewById(Utils.getViewId(activity,
                "dialog_right_button"));
        rightButton.setText(rightButtonName);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = true;
                // cancel() also dismisses the dialog, so the result is delivered from the dismiss
                // listener rather than here.
                dialog.cancel();
            }
        });

        Button leftButton = (Button) dialog.findViewById(Utils.getViewId(activity,
                "dialog_left_button"));
        leftButton.setText(leftButtonName);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = false;
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Because isPositive is read here and not in the click handlers, a back-press or
                // outside-touch cancel leaves it false and runs the negative listener.
                if (isPositive) {
                    positiveListener.onClick(dialog, 0);
                } else {
                    negativeListener.onClick(dialog, 0);
                }
                // Both flags are reset after the listener returns, so the popup counts as closed
                // whatever the listener set isShowPopup to.
                isPositive = false;
                isShowPopup = false;
            }
        });
        dialog.show();
    }

    /**
     * Same dialog as showAlertDialog but with no isShowPopup check or set at entry, so
     * showStartGameDialog can open it while its caller already holds the flag; the dismiss
     * listener still clears both flags.
     */
    private static void showAskDialog(Activity activity, String message, String rightButtonName,
                                      String leftButtonName, final DialogInterface.OnClickListener positiveListener,
                                      final DialogInterface.OnClickListener negativeListener) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(),
                "nm_confirm_dialog_no_titlebar"));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00FF00));
        TextView messageText = (TextView) dialog.findViewById(Utils.getViewId(activity,
                "dialog_message_text"));
        messageText.setText(message);

        Button rightButton = (Button) dialog.findViewById(Utils.getViewId(activity,
                "dialog_right_button"));
        rightButton.setText(rightButtonName);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = true;
                dialog.cancel();
            }
        });

        Button leftButton = (Button) dialog.findViewById(Utils.getViewId(activity,
                "dialog_left_button"));
        leftButton.setText(leftButtonName);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPositive = false;
                dialog.cancel();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isPositive) {
                    positiveListener.onClick(dialog, 0);
                } else {
                    negativeListener.onClick(dialog, 0);
                }
                isPositive = false;
                isShowPopup = false;
            }
        });
        dialog.show();
    }

    /**
     * Starts an asynchronous GET to url + '/extend?gameCode=' + gameCode, e.g. base 'BASE' with
     * code 'G1' gives 'BASE/extend?gameCode=G1'; the parameter map is empty and the listener
     * receives the result later.
     */
    private static void requestGameInfo(String url, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer urlToCall = new StringBuffer().append(url).append("/extend?gameCode=").append(gameCode);
        HashMap<String, String> param = new HashMap<>();
        HttpAsyncTask mTask = new HttpAsyncTask(urlToCall.toString(), "GET");
        Log.d(TAG, "requestGameInfo");
        mTask.execute(param, listener);
    }

    private static void showErrorToast(final Activity activity) {
        // Posted to the UI thread so the toast can be raised from any caller thread, including the
        // HTTP listener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resultId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_network_error");
                String toastText = activity.getApplicationContext().getResources().getString(resultId);
                Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Looks up the game by code and either offers to start it when installed or opens its store
     * page through a referral URL built with adKey. callback runs only if the user declines to
     * start the installed game. isShowPopup is taken at entry and released on request or JSON
     * failure, after the store path, or when the start dialog is dismissed.
     */
    public static void showRunorInstallGame(final Activity activity, String baseUrl, String gameCode, final int adKey, final Runnable callback) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing");
            return;
        }
        isShowPopup = true;

        requestGameInfo(baseUrl, gameCode, new HttpAsyncTask.HttpAsyncTaskListener() {

            @Override
            public void onReceive(Result result, String jsonStr) {
                // A failed request shows the network-error toast and releases the guard; nothing
                // else happens.
                if (result.isSuccess() == false) {
                    showErrorToast(activity);
                    isShowPopup = false;
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(jsonStr);
                        JSONArray gamesArray = jsonResponse.getJSONArray("games");
                        // Only the first entry of 'games' is used; an empty array throws
                        // JSONException and ends in the error toast.
                        JSONObject game = gamesArray.getJSONObject(0);
                        JSONObject jsonPackageName = game.getJSONObject("packageName");
                        JSONArray jsonAappStores = game.getJSONArray("appStores");

                        String targetName = Configuration.getMarket();
                        // The key is the market name plus 'Package', e.g. market 'tStore' looks up
                        // 'tStorePackage'; when that key is absent or empty, 'googlePackage' is
                        // used.
                        String packageKey = targetName + "Package";
                        String packageName = jsonPackageName.has(packageKey) ?jsonPackageName.getString(packageKey):null;
                        if (TextUtils.isEmpty(packageName)) {
                            packageName = jsonPackageName.getString("googlePackage");
                        }
                        boolean isInstalled = Utils.isInstalledPackage(activity.getApplicationContext(), packageName);
                        String targetURL = null;
                        if (!TextUtils.isEmpty(targetName) && targetName.equals("tStore") == true) {
                            // store types in the response use lower case for this market
                            targetName = "tstore";
                        }
                        for (int i = 0; i < jsonAappStores.length(); i++) {
                            JSONObject jsonAppstore = jsonAappStores.getJSONObject(i);
                            String instancetype = jsonAppstore.getString("appStoreType");
                            String instanceURL = jsonAppstore.getString("appStoreUrl");

                            // The first store whose appStoreType contains both the market name and
                            // 'Mobile' is chosen, e.g. 'tstoreMobile' for market tStore; an empty
                            // market name matches any type containing 'Mobile', and with no match
                            // targetURL stays null.
                            if (instancetype.contains(targetName) && instancetype.contains("Mobile")) {
                                targetURL = instanceURL;
                                break;
                            }
                        }
                        // After the fallback, packageName is empty only when 'googlePackage' holds
                        // an empty string; that case shows the error toast.
                        if (TextUtils.isEmpty(packageName) == true) {
                            showErrorToast(activity);
                        } else if (isInstalled == true) {
                            // Returns without clearing isShowPopup: the start dialog keeps the
                            // guard until it is dismissed.
                            showStartGameDialog(activity, packageName, callback);
                            return;
                        } else {
                            String openURL = null;
                            // With no matching store URL, the market details URI for the package
                            // is opened instead.
                            if (TextUtils.isEmpty(targetURL)) {
                                openURL = GOOGLE_MARKET_BASE_URL + packageName;
                            } else {
                                openURL = targetURL;
                            }
                            String newURL = null;
                            try {
                                // Any failure while building the referral URL or starting the view
                                // activity is printed and swallowed; the guard is still released
                                // below.
                                newURL = ReferralReceiver.makeReferralUrl(openURL, adKey);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newURL));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        isShowPopup = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorToast(activity);
                        isShowPopup = false;
                    }
                }
            }

        });

    }

    /**
     * Takes the package name directly, passes a null callback to the start dialog, and on the
     * install path always opens the market details URI.
     */
    public static void showRunOrInstallGame(Activity activity, String packageName, int adKey) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing");
            return;
        }
        isShowPopup = true;
        boolean isInstalled = Utils.isInstalledPackage(activity.getApplicationContext(), packageName);
        if (isInstalled) {
            showStartGameDialog(activity, packageName, null);
        } else {
            String openURL = GOOGLE_MARKET_BASE_URL + packageName;
            String newURL = null;
            try {
                newURL = ReferralReceiver.makeReferralUrl(openURL, adKey);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newURL));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Released here only on the install path; the installed path keeps the guard until the
            // start dialog is dismissed.
            isShowPopup = false;
        }
    }

    /**
     * Builds the two listeners and shows the confirm dialog on the UI thread with the description,
     * confirm and cancel strings from resources. Confirm launches the package's launch intent when
     * the package manager returns one; cancel runs callback when it is not null.
     */
    private static void showStartGameDialog(final Activity activity, final String packageName, final Runnable callback) {
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = activity.getApplicationContext().getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    activity.startActivity(intent);
                }
                isShowPopup = false;
            }

        };
        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    callback.run();
                }
                isShowPopup = false;
            }
        };

        // Posted to the UI thread because this is reached from the HTTP listener as well as from
        // direct callers.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int resultId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_desc");
                String desc = activity.getApplicationContext().getResources().getString(resultId);
                resultId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_confirm");
                String confirm = activity.getApplicationContext().getResources().getString(resultId);
                resultId = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_cancle");
                String cancel = activity.getApplicationContext().getResources().getString(resultId);
                showAskDialog(activity, desc, confirm,
                        cancel, positiveListener,
                        negativeListener);
                // Sets the guard again once the dialog is up, since showAskDialog does not set it;
                // the dialog's dismiss listener clears it.
                isShowPopup = true;
            }
        });

    }
}
