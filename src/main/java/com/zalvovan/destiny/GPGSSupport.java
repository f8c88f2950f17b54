/*
 * Static helpers read Play Games video-capture state through the shared client from
 * GooglePlus.getGoogleAPIClient() and report it as strings or booleans. The query methods block on
 * await() until the service answers, so the calling thread waits for each round trip. Every method
 * catches any exception, including a null or disconnected client, and turns it into false or a
 * failure string, so callers never see a throw. registerCaptureOverlayStateChangedListener hooks
 * up CaptureOverlayStateListener, which forwards overlay changes to Unity, and
 * unregisterCaptureStateChangedListener removes that registration.
 */
package com.zalvovan.destiny;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.Videos;
import com.zalvovan.GooglePlus;

/*** 
 * GooglePlay Game Service Platform 중 동영상 촬영을 위한 함수 정의
 */
public class GPGSSupport {
	
	/**
	 * Request code for the capture overlay screen; DestinyMainActivity.onActivityResult only acts
	 * on REQUEST_LEADERBOARD and passes this one to super unchanged.
	 */
	private static final int REQUEST_VIDEO = 161058818;

	/**
	 * Returns "status,capabilities" built from the two toString() values; on any failure the whole
	 * string is replaced by a message with the exception text appended directly.
	 */
	public static String getCaptureCapabilities() {
		String result = "";
		try
		{
			GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
			
			Videos.CaptureCapabilitiesResult CaptureCapabilitiesResult = (Videos.CaptureCapabilitiesResult)Games.Videos.getCaptureCapabilities(apiClient).await();
			
			result = result + CaptureCapabilitiesResult.getStatus().toString() + ",";
			result = result + CaptureCapabilitiesResult.getCapabilities().toString();
		}
		catch (Exception e)
		{
			result = "Fail to getting CaptureCapabilitiesResult" + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Same format as getCaptureCapabilities: "status,state" on success, or a failure message.
	 */
	public static String getCaptureState()
    {
      String result = "";
      try
      {
        GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
        
        Videos.CaptureStateResult CaptureStateResult = (Videos.CaptureStateResult)Games.Videos.getCaptureState(apiClient).await();
        
        result = result + CaptureStateResult.getStatus().toString() + ",";
        result = result + CaptureStateResult.getCaptureState().toString();
      }
      catch (Exception e)
      {
        result = "Fail to getting CaptureState" + e.getMessage();
      }
      return result;
    }
	
	/**
	 * Returns true only if the client is connected, a current player is returned and building the
	 * all-leaderboards intent does not throw; a null client fails in the isConnected call and
	 * gives false.
	 */
	static public boolean isAuthenticated() {
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		
		try {
			if (!apiClient.isConnected()) {
				return false;
			}
			if (Games.Players.getCurrentPlayer(apiClient) == null) {
				return false;
			}	
			// The intent is discarded; only whether this call throws matters.
			Games.Leaderboards.getAllLeaderboardsIntent(apiClient);	
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	static public boolean isCaptureSupported() {
		try
		{
			GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
			
			return Games.Videos.isCaptureSupported(apiClient);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	// 동영상 스트리밍 가능 상태인지 체크
	static public boolean isCaptureAvailableStreamMode() {
		try {
			GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
			
			// Differs from isCaptureAvailableFileMode only in the mode argument, 1 here and 0
			// there.
			Videos.CaptureAvailableResult CaptureAvailableResult = (Videos.CaptureAvailableResult)Games.Videos.isCaptureAvailable(apiClient, 1).await();
			
			return CaptureAvailableResult.isAvailable();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	static public boolean isCaptureAvailableFileMode() {
	    try
	    {
	      GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
	      
	      Videos.CaptureAvailableResult CaptureAvailableResult = (Videos.CaptureAvailableResult)Games.Videos.isCaptureAvailable(apiClient, 0).await();
	      
	      return CaptureAvailableResult.isAvailable();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return false;
	}
	
	
    /**
     * Each call makes a fresh blocking getCaptureState request rather than using a cached state.
     */
    static public boolean isCaptureOverlayVisible() {
      try
      {
        GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
        
        Videos.CaptureStateResult result = (Videos.CaptureStateResult)Games.Videos.getCaptureState(apiClient).await();
        Videos.CaptureState state = result.getCaptureState();
        
        return state.isOverlayVisible();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return false;
    }
    
    static public boolean isCapturing()
    {
      try
      {
        GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
        
        Videos.CaptureStateResult result = (Videos.CaptureStateResult)Games.Videos.getCaptureState(apiClient).await();
        Videos.CaptureState state = result.getCaptureState();
        
        return state.isCapturing();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return false;
    }
    
    static public boolean registerCaptureOverlayStateChangedListener()
    {
      try
      {
        GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
        
        // A new listener is created on each call, and each one sends OnCaptureStateChanged to the
        // Unity NMSDKController object.
        CaptureOverlayStateListener listener = new CaptureOverlayStateListener();
        
        Games.Videos.registerCaptureOverlayStateChangedListener(apiClient, listener);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      return true;
    }
    
    /**
     * True means only that the overlay intent was started; the outcome arrives later in act's
     * onActivityResult under REQUEST_VIDEO.
     */
    static public boolean showCaptureOverlay(Activity act)
    {
      try
      {
        GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
        
        act.startActivityForResult(Games.Videos.getCaptureOverlayIntent(apiClient), REQUEST_VIDEO);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      return true;
    }
    
    /**
     * Removes the overlay listener registered through the shared client.
     */
    static public boolean unregisterCaptureStateChangedListener()
    {
      try
      {
        GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
        
        Games.Videos.unregisterCaptureOverlayStateChangedListener(apiClient);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return false;
      }
      return true;
    }
}
