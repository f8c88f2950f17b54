package com.zalvovan.destiny;

import com.google.android.gms.games.video.Videos;
import com.unity3d.player.UnityPlayer;

/*** 
 * GooglePlay Game Service Platform 중 동영상 촬영을 위한 Listener
 */
public class CaptureOverlayStateListener implements Videos.CaptureOverlayStateListener {

	/**
	 * Passes no state to Unity; the receiver must query the capture state itself, for example via
	 * GPGSSupport.getCaptureState.
	 */
	@Override
	public void onCaptureOverlayStateChanged(int i) {
		UnityPlayer.UnitySendMessage("(singleton) NMSDKController", "OnCaptureStateChanged", "");
	}
}
