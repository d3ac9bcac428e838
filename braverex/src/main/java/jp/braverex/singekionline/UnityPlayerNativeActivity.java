/*
 * Creates the Unity player, shows it as the whole screen, and forwards each lifecycle step and
 * each new intent to the push plug-in's static hooks.
 */
package jp.braverex.singekionline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import jp.braverex.androidgcmplugin.GoogleCloudMessagingPlugin;

/**
 * The app's start: creates and shows the Unity player, and tells the push plug-in of each
 * lifecycle step and new intent.
 */
public class UnityPlayerNativeActivity extends Activity {
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
	}

	@Override
	protected void onStart() {
		// Each super call runs first, so the activity is already in its new state when the plug-in
		// is told.
		super.onStart();
		GoogleCloudMessagingPlugin.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GoogleCloudMessagingPlugin.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GoogleCloudMessagingPlugin.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleCloudMessagingPlugin.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running activity comes here instead of through onCreate, so
		// it is passed on for the plug-in to read.
		GoogleCloudMessagingPlugin.onNewIntent(intent);
	}
}
