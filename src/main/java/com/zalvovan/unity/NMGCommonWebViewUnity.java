/*
 * Static entry points that let the game side open the common web view and read its settings. Both
 * show overloads can attach a UIView listener. The listener turns each view event into an
 * NMGMessage carrying the caller's handler number and a uiviewState code (0 opened, 1 closed, 2
 * failed, 3 rewarded), then hands it to NMGUnityPlayer.sendMessage. Configuration travels as JSON:
 * getDefaultValue serializes a default build, and the three-argument show parses caller JSON back
 * into a builder.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGCommonWebViewUnity {
    private static final String TAG = NMGCommonWebViewUnity.class.getSimpleName();
    public static final String VERSION = "1.4.1.4000.1";

    public static int nmg_commonWebView_getLocation() {
        return CommonWebView.COMMON_WEBVIEW;
    }

    public static String nmg_commonWebView_getDefaultValue() {
        CommonWebViewConfiguration.Builder builder = new CommonWebViewConfiguration.Builder();

        // Builds a configuration from a builder with nothing set and serializes it. The caller
        // gets a JSON template it can edit and pass back to the three-argument show.
        String configuration = builder.build().toJSONObject().toString();
        Log.i(TAG, "nmg_commonWebView_getDefaultValue " + " (configuration: " + configuration +
                ")");
        return configuration;
    }

    /**
     * Reads the session entry keyed commonWebViewRotation and reports whether it is set
     * explicitly. The result is true when the value is "true" or "false" in any case, and false
     * when it is null, empty or any other text. The flag says the setting is present, not which
     * way it points: a stored "FALSE" returns true.
     */
    public static boolean nmg_commonWebView_getGmc2Rotation() {
        String commonWebViewRotation = SessionImpl.getInstance().getUrl("commonWebViewRotation");
        if (TextUtils.isEmpty(commonWebViewRotation)) {
            return false;
        }

        if (commonWebViewRotation.equalsIgnoreCase("true") ||
                commonWebViewRotation.equalsIgnoreCase("false")) {
            return true;
        }

        return false;
    }

    public static void nmg_commonWebView_show(String url, final int handlerNum) {
        Log.i(TAG, "nmg_commonWebView_show" + " (url:" + url + ")");

        // A handler number of 0 means the caller wants no events, so the view opens with a null
        // listener and no messages are sent back.
        if (handlerNum == 0) {
            // Both branches post the show call to the current activity's UI thread. The Runnable
            // can capture url because the parameter is effectively final.
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonWebView.show(url, null);
                }
            });
        } else {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each callback sends a fresh message tagged with the handler number, and the
                    // uiviewState values below are what the receiver uses to tell the events
                    // apart.
                    CommonWebView.show(url, new UIView.UIViewListener() {
                        @Override
                        public void onClosed() {
                            NMGMessage msg = new NMGMessage(handlerNum);
                            msg.put("uiviewState", 1);
                            NMGUnityPlayer.sendMessage(msg);
                        }

                        @Override
                        public void onFailed() {
                            NMGMessage msg = new NMGMessage(handlerNum);
                            msg.put("uiviewState", 2);
                            NMGUnityPlayer.sendMessage(msg);
                        }

                        @Override
                        public void onOpened() {
                            NMGMessage msg = new NMGMessage(handlerNum);
                            msg.put("uiviewState", 0);
                            NMGUnityPlayer.sendMessage(msg);
                        }

                        @Override
                        public void onRewarded() {
                            NMGMessage msg = new NMGMessage(handlerNum);
                            msg.put("uiviewState", 3);
                            NMGUnityPlayer.sendMessage(msg);
                        }
                    });
                }
            });
        }
    }

    public static void nmg_commonWebView_show(String url, String configurationJson, final int handlerNum) {
        Log.i(TAG, "nmg_commonWebView_show" +
                " (url:" + url +
                " , configuration: " + configurationJson + ")");

        // If the JSON does not parse, the exception is only printed and object stays null. That
        // null is still passed to setJSONObject, and a view is still shown.
        JSONObject object = null;
        try {
            object = new JSONObject(configurationJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonWebViewConfiguration.Builder builder = new CommonWebViewConfiguration.Builder();
        builder.setJSONObject(object);

        // Unlike the two-argument overload, this one calls show on the calling thread rather than
        // posting to the UI thread. It also attaches a listener even when handlerNum is 0. The
        // state codes are the same as above.
        CommonWebView.show(url, builder.build(), new UIView.UIViewListener() {
            @Override
            public void onClosed() {
                NMGMessage msg = new NMGMessage(handlerNum);
                msg.put("uiviewState", 1);
                NMGUnityPlayer.sendMessage(msg);
            }

            @Override
            public void onFailed() {
                NMGMessage msg = new NMGMessage(handlerNum);
                msg.put("uiviewState", 2);
                NMGUnityPlayer.sendMessage(msg);
            }

            @Override
            public void onOpened() {
                NMGMessage msg = new NMGMessage(handlerNum);
                msg.put("uiviewState", 0);
                NMGUnityPlayer.sendMessage(msg);
            }

            @Override
            public void onRewarded() {
                NMGMessage msg = new NMGMessage(handlerNum);
                msg.put("uiviewState", 3);
                NMGUnityPlayer.sendMessage(msg);
            }
        });
    }
}
