/*
 * Defines the plug-in's checks once and runs them against whichever host a subclass supplies
 * through launch and sendToBack. Before each test the plug-in singleton is reset and the Unity and
 * upstream logs are cleared. A test then drives the plug-in or sends a GCM broadcast, drains the
 * main looper, and reads what reached Unity, the upstream log and the notification tray. Because
 * received() demands exactly one pending Unity message, each step must consume its message before
 * the next step runs.
 */
package jp.braverex.androidgcmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The push plug-in's tests, written once: each module that compiles a copy of the plug-in runs
 * them on that copy, with its own host (the Unity activity and how a push reaches the receiver).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AbstractPluginTest {
	/**
	 * GCM's receive action. The GoogleCloudMessaging class used here gives a null message type for
	 * any other action.
	 */
	protected static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	protected final Context context = RuntimeEnvironment.getApplication();

	/** Starts the host's Unity activity in front, from the given intent (null: the launcher's). */
	protected abstract Activity launch(Intent intent);

	/** Sends the host's Unity activity to the back. */
	protected abstract void sendToBack();

	@Before
	public void freshPlugin() throws Exception {
		// instance() only builds a plug-in when _instance is null, so clearing it here keeps a
		// stored registration or state from an earlier test out of this one.
		Field instance = GoogleCloudMessagingPluginBase.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UnityPlayer.messages.clear();
		GoogleCloudMessaging.sent.clear();
		// AsyncTasks run inline on the calling thread, so their background work has finished when
		// the call returns and idle() only has to deliver what was posted.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs everything queued on the main looper, such as runOnUiThread posts and broadcast
	 * deliveries.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one message that Unity got since the last call, as method and argument. */
	protected static String[] received() {
		// Fails when no message or more than one message has arrived, which catches both silence
		// and duplicates.
		assertEquals(1, UnityPlayer.messages.size());
		String[] message = UnityPlayer.messages.remove(0);
		assertEquals(GoogleCloudMessagingPluginBase.MANAGER_NAME, message[0]);
		return new String[] { message[1], message[2] };
	}

	protected List<Notification> tray() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	protected void push(Bundle extras) {
		// The broadcast carries the package name as its category, as GCM's broadcasts do. idle()
		// then delivers it to the registered receivers.
		context.sendBroadcast(new Intent(RECEIVE).addCategory(context.getPackageName()).putExtras(extras));
		idle();
	}

	private static Bundle message(String text) {
		Bundle extras = new Bundle();
		extras.putString("message", text);
		return extras;
	}

	@Test
	public void registerReportsTheNewIdThenTheStoredOne() {
		launch(null);
		GoogleCloudMessagingPlugin.instance().register("4711");
		idle();
		String[] first = received();
		assertEquals("registrationSucceeded", first[0]);
		assertTrue(first[1].contains("4711"));

		// This result is read without idle(), so the stored id must reach Unity before register
		// returns.
		GoogleCloudMessagingPlugin.instance().register("4711");
		assertEquals(first[1], received()[1]);
	}

	@Test
	public void registerReportsGcmsError() {
		launch(null);
		// An empty sender id makes GoogleCloudMessaging.register throw INVALID_SENDER.
		GoogleCloudMessagingPlugin.instance().register("");
		idle();
		assertEquals("registrationFailed", received()[0]);
	}

	@Test
	public void unRegisterForgetsTheStoredId() {
		launch(null);
		GoogleCloudMessagingPlugin.instance().register("4711");
		idle();
		received();
		GoogleCloudMessagingPlugin.instance().unRegister();
		idle();
		assertEquals("unregistrationSucceeded", received()[0]);

		// With no id stored, a second unRegister reports a failure, and it does so before
		// returning.
		GoogleCloudMessagingPlugin.instance().unRegister();
		assertEquals("unregistrationFailed", received()[0]);
	}

	@Test
	public void sendTestMessageGoesToTheStoredSender() {
		launch(null);
		// With no sender stored yet, nothing may go upstream.
		GoogleCloudMessagingPlugin.instance().sendTestMessage("unsent");
		idle();
		assertTrue(GoogleCloudMessaging.sent.isEmpty());

		GoogleCloudMessagingPlugin.instance().register("4711");
		idle();
		GoogleCloudMessagingPlugin.instance().sendTestMessage("hello");
		idle();
		assertEquals(1, GoogleCloudMessaging.sent.size());
		Object[] sent = GoogleCloudMessaging.sent.get(0);
		// The target is the registered sender id followed by GCM's upstream domain.
		assertEquals("4711@gcm.googleapis.com", sent[0]);
		assertEquals("hello", ((Bundle) sent[2]).getString("message"));
	}

	@Test
	public void pushInFrontGoesToUnityOnly() throws Exception {
		launch(null);
		push(message("hi"));
		String[] got = received();
		assertEquals("notificationReceived", got[0]);
		assertEquals("hi", new JSONObject(got[1]).getString("message"));
		// While the host is in front, the push reaches Unity only and nothing is posted.
		assertTrue(tray().isEmpty());
	}

	@Test
	public void pushBehindIsPostedAndItsTapReplaysIt() throws Exception {
		Activity activity = launch(null);
		sendToBack();
		push(message("hi"));
		// Behind, the push still reaches Unity. Its JSON is kept to compare with the tap intent's
		// extra later.
		String json = received()[1];

		assertEquals(1, tray().size());
		Notification notification = tray().get(0);
		assertEquals(context.getApplicationInfo().loadLabel(context.getPackageManager()),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("hi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("hi", notification.tickerText.toString());
		assertEquals(context.getApplicationInfo().icon, notification.icon);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), tap.getComponent().getClassName());

		// Relaunching from the tap intent and calling checkForNotifications must send
		// notificationReceived again. The notificationData extra holds the same JSON Unity got at
		// delivery.
		launch(tap);
		GoogleCloudMessagingPlugin.instance().checkForNotifications();
		assertEquals("notificationReceived", received()[0]);
		assertEquals(json, tap.getStringExtra("notificationData"));
	}

	@Test
	public void otherIntentsSendErrorsAndDeletionsAreIgnored() {
		launch(null);
		sendToBack();
		GCMBroadcastReceiver receiver = new GCMBroadcastReceiver();
		// The receiver is called directly, with no idle. The first intent has a different action,
		// then come the send-error and deleted-message types, and none of them may reach Unity or
		// the tray.
		receiver.onReceive(context, new Intent("other").putExtras(message("hi")));
		for (String type : new String[] { "send_error", "deleted_messages" })
			receiver.onReceive(context, new Intent(RECEIVE).putExtra("message_type", type));
		assertTrue(UnityPlayer.messages.isEmpty());
		assertTrue(tray().isEmpty());
	}

	@Test
	public void cancelAllClearsTheTray() {
		launch(null);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted under the plug-in's id so that cancelAll has something to
		// remove.
		manager.notify(GCMBroadcastReceiver.NOTIFICATION_ID, new Notification());
		GoogleCloudMessagingPlugin.instance().cancelAll();
		idle();
		assertTrue(tray().isEmpty());
	}
}
