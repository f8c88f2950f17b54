/*
 * Opens a UIView for the given location through UIViewManager and forwards its callbacks to the
 * caller's listener on the main thread. show wraps the caller's listener in one whose four
 * callbacks each log the event and post the matching call to the main looper. The caller is
 * therefore called on the UI thread whatever thread the manager reports from. Without a current
 * activity, show posts only onFailed and returns. With a null listener it passes null to the
 * manager, so no callback is logged or posted.
 */
package com.zalvovan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.UIViewManager;

/**
 * 공지사항, 이벤트, 고객센터, 동의창, 설정 등의 UIView를 보여주는 기능을 제공합니다.
 * 해당 클래스의 callback은 UI(main) thread에서 호출됩니다.
 */
public class UIView {

    private static final String TAG = UIView.class.getName();

    /**
     * UIView 연동 Callback Interface
     */
    public interface UIViewListener {

        /**
         * UIView가 열렸을 때 호출된다.
         */
        void onOpened();

        /**
         * UIView가 닫혔을 떄 호출된다.
         */
        void onClosed();

        /**
         * UIView를 열 수 없을 때 호출된다.
         */
        void onFailed();

        /**
         * UIView에서 보상 이벤트가 발생했을 때 호출된다.
         */
        void onRewarded();
    }

    /**
     * UIView open
     * @param type the location of UIView(UIView 위치)
     * @param listener the UIView listener(UIView 연동에 관한 리스너)
     */
    public static void show(int type, final UIViewListener listener) {
        String parameters = "Parameters"
                + "\n" + "location : " + type
                + "\n" + "listener : " + listener;
        Log.APICalled("void UiView.show()", parameters);
        Log.d(TAG, parameters);
        
        // The activity comes from ActivityManager; when it is null the log points the caller to
        // Session.createSession.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (null == activity) {
            Log.e(TAG, "Session is not created. call API"
                    + "\n" + "boolean Session.createSession(Activity activity)");

            Log.d(TAG, "UiView.show_callback onFailed");
            Log.APICallback("void UiView.show()", "Activity is null\nonFailed");
            // This onFailed is posted to the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (null != listener) {
                        listener.onFailed();
                    }
                }
            });

            return;
        }

        /**
         * callback을 Main Thread에서 호출하기 위해
         */
        UIViewListener innerListener = new UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "UiView.show_callback onOpened");
                Log.APICallback("void UiView.show()", "onOpened");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onOpened();
                        }
                    }
                });
            }
            
            @Override
            public void onClosed() {
                Log.d(TAG, "UiView.show_callback onClosed");
                Log.APICallback("void UiView.show()", "onClosed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onClosed();
                        }
                    }
                });
            }
            
            @Override
            public void onFailed() {
                Log.d(TAG, "UiView.show_callback onFailed");
                Log.APICallback("void UiView.show()", "onFailed");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onFailed();
                        }
                    }
                });
            }
            
            @Override
            public void onRewarded() {
                Log.d(TAG, "UiView.show_callback onRewarded");
                Log.APICallback("void UiView.show()", "onRewarded");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onRewarded();
                        }
                    }
                });
            }
        };
        
        if (null == listener) {
            UIViewManager.getInstance().show(type, null);
        }
        else {
            UIViewManager.getInstance().show(type, innerListener);
        }
    }

}
