/*
 * Extends the Unity player activity so that activity results, configuration changes, new intents,
 * permission results and the pause, resume, stop and destroy callbacks are first handed to the
 * Session singleton and then passed on to the Unity superclass. Each forwarding method fetches
 * Session.getInstance() anew and skips the hand-off when it returns null, so callbacks that arrive
 * before a session exists still reach Unity. onCreate is the exception: it calls super first, logs
 * the version constant and clears the window background.
 */
package com.zalvovan.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.zalvovan.Session;
import com.unity3d.player.UnityPlayerActivity;

public class NMGUnityPlayerActivity extends UnityPlayerActivity {

	private final static String TAG = NMGUnityPlayerActivity.class.getSimpleName();
	private static final String NMUnityPlayerActivity_VERSION = "1.0.0";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		// Looked up on every callback rather than cached in a field, so a session created or
		// replaced after onCreate is still reached.
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onActivityResult(requestCode, resultCode, data);
		}
		// The superclass call comes after the session call, so the session sees each result before
		// Unity's handling runs.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		Log.i(TAG, "onConfigurationChanged");
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onConfigurationChanged(config);
		}
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "NMUnityPlayerActivity Version : " + NMUnityPlayerActivity_VERSION);

		// Runs after super.onCreate has set up the window; from then on the window draws no
		// background drawable behind the player view.
		getWindow().setBackgroundDrawable(null);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onDestroy();
		}
		// Session teardown runs before the superclass destroy, while the activity is still in its
		// pre-destroy state.
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onNewIntent(intent);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onPause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		Session sessionInstance = Session.getInstance();
		if (sessionInstance != null) {
			sessionInstance.onStop();
		}
		super.onStop();
	}

}
