/*
 * Keeps the one plug-in object, created on the first instance() call, and the channel to Unity:
 * the activity is read from UnityPlayer.currentActivity and every message goes to the one game
 * object named below. Subclasses go through getActivity, UnitySendMessage and runSafelyOnUiThread
 * rather than through UnityPlayer.
 */
package jp.braverex.androidgcmplugin;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * The plug-in's link to Unity: the one plug-in object, the Unity activity, and the messages to the
 * game object that listens to the plug-in.
 */
public class GoogleCloudMessagingPluginBase {
	/** The Unity game object that receives the plug-in's messages. */
	public static final String MANAGER_NAME = "GoogleCloudMessagingManager";
	private static final String TAG = "PushPlugin";
	private static GoogleCloudMessagingPlugin _instance;

	public static GoogleCloudMessagingPlugin instance() {
		if (_instance == null)
			_instance = new GoogleCloudMessagingPlugin();
		return _instance;
	}

	protected Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	protected void UnitySendMessage(String method, String argument) {
		UnityPlayer.UnitySendMessage(MANAGER_NAME, method, argument);
	}

	/**
	 * The outer catch covers failures before posting, such as a null currentActivity, so the
	 * caller's thread never throws. The inner catch logs errors from the runnable on the UI thread
	 * instead of letting them reach the looper. In both cases the caller gets no signal beyond the
	 * log.
	 */
	protected void runSafelyOnUiThread(final Runnable runnable) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						runnable.run();
					} catch (Exception e) {
						Log.e(TAG, "failed on the UI thread", e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "could not run on the UI thread", e);
		}
	}
}
