package com.zalvovan.destiny;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.zalvovan.GooglePlus;
import com.zalvovan.Session;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

/**
 * Unity host activity that drives Play Games leaderboards and achievements and NmssSa; connection
 * problems are reported back to Unity through DisconnectGoogle.
 */
public class DestinyMainActivity extends NMGUnityPlayerActivity
{
	// GooglePlay Game Service 화면 요청 코드
	static int REQUEST_LEADERBOARD = 1000;

	//GooglePlay Game Service Leaderboard 점수 및 ID
	public long LBScore = 0;
	public String mMainLeaderboardID = "";
	
	// 유저의 PID. LoginGame에서 NmssSa 실행 시 사용합니다.
	public String PID = new String();
	
	// Test Environment
	public static final boolean TEST_MODE = false;

	static String TAG = ">>> GPGS : ";

	Session session = null;
	
	// PID로 NmssSa 실행
	public void LoginGame() {
		// PID must be set before this call; it starts as an empty string.
		NmssSa.getInstObj().run(PID);
	}
	
	public void TryRecord() {}

	// 현재 플레이어의 Leaderboard 점수에 score를 더해 제출
	public void AddScore(long score)
	{			
		// The increment is captured in a final local because the async callback runs after
		// later calls may have changed LBScore.
		LBScore = score;
		final long increment = score;
		Log.d(TAG, "AddScore : LBScore = " + LBScore);
		
		// A null client returns silently; a disconnected one also asks Unity to disconnect. Every
		// Play Games call below follows this rule.
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		if(apiClient == null) {
			Log.d(TAG, "googleApiClient is null");
			return;
		}
		if(!apiClient.isConnected()) {
			Log.d(TAG, "googleApiClient is not connected");
			RequestDisconnect();
			return;
		}
		final DestinyMainActivity activity = this;
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(apiClient, mMainLeaderboardID, 2, 0).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
			@Override
			public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
				
		    	// With no stored score for the player, the increment alone is submitted.
		    	if(loadPlayerScoreResult.getScore() != null) {
		    		// Example: stored raw score 500 and AddScore(30) submit 530.
		    		long score = increment + loadPlayerScoreResult.getScore().getRawScore();
		    		Log.d(TAG, "AddScore : score = " + loadPlayerScoreResult.getScore().getRawScore());
		    		SubmitScore(score);	
		    	} else {
		    		Log.d(TAG, "AddScore : score is null !");
		    		activity.SubmitScore(increment);
		    	}
			}
		});		
	}
	
	// GooglePlay Game Service 사용을 위한 초기화
	public void InitGPGS(String str)
	{
		Log.d(TAG, "Call InitGPGS : " + mMainLeaderboardID);
		
		// Must run before any leaderboard call, since they all use mMainLeaderboardID.
		mMainLeaderboardID = str;
		session = Session.getInstance();
		
		Log.d(TAG, "InitGPGS : " + mMainLeaderboardID);	
	}
	
	// GooglePlay Game Service에 Leaderboard 표시
	public void ShowLeaderboard()
	{
		Log.d(TAG, "ShowLeaderboard : " + mMainLeaderboardID);
		
    	GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		if(apiClient == null) {
			Log.d(TAG, "googleApiClient is null");
			return;
		}
		if(!apiClient.isConnected()) {
			Log.d(TAG, "googleApiClient is not connected");
			RequestDisconnect();
			return;
		}
		// Uses REQUEST_LEADERBOARD, so a reconnect-required result from this screen triggers
		// RequestDisconnect in onActivityResult.
		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(apiClient, mMainLeaderboardID), REQUEST_LEADERBOARD); 
	}
		
	public void RequestDisconnect() {
		Log.d(TAG, "request disconnect");
		// The GameObject name and method name must match the Unity scene exactly, or the message
		// is lost.
		UnityPlayer.UnitySendMessage("(singleton) NMSDKController", "DisconnectGoogle", "");	
	}	
	
	// GooglePlay Game Service Leaderboard에 Score 입력
	public void SubmitScore(long score)
	{	
		Log.d(TAG, "SubmitScore" + String.valueOf(score));
		
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		if(apiClient == null) {
			Log.d(TAG, "googleApiClient is null");
			return;
		}
		if(!apiClient.isConnected()) {
			Log.d(TAG, "googleApiClient is not connected");
			RequestDisconnect();
			return;
		}
		Games.Leaderboards.submitScore(apiClient, mMainLeaderboardID, score);
	}

	// GooglePlay Game Service Achievement 표시
	public void ShowAchievement()
	{
		Log.d(TAG, "ShowAllAchievement");
		
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		if(apiClient == null) {
			Log.d(TAG, "googleApiClient is null");
			return;
		}
		if(!apiClient.isConnected()) {
			Log.d(TAG, "googleApiClient is not connected");
			RequestDisconnect();
			return;
		}
		// Shares REQUEST_LEADERBOARD so that reconnect-required results from this screen are
		// handled.
		startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), REQUEST_LEADERBOARD);						
	}	
	
	// GooglePlay Game Service Achievement 입력 : Unlock
	public void UnlockAchievement(String id)
	{
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		if(apiClient == null) {
			Log.d(TAG, "googleApiClient is null");
			return;
		}
		if(!apiClient.isConnected()) {
			Log.d(TAG, "googleApiClient is not connected");
			RequestDisconnect();
			return;
		}
		Log.d(TAG, "UnlockAchievement : " + id);
		
		Games.Achievements.unlock(apiClient, id);
	}
	
	// GooglePlay Game Service Leaderboard Dialog 표시
	public void showAllLeaderBoard()
	{
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		if(apiClient == null) {
			Log.d(TAG, "googleApiClient is null");
			return;
		}
		
		if(!apiClient.isConnected()) {
			Log.d(TAG, "googleApiClient is not connected");
			RequestDisconnect();
			return;
		}
		
		startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(apiClient), REQUEST_LEADERBOARD);
	}	
		
	@Override
    protected void onActivityResult(int request, int response, Intent data) 
    {
    	// After asking Unity to disconnect, the result is still passed on: super hands it to the
    	// session once.
    	if(REQUEST_LEADERBOARD == request && GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED == response)
    	{
    		RequestDisconnect();
    	}
    	
    	super.onActivityResult(request, response, data);
    }

	@Override
	protected void attachBaseContext(Context context)
	{
		Log.d("MAIN ACTIVITY", ">> Call attachBaseContext ! ");
		super.attachBaseContext(context);
		// Called after super.attachBaseContext, because MultiDex needs the base context to be
		// attached first.
		MultiDex.install(this);
	}

	// Android SDK 버전 반환
	public int getSdkVersion(){
		return Build.VERSION.SDK_INT;
	}

	public boolean isImmersiveModeSurport() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("MAIN ACTIVITY", ">> onCreate ! ");
		// NmssSa is initialised before super.onCreate. Keep this order.
		NmssSa.getInstObj().init(this, null);

		super.onCreate(savedInstanceState);


		// Must run before onResume, because activateApp reads the application ID from FacebookSdk.
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		Log.d("MAIN ACTIVITY", "TEST_MODE : " + String.valueOf(TEST_MODE));
	}
	      
	@Override
	protected void onPause()
	{
		// NmssSa is paused before the parent activity and resumed before it in onResume.
		NmssSa.getInstObj().onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		NmssSa.getInstObj().onResume();
		super.onResume();
		AppEventsLogger.activateApp(getApplication(), FacebookSdk.getApplicationId());
	}  

	public void DetectAppFalsification()
	{
		NmssSa.getInstObj().detectApkIntgError(true, true);
	}	

	public String GetCertValue(String key)
	{
		return NmssSa.getInstObj().getCertValue(key);
	}
}
