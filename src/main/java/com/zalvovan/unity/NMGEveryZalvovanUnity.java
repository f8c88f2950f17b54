/*
 * Static entry points that request the player's own profile and friend lists through EveryZalvovan
 * and pass them back to the game side. Each request takes a handler number. With 0, the request is
 * sent with a null listener. With any other value, the listener wraps the Result and flattens each
 * EveryZalvovanProfile into a string map with six fixed keys. It then posts one NMGMessage through
 * NMGUnityPlayer.sendMessage. Both methods use the same key names for a profile map.
 */
package com.zalvovan.unity;

import com.zalvovan.EveryZalvovan;
import com.zalvovan.Log;
import com.zalvovan.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMGEveryZalvovanUnity {
    private static final String TAG = NMGEveryZalvovanUnity.class.getSimpleName();
    public static final String VERSION = "1.1.0.4000";

    public static void nmg_everyZalvovan_requestMyProfile(final int handlerNum) {
        Log.i(TAG, "nmg_everyZalvovan_requestMyProfile");

        // A handler number of 0 means no reply is wanted, so the request goes out with a null
        // listener and nothing is sent back.
        if (handlerNum == 0) {
            EveryZalvovan.requestMyProfile(null);
        } else {
            EveryZalvovan.requestMyProfile(new EveryZalvovan.RequestMyProfileListener() {
                @Override
                public void onReceived(Result result, EveryZalvovan.EveryZalvovanProfile profile) {
                    // The message is built from both the handler number and the Result, so the
                    // Result is sent even when profile is null.
                    NMGMessage msg = new NMGMessage(handlerNum, result);

                    // When profile is null, the message carries a null everyZalvovanProfile entry
                    // rather than an empty map.
                    Map<String, String> profileInfo = null;
                    if (profile != null) {
                        profileInfo = new HashMap<String, String>();
                        profileInfo.put("playerId", profile.getPlayerID());
                        profileInfo.put("everyZalvovanId", profile.getEveryZalvovanID());
                        profileInfo.put("nickname", profile.getNickname());
                        profileInfo.put("profileImageUrl", profile.getProfileImageURL());
                        profileInfo.put("profileThumbnailImageUrl", profile.getProfileThumbnailImageURL());
                        profileInfo.put("statusMessage", profile.getStatusMessage());
                    }
                    msg.put("everyZalvovanProfile", profileInfo);

                    NMGUnityPlayer.sendMessage(msg);
                }
            });
        }
    }

    public static void nmg_everyZalvovan_requestFriends(final int handlerNum) {
        Log.i(TAG, "nmg_everyZalvovan_requestFriends");

        if (handlerNum == 0) {
            EveryZalvovan.requestFriends(null);
        } else {
            EveryZalvovan.requestFriends(new EveryZalvovan.RequestFriendsListener() {
                @Override
                public void onReceived(Result result, List<EveryZalvovan.EveryZalvovanProfile> appProfileList, List<EveryZalvovan.EveryZalvovanProfile> nonAppProfileList) {
                    // The Result goes into the message before either list is converted, so the
                    // Result is included whether or not the lists are present.
                    NMGMessage msg = new NMGMessage(handlerNum, result);

                    // A null app list becomes a null entry, and an empty list becomes an empty
                    // list. Otherwise each profile becomes a map with the same six keys as in
                    // requestMyProfile, in the same order as the input list.
                    List<Map<String, String>> appFriendProfileList = null;
                    if (appProfileList != null) {
                        appFriendProfileList = new ArrayList<Map<String, String>>();
                        for (EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile : appProfileList) {
                            Map<String, String> profileInfo = new HashMap<String, String>();
                            profileInfo.put("playerId", everyZalvovanProfile.getPlayerID());
                            profileInfo.put("everyZalvovanId", everyZalvovanProfile.getEveryZalvovanID());
                            profileInfo.put("nickname", everyZalvovanProfile.getNickname());
                            profileInfo.put("profileImageUrl", everyZalvovanProfile.getProfileImageURL());
                            profileInfo.put("profileThumbnailImageUrl", everyZalvovanProfile.getProfileThumbnailImageURL());
                            profileInfo.put("statusMessage", everyZalvovanProfile.getStatusMessage());
                            appFriendProfileList.add(profileInfo);
                        }
                    }
                    msg.put("appFriendProfileList", appFriendProfileList);

                    // Non-app friends are converted the same way and stored under their own key. A
                    // null element inside either list would throw when its getters are called, so
                    // the lists must hold only profiles.
                    List<Map<String, String>> nonAppFriendProfileList = null;
                    if (nonAppProfileList != null) {
                        nonAppFriendProfileList = new ArrayList<Map<String, String>>();
                        for (EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile : nonAppProfileList) {
                            Map<String, String> profileInfo = new HashMap<String, String>();
                            profileInfo.put("playerId", everyZalvovanProfile.getPlayerID());
                            profileInfo.put("everyZalvovanId", everyZalvovanProfile.getEveryZalvovanID());
                            profileInfo.put("nickname", everyZalvovanProfile.getNickname());
                            profileInfo.put("profileImageUrl", everyZalvovanProfile.getProfileImageURL());
                            profileInfo.put("profileThumbnailImageUrl", everyZalvovanProfile.getProfileThumbnailImageURL());
                            profileInfo.put("statusMessage", everyZalvovanProfile.getStatusMessage());
                            nonAppFriendProfileList.add(profileInfo);
                        }
                    }
                    msg.put("nonAppFriendProfileList", nonAppFriendProfileList);

                    // One message carries both lists, and it is sent once, after both conversions
                    // finish.
                    NMGUnityPlayer.sendMessage(msg);
                }
            });
        }
    }
}
