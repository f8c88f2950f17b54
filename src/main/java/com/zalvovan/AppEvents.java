/*
 * Registers deep-link and reward listeners with the AppEventManager singleton. Each caller's
 * listener is wrapped so every event is logged first and then posted to the main thread. A null
 * listener is still registered, and its events are logged but dropped.
 */
package com.zalvovan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.AppEventManager;

public class AppEvents {
   private static final String TAG = AppEvents.class.getName();

   public static void setDeepLinkListener(AppEvents.DeepLinkListener listener) {
      String apiLog = "Parameters\nlistener : " + listener;
      Log.APICalled("void AppEvents.setDeepLinkListener()", apiLog);
      Log.d(TAG, apiLog);
      DeepLinkListener wrapper = new DeepLinkListener() {
         public void onDeepLink(Uri uri) {
            Log.d(AppEvents.TAG, "setDeepLinkListener_callback onDeepLink");
            Log.APICallback("void AppEvents.setDeepLinkListener()", "onDeepLink: " + uri);

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
               public void run() {
                  if (null != listener) {
                     listener.onDeepLink(uri);
                  }
               }
            });
         }
      };
      AppEventManager.getInstance().setDeepLinkListener(wrapper);
   }

   public static void setRewardListener(RewardListener listener) {
      String apiLog = "Parameters\nlistener : " + listener;
      Log.APICalled("void AppEvents.setRewardListener()", apiLog);
      Log.d(TAG, apiLog);
      // Same pattern as the deep-link wrapper: log, then post to the main thread, skipping a null
      // listener.
      RewardListener wrapper = new RewardListener() {
         public void onRewarded() {
            Log.d(AppEvents.TAG, "setRewardListener_callback onRewarded");
            Log.APICallback("void AppEvents.setRewardListener()", "onRewarded");

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
               public void run() {
                  if (null != listener) {
                     listener.onRewarded();
                  }
               }
            });
         }
      };
      AppEventManager.getInstance().setRewardListener(wrapper);
   }

   public interface DeepLinkListener {
      void onDeepLink(Uri uri);
   }

   public interface RewardListener {
      void onRewarded();
   }
}
