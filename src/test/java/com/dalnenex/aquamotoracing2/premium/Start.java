package com.dalnenex.aquamotoracing2.premium;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program as the launcher would: the manifest's launcher activity, under Robolectric,
 * with the stand-ins from stubs/. Every call that reaches the engine stand-in is printed.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	// The manifest's launcher activity, created, started, resumed and shown
	static ActivityController<MainActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() takes the activity through create, start, resume and visible, as on a real
		// launch.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Test
	public void start() throws InterruptedException {
		// Log output goes to stdout, so that the licence refusal shows next to the engine calls.
		ShadowLog.stream = System.out;
		launch();
		// Lets the engine thread run its main loop a while
		Thread.sleep(1000);
	}
}
