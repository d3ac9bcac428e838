/*
 * Acts as the game's scripts would and prints each step instead of asserting. It starts the app,
 * registers and sends upstream, then pushes once in front and once behind. It then reopens the app
 * from the tray tap, replays, unregisters, clears the tray, and lists the preferences. The sender
 * id and text come from the sender and message system properties, and show() prints and clears
 * Unity's messages after each step.
 */
package jp.braverex.singekionline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import jp.braverex.androidgcmplugin.GoogleCloudMessagingPlugin;
import jp.braverex.secureprefsandroid.SecurePrefsAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the game's Unity scripts' part: starts the app, calls the plug-ins as the game does,
 * delivers a push as GCM's broadcast in front and behind, and prints what Unity and the tray got.
 * Run: mvn -q test -pl braverex -am -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false
 * -Dsender=... -Dmessage=...
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void show(String step) {
		// Drains the main looper first so posted messages are delivered. Clearing afterwards means
		// each step prints only its own messages.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + step);
		for (String[] message : UnityPlayer.messages)
			System.out.println("Unity " + message[0] + "." + message[1] + ": " + message[2]);
		UnityPlayer.messages.clear();
	}

	/**
	 * Unlike the shared tests' push, this does not idle. The following show() delivers the
	 * broadcast.
	 */
	private void push(String text) {
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(context.getPackageName()).putExtra("message", text));
	}

	@Test
	public void play() {
		// AsyncTasks run inline, so the register and send work is done before show() drains the
		// looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup() runs create, start and resume, so the app is in front for the first push.
		ActivityController<UnityPlayerActivity> app = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		GoogleCloudMessagingPlugin plugin = GoogleCloudMessagingPlugin.instance();

		plugin.register(System.getProperty("sender"));
		show("register");
		plugin.sendTestMessage(System.getProperty("message"));
		show("sendTestMessage");
		// Each upstream entry is recorded as to, message id, data.
		for (Object[] sent : GoogleCloudMessaging.sent)
			System.out.println("upstream to " + sent[0] + ": " + sent[2]);

		push(System.getProperty("message"));
		show("push in front");
		// Pausing and stopping puts the app behind, so the next push is also posted to the tray.
		app.pause().stop();
		push(System.getProperty("message"));
		show("push behind");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) throws if the push made while the app was behind posted nothing.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		System.out.println("tray: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", tap opens " + tap.getComponent().getClassName());

		// Opening a new activity from the tap intent lets checkForNotifications find the
		// notification's data and send it to Unity again.
		Robolectric.buildActivity(UnityPlayerActivity.class, tap).setup();
		plugin.checkForNotifications();
		show("checkForNotifications, reopened from the tray");
		plugin.unRegister();
		show("unRegister");
		plugin.cancelAll();
		show("cancelAll: " + shadowOf(manager).getAllNotifications().size() + " in the tray");

		// These preferences go into the package-named file that getAllPrefs reads, and it prints
		// them as a comma-terminated "key:tag" list.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putInt("level", 12).putFloat("volume", 0.8f).putString("name", "hero").commit();
		System.out.println("getAllPrefs: " + new SecurePrefsAndroid().getAllPrefs());
	}
}
