package com.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.facebook.FacebookImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Facebook channel API */
public class Facebook {

    public static final String CHANNEL_NAME = "Facebook";

    /**
     * This field is public and mutable. Only addPermissions in this class assigns it.
     */
    public static List<String> facebookPermissions;

    /**
     *  <p>
     *  Sets the additional permissions to be included in the permission list used in <strong>login</strong>.
     *  </p>
     *
     *  @param permissions A list containing additional facebook permissions.
     */
    public static void addPermissions(List<String> permissions) {
        // Replaces the whole list instead of appending to it. The caller's list object is stored
        // as given, so a later change to that list is seen here. Passing null clears it.
        facebookPermissions = permissions;
    }

    /**
     *  Delete the selected FacebookID from the invitation list of the app user.
     *
     *  @param facebookIDList     The FacebookID list to be deleted from the invitation list.
     *  @param listener           A callback for receiving results. May be {@code null}.
     */
    public static void deleteInviters(final List<String> facebookIDList, final DeleteInvitersListener listener) {
        // This local TAG shadows the class-level Facebook.TAG. The local one names the API in the
        // APICalled and APICallback logs, and Facebook.TAG stays the logcat tag.
        final String TAG = "void Facebook.deleteInviters()";
        // The log label reads playerIDList, but the value is the Facebook ID list passed in.
        // Search the logs by this label.
        String arguments = "Parameters\n"
                + "playerIDList : " + facebookIDList + "\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        // The activity is read once here and reused for every later callback of this call.
        final Activity activity = ActivityManager.getInstance().getActivity();
        // A null activity is taken to mean the session was never created. Every method here
        // answers with the same Result code and message in that case, and never reaches
        // FacebookImpl.
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            String reply = result.toString();
            Log.d(Facebook.TAG, "deleteInvitersListener_callback " + reply);
            Log.APICallback(TAG, reply);
            // On this early path the listener is called synchronously on the caller's thread, not
            // through runOnUiThread. Callers must not assume UI-thread delivery when no activity
            // is registered.
            if (listener != null) {
                listener.onDelete(result);
            }
            return;
        }

        // Wraps the caller's listener so that every result is logged on whatever thread
        // FacebookImpl reports from, before the listener is posted to the UI thread. The listener
        // is called only if it is non-null.
        final DeleteInvitersListener callback = new DeleteInvitersListener() {
            @Override
            public void onDelete(final Result result) {
                String reply = result.toString();
                Log.d(Facebook.TAG, "deleteInvitersListener_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    // The listener runs on this activity's UI thread. The activity is captured
                    // when the call is made, so a later change in ActivityManager does not
                    // redirect a callback that is already pending.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDelete(result);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().deleteInviters(facebookIDList, callback);
    }

    /**
     *  Invite friends through Facebook.
     *
     *  @param message            The content of invitation message.
     *  @param title              The title of the invitation message.
     *  @param listener           A callback for receiving results. May be {@code null}.
     */
    public static void inviteFriends(final String message, final String title, final InviteFriendsListener listener) {
        final String TAG = "void Facebook.inviteFriends()";
        String arguments = "Parameters\n"
                + "message : " + message + "\n"
                + "title : " + title + "\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        // The same activity is used both for the availability check and for posting the result to
        // the UI thread.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            // This empty list exists only to make the log line match the format of the normal
            // callback.
            final List<String> facebookIDList = new ArrayList<String>();
            String reply = result + "\nfacebookIDList : " + facebookIDList;
            Log.d(Facebook.TAG, "inviteFriends_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                // A fresh empty list is passed on this path, so the listener receives an empty
                // list rather than null.
                listener.onInvite(result, new ArrayList<String>());
            }
            return;
        }

        final InviteFriendsListener callback = new InviteFriendsListener() {
            @Override
            public void onInvite(final Result result, final List<String> facebookIDList) {
                String reply = result + "\nfacebookIDList : " + facebookIDList;
                Log.d(Facebook.TAG, "inviteFriends_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInvite(result, facebookIDList);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().inviteFriends(message, title, callback);
    }

    /**
     *  Register an image to the app user's timeline.
     *
     *  @param message                The message to be included in the post.
     *  @param image                  The Bitmap to be posted.
     *  @param listener               A callback for receiving results. May be {@code null}.
     */
    public static void postPhoto(final String message, final Bitmap image, final PostPhotoListener listener) {
        final String TAG = "void Facebook.postPhoto()";
        String arguments = "Parameters\n"
                + "message : " + message + "\n"
                + "image : " + image + "\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            String reply = result.toString();
            Log.d(Facebook.TAG, "postPhoto_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        final PostPhotoListener callback = new PostPhotoListener() {
            @Override
            public void onPost(final Result result) {
                String reply = result.toString();
                Log.d(Facebook.TAG, "postPhoto_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().postPhoto(message, image, callback);
    }

    /**
     *  Upload the app user's status to the timeline.
     *
     *  @param message               The content of status message.
     *  @param name                  The name of the link.
     *  @param picture               The picture URL.
     *  @param link                  The link URL.
     *  @param caption               The caption of the link.
     *  @param description           The description of the link.
     *  @param listener              A callback for receiving results. May be {@code null}.
     */
    public static void postStatusUpdate(final String message, final String name, final String picture, final String link, final String caption, final String description, final PostStatusUpdateListener listener) {
        final String TAG = "void Facebook.postStatusUpdate()";
        String arguments = "Parameters\n"
                + "message : " + message + "\n"
                + "name : " + name + "\n"
                + "picture : " + picture + "\n"
                + "link : " + link + "\n"
                + "caption : " + caption + "\n"
                + "description : " + description + "\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            String reply = result.toString();
            Log.d(Facebook.TAG, "postStatusUpdate_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        final PostStatusUpdateListener callback = new PostStatusUpdateListener() {
            @Override
            public void onPost(final Result result) {
                String reply = result.toString();
                Log.d(Facebook.TAG, "postStatusUpdate_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().postStatusUpdate(message, name, picture, link, caption, description, callback);
    }

    /**
     *  Upload the app user's status to the timeline with extra parameters.
     *
     *  @param name                  The name of the link.
     *  @param picture               The picture URL.
     *  @param link                  The link URL.
     *  @param caption               The caption of the link.
     *  @param description           The description of the link.
     *  @param extras                Additional key/value parameters.
     *  @param listener              A callback for receiving results. May be {@code null}.
     */
    public static void postStatusUpdate(final String name, final String picture, final String link, final String caption, final String description, final Map<String, String> extras, final PostStatusUpdateListener listener) {
        // Both postStatusUpdate overloads log under the same name, so their log entries can only
        // be told apart by the parameters printed.
        final String TAG = "void Facebook.postStatusUpdate()";
        String arguments = "Parameters\n"
                + "name : " + name + "\n"
                + "picture : " + picture + "\n"
                + "link : " + link + "\n"
                + "caption : " + caption + "\n"
                + "description : " + description + "\n"
                + "extras : " + extras + "\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            String reply = result.toString();
            Log.d(Facebook.TAG, "postStatusUpdate_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        final PostStatusUpdateListener callback = new PostStatusUpdateListener() {
            @Override
            public void onPost(final Result result) {
                String reply = result.toString();
                Log.d(Facebook.TAG, "postStatusUpdate_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().postStatusUpdate(name, picture, link, caption, description, extras, callback);
    }

    /**
     * Receive a list of profile information for those who are friends with app user.
     *
     * @param listener A callback for receiving results. May be {@code null}.
     */
    public static void requestFriends(final RequestFriendsListener listener) {
        final String TAG = "void Facebook.requestFriends()";
        String arguments = "Parameters\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final List<FacebookProfile> profileList = new ArrayList<FacebookProfile>();
            String reply = result + "\nfacebookProfileList : " + profileList;
            Log.d(Facebook.TAG, "requestFriends_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                // The listener gets an empty list, never null, when no activity is registered.
                listener.onReceived(result, new ArrayList<FacebookProfile>());
            }
            return;
        }

        final RequestFriendsListener callback = new RequestFriendsListener() {
            @Override
            public void onReceived(final Result result, final List<FacebookProfile> profileList) {
                String reply = result + "\nfacebookProfileList : " + profileList;
                Log.d(Facebook.TAG, "requestFriends_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profileList);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().requestFBFriends(callback);
    }

    /**
     *  Receive a list of Facebook profile information for those who invited the app user.
     *
     *  @param listener       A callback for receiving results. May be {@code null}.
     */
    public static void requestInviters(final RequestInvitersListener listener) {
        final String TAG = "void Facebook.requestInviters()";
        String arguments = "Parameters\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final List<FacebookProfile> inviterFacebookProfileList = new ArrayList<FacebookProfile>();
            String reply = result + "\ninviterFacebookProfileList : " + inviterFacebookProfileList;
            Log.d(Facebook.TAG, "requestInviters_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                listener.onReceived(result, new ArrayList<FacebookProfile>());
            }
            return;
        }

        final RequestInvitersListener callback = new RequestInvitersListener() {
            @Override
            public void onReceived(final Result result, final List<FacebookProfile> inviterFacebookProfileList) {
                String reply = result + "\ninviterFacebookProfileList : " + inviterFacebookProfileList;
                Log.d(Facebook.TAG, "requestInviters_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, inviterFacebookProfileList);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().requestInviters(callback);
    }

    /**
     *  Receive the profile information of the current app user.
     *
     *  @param listener       A callback for receiving results. May be {@code null}.
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        final String TAG = "void Facebook.requestMyProfile()";
        String arguments = "Parameters\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            final FacebookProfile profile = new FacebookProfile();
            String reply = result + "\nprofile : " + profile;
            Log.d(Facebook.TAG, "requestMyProfile_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                // The listener receives a default profile here, whose playerID, facebookID and
                // name are empty strings, not null.
                listener.onReceived(result, new FacebookProfile());
            }
            return;
        }

        final RequestMyProfileListener callback = new RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final FacebookProfile profile) {
                String reply = result + "\nprofile : " + profile;
                Log.d(Facebook.TAG, "requestMyProfile_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().requestMyProfile(callback);
    }

    /**
     *  Receive profile information for the given Facebook IDs.
     *
     *  @param facebookIDList The list of FacebookIDs to search.
     *  @param listener       A callback for receiving results. May be {@code null}.
     */
    public static void requestProfiles(final List<String> facebookIDList, final RequestProfilesListener listener) {
        final String TAG = "void Facebook.requestProfiles()";
        // The log label reads channelIDList for the Facebook ID list passed in.
        String arguments = "Parameters\n"
                + "channelIDList : " + facebookIDList + "\n"
                + "listener : " + listener;
        Log.APICalled(TAG, arguments);
        Log.d(Facebook.TAG, arguments);
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Facebook.TAG, "Session.createSession(Activity activity) not called");
            final Result result = new Result(196610, "Activity is null");
            // Unlike the other early paths, only the Result is logged here. The listener still
            // receives an empty map rather than null.
            String reply = result.toString();
            Log.d(Facebook.TAG, "requestProfiles_callback " + reply);
            Log.APICallback(TAG, reply);
            if (listener != null) {
                listener.onReceived(result, new HashMap<String, String>());
            }
            return;
        }

        final RequestProfilesListener callback = new RequestProfilesListener() {
            @Override
            public void onReceived(final Result result, final Map<String, String> profilesMap) {
                String reply = result + "\nprofilesMap : " + profilesMap;
                Log.d(Facebook.TAG, "requestProfiles_callback " + reply);
                Log.APICallback(TAG, reply);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profilesMap);
                        }
                    });
                }
            }
        };

        // call API
        FacebookImpl.getInstance().requestProfiles(facebookIDList, callback);
    }

    /**
     *  Callback interface for the result of the
     *  {@link #deleteInviters(List, DeleteInvitersListener) deleteInviters} API
     *  @see #deleteInviters(List, DeleteInvitersListener)
     */
    public interface DeleteInvitersListener {
        /**
         * Called on the UI thread when an activity is registered, and on the caller's thread when
         * none is.
         */
        void onDelete(final Result result);
    }

    /**
     * FacebookProfile type
     *
     * <p>
     * FacebookProfile structure contains facebook profile data.
     * </p>
     *
     * @see #requestFriends(RequestFriendsListener)
     * @see #requestInviters(RequestInvitersListener)
     * @see #requestMyProfile(RequestMyProfileListener)
     * @see #requestProfiles(List, RequestProfilesListener)
     */
    public static class FacebookProfile {

        /**
         * The first %s takes facebookID and the second takes the size, either large or small. For
         * example, ID 123 with LARGE fills the slots with 123 and large.
         */
        private final String facebookPictureUrl = "https://graph.facebook.com/%s/picture?type=%s";
        private final String LARGE = "large";
        private final String SMALL = "small";
        /**
         * Both URL fields start as null and are filled in on the first getter call. After that
         * they are never recomputed.
         */
        private String profileImageURL;
        private String profileThumbnailImageURL;

        private String facebookID;
        private String name;
        private String playerID;

        /**
         * <p>
         * constructor for FacebookProfile
         * </p>
         */
        public FacebookProfile() {
            // A default-constructed profile returns empty strings, not null, from its three ID and
            // name getters.
            this.playerID = new String();
            this.facebookID = new String();
            this.name = new String();
        }

        /**
         * <p>
         * constructor for FacebookProfile
         * </p>
         *
         * @param playerID The player id.
         * @param facebookID The facebook id.
         * @param name The facebook name.
         */
        public FacebookProfile(String playerID, String facebookID, String name) {
            // Values are stored as given, including null.
            this.playerID = playerID;
            this.facebookID = facebookID;
            this.name = name;
        }

        /**
         * <p>
         * getter method for {@code facebookID}
         * </p>
         *
         * @return A string pointer for {@code facebookID}
         */
        public String getFacebookID() {
            return facebookID;
        }

        /**
         * <p>
         * getter method for {@code name}
         * </p>
         *
         * @return A string pointer for {@code name}
         */
        public String getName() {
            return name;
        }

        /**
         * <p>
         * getter method for {@code playerID}
         * </p>
         *
         * @return A string pointer for {@code playerID}
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * <p>
         * getter method for {@code profileImageURL}
         * </p>
         *
         * @return Returns a string pointer for {@code profileImageURL}
         */
        public String getProfileImageURL() {
            // The URL is cached on first use. A setFacebookID call made after this point does not
            // change the returned URL.
            if (null == this.profileImageURL) {
                // This getter builds a URL even when facebookID is empty, unlike the boolean
                // overload below. A null facebookID is formatted as the text null.
                profileImageURL = String.format(facebookPictureUrl, facebookID, LARGE);
            }
            return profileImageURL;
        }

        /**
         * <p>
         * getter method for {@code profileImageURL}
         * </p>
         *
         * @param isSmallPicture get image url of small image if it set to 'true', else set large picture
         * @return A Uri address of facebook image for {@code profileImageURL}, or {@code null} if the facebook id is empty
         */
        public String getProfileImageURL(boolean isSmallPicture) {
            // Returns null for a null or empty facebookID instead of building a URL with an empty
            // ID.
            if (TextUtils.isEmpty(facebookID)) {
                return null;
            }
            // This overload is computed on every call and never reads or writes the cached fields,
            // so it follows the current facebookID.
            if (isSmallPicture) {
                return String.format(facebookPictureUrl, facebookID, SMALL);
            } else {
                return String.format(facebookPictureUrl, facebookID, LARGE);
            }
        }

        /**
         * <p>
         * getter method for {@code profileThumbnailImageURL}
         * </p>
         *
         * @return A string pointer for {@code profileThumbnailImageURL}
         */
        public String getProfileThumbnailImageURL() {
            // The thumbnail URL is cached the same way as the large one and is likewise not
            // refreshed by setFacebookID.
            if (null == this.profileThumbnailImageURL) {
                profileThumbnailImageURL = String.format(facebookPictureUrl, facebookID, SMALL);
            }
            return profileThumbnailImageURL;
        }

        /**
         * setter method for {@code facebookID}
         *
         * @param facebookID A new value of {@code facebookID}
         */
        public void setFacebookID(String facebookID) {
            // Changing the ID does not clear cached image URLs, so any URL already produced keeps
            // the old ID.
            this.facebookID = facebookID;
        }

        /**
         * <p>
         * setter method for {@code name}
         * </p>
         *
         * @param name A new value of {@code name}
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * <p>
         * setter method for {@code playerID}
         * </p>
         *
         * @param playerID A new value of {@code playerID}
         */
        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        /**
         * Return the descriptions of the player.
         *
         * @return The description string.
         */
        @Override
        public String toString() {
            // This calls the caching getters, so printing a profile fixes both image URLs to the
            // current facebookID. The callbacks above log profiles, so this usually happens before
            // the caller sees the profile.
            return new StringBuffer("FacebookProfile{")
                    .append("playerID=").append(playerID).append(",")
                    .append("facebookID=").append(facebookID).append(",")
                    .append("name=").append(name).append(",")
                    .append("profileImageURL=").append(getProfileImageURL()).append(",")
                    .append("profileThumbnailImageURL=").append(getProfileThumbnailImageURL())
                    .append("}").toString();
        }
    }

    /**
     *  Callback interface for the result of the
     *  {@link #inviteFriends(String, String, InviteFriendsListener) inviteFriends} API
     *  @see #inviteFriends(String, String, InviteFriendsListener)
     */
    public interface InviteFriendsListener {
        /**
         * The ID list is never null when the no-activity path produces it. On the normal path it
         * is passed through from FacebookImpl unchanged.
         */
        void onInvite(final Result result, final List<String> facebookIDList);
    }

    /**
     *  Callback interface for the result of the
     *  {@link #postPhoto(String, Bitmap, PostPhotoListener) postPhoto} API
     *  @see #postPhoto(String, Bitmap, PostPhotoListener)
     */
    public interface PostPhotoListener {
        void onPost(final Result result);
    }

    /**
     *  Callback interface for the result of the
     *  {@link #postStatusUpdate(String, String, String, String, String, String, PostStatusUpdateListener) postStatusUpdate} API
     *  @see #postStatusUpdate(String, String, String, String, String, String, PostStatusUpdateListener)
     */
    public interface PostStatusUpdateListener {
        void onPost(final Result result);
    }

    /**
     *  Callback interface for the result of the
     *  {@link #requestFriends(RequestFriendsListener) requestFriends} API
     *  @see #requestFriends(RequestFriendsListener)
     */
    public interface RequestFriendsListener {
        /**
         * The list is never null when no activity is registered. Otherwise it is whatever
         * FacebookImpl delivers.
         */
        void onReceived(final Result result, final List<FacebookProfile> profileList);
    }

    /**
     *  Callback interface for the result of the
     *  {@link #requestInviters(RequestInvitersListener) requestInviters} API
     *  @see #requestInviters(RequestInvitersListener)
     */
    public interface RequestInvitersListener {
        void onReceived(final Result result, final List<FacebookProfile> inviterFacebookProfileList);
    }

    /**
     *  Callback interface for the result of the
     *  {@link #requestMyProfile(RequestMyProfileListener) requestMyProfile} API
     *  @see #requestMyProfile(RequestMyProfileListener)
     */
    public interface RequestMyProfileListener {
        /**
         * When no activity is registered, the profile is a default one with empty strings.
         */
        void onReceived(final Result result, final FacebookProfile profile);
    }

    /**
     *  Callback interface for the result of the
     *  {@link #requestProfiles(List, RequestProfilesListener) requestProfiles} API
     *  @see #requestProfiles(List, RequestProfilesListener)
     */
    public interface RequestProfilesListener {
        /**
         * The map is never null when no activity is registered. Otherwise it is passed through
         * from FacebookImpl.
         */
        void onReceived(final Result result, final Map<String, String> profilesMap);
    }

    /**
     * This is the logcat tag for Log.d and Log.e in every method. The per-method local TAG values
     * are used only for API call tracing.
     */
    private static final String TAG = "com.zalvovan.Facebook";
}
