/*
 * Shows a UI view at a location given by Unity, always on the current activity's UI thread. With
 * handlerNum 0 no listener is passed; otherwise each view event is reported tagged with handlerNum
 * and a uiviewState number: 0 opened, 1 closed, 2 failed, 3 rewarded.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.UIView;

public class NMGUIViewUnity {
    private static final String TAG = NMGUIViewUnity.class.getSimpleName();

    /**
     * location and handlerNum are final so the posted Runnable can read them; the method returns
     * before the view is shown, and location goes to UIView.show unchanged.
     */
    public static void nmg_uiview_show(final int location, final int handlerNum) {
        Log.i(TAG, "nmg_uiview_show (location: " + location + ")");
        if (handlerNum == 0) {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UIView.show(location, null);
                }
            });
        } else {
            NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UIView.show(location, new UIView.UIViewListener() {
                        @Override
                        public void onClosed() {
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 1);
                            NMGUnityPlayer.sendMessage(message);
                        }

                        @Override
                        public void onFailed() {
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 2);
                            NMGUnityPlayer.sendMessage(message);
                        }

                        @Override
                        public void onOpened() {
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 0);
                            NMGUnityPlayer.sendMessage(message);
                        }

                        @Override
                        public void onRewarded() {
                            NMGMessage message = new NMGMessage(handlerNum);
                            message.put("uiviewState", 3);
                            NMGUnityPlayer.sendMessage(message);
                        }
                    });
                }
            });
        }
    }
}
