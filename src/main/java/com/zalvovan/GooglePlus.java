package com.zalvovan;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.googleplus.GooglePlusImpl;

import java.util.ArrayList;
import java.util.List;

/*
 * 구글 + 계정을 사용하기 위한 클래스
 */
public class GooglePlus {
	public static final String CHANNEL_NAME = "GooglePlus";

	private static final String TAG = GooglePlus.class.getName();

	/**
	 * Read back through getAddPlusScope; false until setAddPlusScope is called. The authenticate
	 * doc says it must be set before authentication.
	 */
	public static boolean ADD_PLUS_SCOPE;

	public static class GooglePlusProfile {
		private String playerID;
		private String googlePlusID;
		private String nickname;
		private String profileImageURL;

		public GooglePlusProfile(){}

		/**
		 * playerID stays null here. The Games player id is stored in googlePlusID, so callers that
		 * want that id must read getGooglePlusID.
		 */
		public GooglePlusProfile(Player player){
			this.googlePlusID = player.getPlayerId();
			this.nickname = player.getDisplayName();
			this.profileImageURL = player.getIconImageUrl();
		}

		public String getGooglePlusID() {
			return googlePlusID;
		}
		public String getNickname() {
			return nickname;
		}
		public String getPlayerID() {
			return playerID;
		}
		public String getProfileImageURL() {
			return profileImageURL;
		}
		public void setGooglePlusID(String googlePlusID) {
			this.googlePlusID = googlePlusID;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public void setPlayerID(String playerID) {
			this.playerID = playerID;
		}
		public void setProfileImageURL(String profileImageURL) {
			this.profileImageURL = profileImageURL;
		}

		@Override
		public String toString() {
			// Null fields are printed as "null", so an empty profile prints every field as null.
			StringBuffer s = new StringBuffer();
			s.append("GooglePlusProfile{");
			s.append("playerID=").append(playerID).append(",");
			s.append("googlePlusID=").append(googlePlusID).append(",");
			s.append("nickname=").append(nickname).append(",");
			s.append("profileImageURL=").append(profileImageURL);
			s.append("}");
			return s.toString();
		}

	}

	/*
	 * 구글 플러스 계정 인증 결과를 전달 받기 위한 인터페이스
	 * GooglePlus.AuthenticateListener.onAuthenticated(Result result)
	 * 구글 플러스 인증이 끝났을 때 호출된다.
	 *
	 * result 인증 결과 정보
	 */
	public interface AuthenticateListener {
		void onAuthenticated(Result result);
	}

	/*
	 * 내 친구 목록 요청 결과를 전달 받기 위한 인터페이스
	 * GooglePlus.RequestFriendsListener.onReceived(Result result, List<GooglePlusProfile> appBuddyList, List<GooglePlusProfile> buddyList)
	 * 내 친구 목록 정보가 갱신 되었을 때 호출된다.
	 *
	 * result 외부 인터페이스 결과 정보
	 * appBuddyList 게임을 이용하는 친구(인증을 한 친구)의 목록
	 * buddyList 게임을 이용하지 않는 친구(인증돠지 않은 친구)의 목록
	 */
	public interface RequestFriendsListener {
		void onReceived(Result result, List<GooglePlusProfile> appBuddyList, List<GooglePlusProfile> buddyList);
	}

	/*
	 * 내 프로필 요청 결과를 전달 받기 위한 인터페이스
	 * GooglePlus.RequestMyProfileListener.onReceived(Result result, GooglePlusProfile profile)
	 * 내 프로필 정보가 갱신 되었을 때 호출된다.
	 *
	 * result 외부 인터페이스 결과 정보
	 * profile 프로필 정보
	 */
	public interface RequestMyProfileListener {
		void onReceived(Result result, GooglePlusProfile profile);
	}

	/*
	 * 구글 플러스 계정 인증전에 플러스 스코프 여부를 설정
	 *
	 * @param addPlusScope 플러스 스코프 여부
	 */
	public static void setAddPlusScope(boolean addPlusScope){
		// These lines go straight to android.util.Log, not the SDK Log, so they print even when
		// Configuration.getUseLog() is false.
		android.util.Log.i(TAG, "GooglePlus.addPlusScope(" + addPlusScope + ")");
		android.util.Log.i(TAG, "addPlusScope(before) " + GooglePlus.ADD_PLUS_SCOPE);
		GooglePlus.ADD_PLUS_SCOPE = addPlusScope;
		android.util.Log.i(TAG, "addPlusScope(after) " + GooglePlus.ADD_PLUS_SCOPE);
	}

	public static boolean getAddPlusScope(){
		return GooglePlus.ADD_PLUS_SCOPE;
	}

	/*
	 * 구글 플러스 계정 인증을 처리한다.
	 * 구글 플러스 계정 인증은 GooglePlus.AuthenticateListener.onAuthenticated(Result result) 의 콜백으로 전달 받는다.
	 * 구글 플러스 계정 인증전에 setAddPlusScope를 통해 플러스 스코프 여부를 설정할 수 있다.
	 *
	 * @param listener 인증 완료를 전달 받을 리스너 인터페이스
	 */
	public static void authenticate(final AuthenticateListener listener){
		String strParameters = "Parameters\n";
		strParameters += "listener : " + listener;
		Log.APICalled("void GooglePlus.authenticate()", strParameters);
		Log.d(TAG, strParameters);

		ActivityManager activityManager = ActivityManager.getInstance();
		final Activity activity = activityManager.getActivity();
		// Without an activity, the listener is called at once on the caller's thread, not on the
		// UI thread, with code 196610. The other request methods use the same code.
		if(activity == null){
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610,"Activity is null");
			Log.d(TAG, "authenticate_callback "+result);
			Log.APICallback("void GooglePlus.authenticate()", result.toString());
			if(listener != null) {
				listener.onAuthenticated(result);
			}
			return;
		}

		// Wraps the caller's listener so every result is logged, even when listener is null.
		// Delivery is then posted to the UI thread, whatever thread GooglePlusImpl calls back on.
		AuthenticateListener newListener = new AuthenticateListener() {
			public void onAuthenticated(final Result result) {
				Log.d(TAG, "authenticate_callback "+result);
				Log.APICallback("void GooglePlus.authenticate()", result.toString());
				if(listener != null) {
					// Uses the activity captured when authenticate was called, not whatever
					// activity is current when the result arrives.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onAuthenticated(result);
						}
					});
				}
			}
		};
		GooglePlusImpl.getInstance().authenticate(activity, newListener);
	}

	/**
	 * 구글 플러스 핸들러를 반환
	 *
	 * @return GoogleApiClient 구글 플러스 핸들러
	 */
	public static GoogleApiClient getGoogleAPIClient(){
		Log.APICalled("GoogleApiClient GooglePlus.getGoogleAPIClient()", null);
		GoogleApiClient googleApiClient = GooglePlusImpl.getInstance().getGooglePlusClient();
		// A null client is still returned to the caller. This check only keeps the isConnected log
		// line from failing.
		if(googleApiClient != null) {
			Log.v(TAG, "googleApiClient.isConnected() : " + googleApiClient.isConnected());
		}

		String strReturn = "googleApiClient : " + googleApiClient;
		Log.d(TAG, strReturn);
		Log.APIReturn("GoogleApiClient GooglePlus.getGoogleAPIClient()", strReturn);
		return googleApiClient;
	}

	/**
	 * 사용자 친구 정보를 요청 한다.
	 *
	 * @param listener 요청 결과를 전달 받을 리스너 인터페이스
	 */
	@Deprecated
	public static void requestFriends(final RequestFriendsListener listener){
		String strParameters = "Parameters\n";
		strParameters += "listener : " + listener;
		Log.APICalled("void GooglePlus.requestFriends()", strParameters);
		Log.d(TAG, strParameters);

		ActivityManager activityManager = ActivityManager.getInstance();
		final Activity activity = activityManager.getActivity();
		if(activity == null){
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610,"Activity is null");
			// Empty lists rather than null, so a listener can iterate the lists on this failure
			// path without a null check.
			List<GooglePlusProfile> appBuddyList = new ArrayList<GooglePlusProfile>();
			List<GooglePlusProfile> buddyList = new ArrayList<GooglePlusProfile>();
			String strReturn = result+"\n";
			strReturn += "appBuddyList : "+appBuddyList + "\n";
			strReturn += "buddyList : "+buddyList;
			Log.d(TAG, "requestFriends_callback " + strReturn);
			Log.APICallback("void GooglePlus.requestFriends()", strReturn);
			if(listener != null) {
				listener.onReceived(result,appBuddyList,buddyList);
			}
			return;
		}

		RequestFriendsListener newListener = new RequestFriendsListener() {
			// Lists are handed to the listener as received from GooglePlusImpl, without copying or
			// null replacement.
			public void onReceived(final Result result, List<GooglePlusProfile> appBuddyList, List<GooglePlusProfile> buddyList) {
				String strReturn = result+"\n";
				strReturn += "appBuddyList : "+appBuddyList + "\n";
				strReturn += "buddyList : "+buddyList;
				Log.d(TAG, "requestFriends_callback "+strReturn);
				Log.APICallback("void GooglePlus.requestFriends()", strReturn);

				if(listener != null) {
					final List<GooglePlusProfile> finalAppBuddyList = appBuddyList;
					final List<GooglePlusProfile> finalBuddyList = buddyList;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onReceived(result,finalAppBuddyList,finalBuddyList);
						}
					});
				}
			}
		};
		// Only the application context is passed down. The activity is kept just for posting the
		// result to the UI thread.
		GooglePlusImpl.getInstance().requestFriends(activity.getApplicationContext(), newListener);
	}

	/**
	 * 사용자 자신의 프로필 정보를 요청 한다.
	 *
	 * @param listener 요청 결과를 전달 받을 리스너 인터페이스
	 */
	public static void requestMyProfile(final RequestMyProfileListener listener){
		String strParameters = "Parameters\n";
		strParameters += "listener : " + listener;
		Log.APICalled("void GooglePlus.requestMyProfile()", strParameters);
		Log.d(TAG, strParameters);

		ActivityManager activityManager = ActivityManager.getInstance();
		final Activity activity = activityManager.getActivity();
		if(activity == null){
			Log.e(TAG, "Session.createSession(Activity activity) not called");
			Result result = new Result(196610,"Activity is null");
			// The profile logged here and the one passed to the listener are separate empty
			// instances, with all fields null.
			GooglePlusProfile profile = new GooglePlusProfile();
			String strReturn = result+"\n";
			strReturn += "profile : "+profile;
			Log.d(TAG, "requestMyProfile_callback " + strReturn);
			Log.APICallback("void GooglePlus.requestMyProfile()", strReturn);
			if(listener != null) {
				listener.onReceived(result,new GooglePlusProfile());
			}
			return;
		}

		RequestMyProfileListener newListener = new RequestMyProfileListener() {
			public void onReceived(final Result result, GooglePlusProfile profile) {
				String strReturn = result+"\n";
				strReturn += "profile : "+profile;
				Log.d(TAG, "requestMyProfile_callback "+strReturn);
				Log.APICallback("void GooglePlus.requestMyProfile()", strReturn);

				if(listener != null) {
					// The profile is passed on as received and may be null, unlike the failure
					// path above.
					final GooglePlusProfile finalProfile = profile;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.onReceived(result,finalProfile);
						}
					});
				}
			}
		};
		// As in requestFriends, the application context goes to GooglePlusImpl and the activity
		// only posts to the UI thread.
		GooglePlusImpl.getInstance().requestMyProfile(activity.getApplicationContext(), newListener);
	}

	/**
	 * 구글 + 로그인에 대한 콜백을 전달하기 위한 hint 이다.
	 *
	 * @return Bundle hint 번들
	 */
	public static Bundle getConnectionHint(){
		Log.APICalled("Bundle GooglePlus.getConnectionHint()", null);

		// May be null; it is then logged as "null" and returned as is.
		Bundle connectionHint = GooglePlusImpl.getInstance().getConnectionHint();

		String strReturn = "connectionHint : "+connectionHint;
		Log.d(TAG, strReturn);
		Log.APIReturn("Bundle GooglePlus.getConnectionHint()", strReturn);
		return connectionHint;
	}
}
