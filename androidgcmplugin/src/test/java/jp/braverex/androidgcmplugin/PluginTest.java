/*
 * Builds the host from bare Robolectric parts: a plain Activity registered as the package's
 * launcher, the receiver registered at runtime, and the plug-in's static lifecycle hooks called by
 * hand where a Unity activity would call them.
 */
package jp.braverex.androidgcmplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.robolectric.Robolectric;

/** The plug-in's tests on this library's copy; the test plays the Unity host's part. */
public class PluginTest extends AbstractPluginTest {

	@Before
	public void host() {
		// a Unity app that targets SDK 25, with a launcher activity and the plug-in's receiver
		context.getApplicationInfo().targetSdkVersion = 25;
		// The plain Activity gets MAIN/LAUNCHER so the package has a launch activity. The tray
		// test expects a tap to open this class.
		ComponentName launcher = new ComponentName(context, Activity.class);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
		context.registerReceiver(new GCMBroadcastReceiver(), new IntentFilter(RECEIVE));
	}

	@Override
	protected Activity launch(Intent intent) {
		Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		// Building a UnityPlayer sets currentActivity, which the plug-in's getActivity reads.
		new UnityPlayer(activity);
		// The hooks are called in lifecycle order, start before resume, and pause before stop in
		// sendToBack.
		GoogleCloudMessagingPlugin.onStart();
		GoogleCloudMessagingPlugin.onResume();
		return activity;
	}

	@Override
	protected void sendToBack() {
		GoogleCloudMessagingPlugin.onPause();
		GoogleCloudMessagingPlugin.onStop();
	}
}
