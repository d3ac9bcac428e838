/*
 * Checks the app as packaged: its launch entry opens UnityPlayerActivity with a UnityPlayer as the
 * content view, and SecurePrefsAndroid's getAllPrefs lists each stored preference with a type tag.
 */
package jp.braverex.singekionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;

import jp.braverex.secureprefsandroid.SecurePrefsAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theLauncherShowsTheUnityPlayer() {
		// Resolves the manifest's MAIN/LAUNCHER activity through the package manager's launch
		// intent.
		String launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
		assertEquals(UnityPlayerActivity.class.getName(), launcher);

		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Building the player sets UnityPlayer.currentActivity to the new activity.
		assertSame(activity, UnityPlayer.currentActivity);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	public void getAllPrefsTagsEachPreferencesType() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		// Values are written to the preferences file named after the package, one of each stored
		// type.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putInt("level", 3).putLong("gold", 5L).putFloat("volume", 0.5f)
				.putString("name", "hero").putBoolean("muted", true).commit();

		String all = new SecurePrefsAndroid().getAllPrefs();
		// The result is a comma-terminated list of "key:tag", such as "level:int,". Key order is
		// not fixed, so it is compared as a set. By this expected set, the long is tagged int and
		// the boolean is tagged null.
		assertTrue(all.endsWith(","));
		assertEquals(new HashSet<String>(Arrays.asList("level:int", "gold:int", "volume:float", "name:string", "muted:null")),
				new HashSet<String>(Arrays.asList(all.split(","))));
	}
}
