/*
 * Runs the shared plug-in checks in the app's own UnityPlayerActivity, so the manifest's receiver
 * and the activity's lifecycle do the hosting rather than the test.
 */
package jp.braverex.singekionline;

import android.app.Activity;
import android.content.Intent;

import jp.braverex.androidgcmplugin.AbstractPluginTest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The push plug-in's tests on the app's own copy, through the app as its manifest joins it. */
public class AppPluginTest extends AbstractPluginTest {
	/**
	 * Kept from launch so that sendToBack pauses and stops that same activity. launch must
	 * therefore run first.
	 */
	private ActivityController<UnityPlayerActivity> controller;

	@Override
	protected Activity launch(Intent intent) {
		controller = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
		return controller.get();
	}

	@Override
	protected void sendToBack() {
		controller.pause().stop();
	}
}
