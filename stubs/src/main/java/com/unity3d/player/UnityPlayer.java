/*
 * In this version, messages are only logged and kept; Unity's player delivers them to game
 * objects.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which is not served: a plain view made from the
 * activity, and the messages that the plug-ins send to the game's objects, logged and kept.
 */
public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	/** Each message sent to Unity, in order: game object, method, argument. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String argument) {
		Log.i("Unity", gameObject + "." + method + "(" + argument + ")");
		messages.add(new String[] { gameObject, method, argument });
	}
}
