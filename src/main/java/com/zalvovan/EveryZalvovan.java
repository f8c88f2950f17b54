/*
 * Provides static requests for the player's own profile and friend lists, served by
 * EveryZalvovanImpl. Each request reads the current Activity from ActivityManager. With no
 * activity, the caller's listener is answered at once, on the calling thread, with a fixed error
 * Result and empty data. Otherwise the listener is wrapped so the result is logged and then
 * delivered on that activity's UI thread, while the implementation receives only the application
 * context. EveryZalvovanProfile is the data holder, filled from JSON or through setters.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.everynetmarble.EveryZalvovanImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EveryZalvovan {
   public static final String CHANNEL_NAME = "EveryZalvovan";
   private static final String TAG = EveryZalvovan.class.getName();

   public static void setEnableAuthenticationView(boolean isEnable) {
   }

   public static void requestMyProfile(RequestMyProfileListener listener) {
      String apiLog = "Parameters\nlistener : " + listener;
      Log.APICalled("void EveryZalvovan.requestMyProfile()", apiLog);
      Log.d(TAG, apiLog);
      // The activity is looked up on every call, so which branch runs depends on state at call
      // time.
      Activity activity = ActivityManager.getInstance().getActivity();
      if (null == activity) {
         Log.e(TAG, "Session.createSession(Activity activity) not called");
         // In this path the listener runs synchronously on the caller's thread, unlike the success
         // path below, which goes through runOnUiThread.
         Result result = new Result(196610, "Activity is null");
         EveryZalvovanProfile myProfile = new EveryZalvovanProfile();
         apiLog = result + "\nprofile : " + myProfile;
         Log.d(TAG, "requestMyProfile_callback " + apiLog);
         Log.APICallback("void EveryZalvovan.requestMyProfile()", apiLog);
         if (null != listener) {
            listener.onReceived(result, myProfile);
         }

      } else {
         // The final copies are what the anonymous wrapper and Runnable capture.
         final RequestMyProfileListener requestListener = listener;
         final Activity currentActivity = activity;
         RequestMyProfileListener wrapper = new RequestMyProfileListener() {
            public void onReceived(Result result, EveryZalvovan.EveryZalvovanProfile profile) {
               final Result finalResult = result;
               final EveryZalvovan.EveryZalvovanProfile finalProfile = profile;
               String apiLog = result + "\nprofile : " + profile;
               Log.d(EveryZalvovan.TAG, "requestMyProfile_callback " + apiLog);
               Log.APICallback("void EveryZalvovan.requestMyProfile()", apiLog);
               if (null != requestListener) {
                  // runOnUiThread runs the Runnable at once when already on the UI thread and
                  // posts it otherwise.
                  currentActivity.runOnUiThread(new Runnable() {
                     public void run() {
                        requestListener.onReceived(finalResult, finalProfile);
                     }
                  });
               }

            }
         };
         // Passing the application context keeps the activity out of the implementation call; the
         // wrapper still holds currentActivity only to deliver the callback.
         EveryZalvovanImpl.getInstance().requestMyProfile(activity.getApplicationContext(), wrapper);
      }
   }

   public static void requestFriends(RequestFriendsListener listener) {
      String apiLog = "Parameters\nlistener : " + listener;
      Log.APICalled("void EveryZalvovan.requestFriends()", apiLog);
      Log.d(TAG, apiLog);
      Activity activity = ActivityManager.getInstance().getActivity();
      if (null == activity) {
         Log.e(TAG, "Session.createSession(Activity activity) not called");
         Result result = new Result(196610, "Activity is null");
         // These lists are built only for the log line; the listener gets two other new empty
         // lists, so the contents match.
         ArrayList<EveryZalvovanProfile> appBuddyList = new ArrayList();
         ArrayList<EveryZalvovanProfile> buddyList = new ArrayList();
         apiLog = result + "\nappBuddyList : " + appBuddyList + "\nbuddyList : " + buddyList;
         Log.d(TAG, "requestFriends_callback " + apiLog);
         Log.APICallback("void EveryZalvovan.requestFriends()", apiLog);
         if (null != listener) {
            listener.onReceived(result, new ArrayList(), new ArrayList());
         }

      } else {
         final RequestFriendsListener requestListener = listener;
         final Activity currentActivity = activity;
         RequestFriendsListener wrapper = new RequestFriendsListener() {
            // The lists are passed on as the same references the implementation supplied, not
            // copies.
            public void onReceived(Result result, List<EveryZalvovan.EveryZalvovanProfile> appBuddyList, List<EveryZalvovan.EveryZalvovanProfile> buddyList) {
               final Result finalResult = result;
               final List<EveryZalvovan.EveryZalvovanProfile> finalAppBuddyList = appBuddyList;
               final List<EveryZalvovan.EveryZalvovanProfile> finalBuddyList = buddyList;
               String apiLog = result + "\nappBuddyList : " + appBuddyList + "\nbuddyList : " + buddyList;
               Log.d(EveryZalvovan.TAG, "requestFriends_callback " + apiLog);
               Log.APICallback("void EveryZalvovan.requestFriends()", apiLog);
               if (null != requestListener) {
                  currentActivity.runOnUiThread(new Runnable() {
                     public void run() {
                        requestListener.onReceived(finalResult, finalAppBuddyList, finalBuddyList);
                     }
                  });
               }

            }
         };
         EveryZalvovanImpl.getInstance().requestFriends(activity.getApplicationContext(), wrapper);
      }
   }

   /**
    * playerID is never set from JSON and stays null unless setPlayerID is called.
    */
   public static class EveryZalvovanProfile {
      private String playerID;
      private String everyZalvovanID;
      private String nickname;
      private String profileImageURL;
      private String profileThumbnailImageURL;
      private String statusMessage;

      public EveryZalvovanProfile() {
      }

      /**
       * optString yields "" for missing keys. Example: {"cn":"a1","nickname":"n1"} gives
       * everyZalvovanID "a1", nickname "n1", and "" for statusMessage (key introduceText) and both
       * image fields.
       */
      public EveryZalvovanProfile(JSONObject json) {
         Log.v(EveryZalvovan.TAG, "json = " + json.toString());
         this.everyZalvovanID = json.optString("cn");
         this.nickname = json.optString("nickname");
         this.statusMessage = json.optString("introduceText");
         this.profileImageURL = json.optString("profileImage");
         this.profileThumbnailImageURL = json.optString("profileThumbnailImage");
      }

      public String getPlayerID() {
         return this.playerID;
      }

      public void setPlayerID(String playerID) {
         this.playerID = playerID;
      }

      public String getEveryZalvovanID() {
         return this.everyZalvovanID;
      }

      public void setEveryZalvovanID(String everyZalvovanID) {
         this.everyZalvovanID = everyZalvovanID;
      }

      public String getNickname() {
         return this.nickname;
      }

      public void setNickname(String nickname) {
         this.nickname = nickname;
      }

      public String getProfileImageURL() {
         return this.profileImageURL;
      }

      public void setProfileImageURL(String profileImageURL) {
         this.profileImageURL = profileImageURL;
      }

      public String getProfileThumbnailImageURL() {
         return this.profileThumbnailImageURL;
      }

      public void setProfileThumbnailImageURL(String profileThumbnailImageURL) {
         this.profileThumbnailImageURL = profileThumbnailImageURL;
      }

      public String getStatusMessage() {
         return this.statusMessage;
      }

      public void setStatusMessage(String statusMessage) {
         this.statusMessage = statusMessage;
      }

      /**
       * Example output: EveryZalvovanProfile{playerID=null,everyZalvovanID=a1,nickname=n1,...},
       * with unset fields printed as "null".
       */
      public String toString() {
         StringBuffer sb = new StringBuffer();
         sb.append("EveryZalvovanProfile{");
         sb.append("playerID=").append(this.playerID);
         sb.append(",everyZalvovanID=").append(this.everyZalvovanID);
         sb.append(",nickname=").append(this.nickname);
         sb.append(",profileImageURL=").append(this.profileImageURL);
         sb.append(",profileThumbnailImageURL=").append(this.profileThumbnailImageURL);
         sb.append(",statusMessage=").append(this.statusMessage);
         sb.append("}");
         return sb.toString();
      }
   }

   /**
    * In the no-activity path both lists are empty and non-null; otherwise they are whatever the
    * implementation passes to its wrapper.
    */
   public interface RequestFriendsListener {
      void onReceived(Result result, List<EveryZalvovan.EveryZalvovanProfile> appBuddyList, List<EveryZalvovan.EveryZalvovanProfile> buddyList);
   }

   public interface RequestMyProfileListener {
      void onReceived(Result result, EveryZalvovan.EveryZalvovanProfile profile);
   }
}
