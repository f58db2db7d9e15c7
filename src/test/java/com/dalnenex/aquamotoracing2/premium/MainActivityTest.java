/*
 * Launches MainActivity under Robolectric and checks, through ShadowEngine's record, what the app
 * hands to the engine. It covers start-up order, lifecycle events, rendering, setup variables, the
 * device name, and the window, process and alarm controls. The other tests share its static
 * helpers: since() and inputs() cut the record at a test's starting count, frame() finds
 * Keyboard's frame, and waitFor() polls for calls made on other threads. Each read of the record
 * is a copy taken under ShadowEngine's lock, so it can be read while the engine and GL threads add
 * to it.
 */
package com.dalnenex.aquamotoracing2.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// What reached the engine since the first from calls, without the engine thread's main()
	static List<String> since(int from) {
		List<String> calls = ShadowEngine.calls();
		calls = new ArrayList<String>(calls.subList(from, calls.size()));
		// The engine thread calls main at a time the test does not control, so it is dropped to
		// keep comparisons stable.
		calls.removeIf("main"::equals);
		return calls;
	}

	// The data of each input event (engine event type 1) since the first from calls
	static List<String[]> inputs(int from) {
		List<String[]> inputs = new ArrayList<String[]>();
		for (String call : since(from))
			if (call.startsWith("event 1 ["))
				inputs.add(call.substring(9, call.length() - 1).split(", "));
		return inputs;
	}

	// Keyboard's frame, which MainActivity shows: the edit field, then MainView
	static ViewGroup frame(MainActivity activity) {
		// The content view's first child is the frame.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Waits for the engine thread or the GL thread to make a call
	static void waitFor(String call) throws InterruptedException {
		// Polls every 20 ms, up to 100 times (about two seconds), then fails with the call's name
		// as the message.
		for (int i = 0; i < 100 && !ShadowEngine.calls().contains(call); i++)
			Thread.sleep(20);
		assertTrue(call, ShadowEngine.calls().contains(call));
	}

	@Test
	public void startRefusesLicenceAndStartsEngine() throws InterruptedException {
		MainActivity activity = Start.launch().get();
		// Runs the tasks posted to the main looper before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("stand-in: licence refused", ShadowLog.getLogsForTag("LicenseChecker").get(0).msg);

		waitFor("main");
		List<String> calls = ShadowEngine.calls();
		// Robolectric's screen is 320x470 portrait: the longer side goes first
		assertEquals(Arrays.asList("LoadLibrary moto", "event 0 [0]", "setScreen 470 320 160.0 160.0", "event 0 [1]"),
				calls.subList(0, 4));
		// main comes only after the second event 0, which itself follows setScreen.
		assertTrue(calls.indexOf("main") > calls.indexOf("event 0 [1]"));
		assertTrue(frame(activity).getChildAt(0) instanceof EditText);
		assertTrue(frame(activity).getChildAt(1) instanceof MainView);
	}

	@Test
	public void lifecycleReachesEngineAndClearsActivityOnPause() {
		ActivityController<MainActivity> controller = Start.launch();
		MainActivity activity = controller.get();
		App app = (App) activity.getApplication();
		assertSame(activity, app.activity());
		Keyboard.Open();
		int from = ShadowEngine.calls().size();

		controller.pause();
		// Pausing closes the keyboard and clears the app's current activity.
		assertFalse(Keyboard.IsActive());
		assertNull(app.activity());
		// After one launch and one pause, the stored counter is 1.
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("counter", 0));
		controller.stop().restart().resume();
		assertSame(activity, app.activity());
		List<String> events = since(from);
		// Only lifecycle events (engine event type 0) are compared: five of them, for the steps
		// from pause through to resume.
		events.removeIf(call -> !call.startsWith("event 0 "));
		assertEquals(Arrays.asList("event 0 [4]", "event 0 [5]", "event 0 [2]", "event 0 [1]", "event 0 [3]"), events);
	}

	@Test
	public void viewRendersThroughEngineAndReleasesOnPause() throws InterruptedException {
		ActivityController<MainActivity> controller = Start.launch();
		MainView view = (MainView) frame(controller.get()).getChildAt(1);
		int from = ShadowEngine.calls().size();

		// As the GL thread drives the renderer
		view.onSurfaceCreated(null, null);
		// setGraphics gets the size as given and the display rotation, which is 0 in Robolectric's
		// default display.
		view.onSurfaceChanged(null, 800, 480);
		view.onDrawFrame(null);
		assertEquals(Arrays.asList("initGraphics", "setGraphics 800 480 0", "preDraw", "draw"), since(from));
		controller.pause();
		// onPause queues releaseGraphics to the GL thread, so the test waits for it instead of
		// checking at once.
		waitFor("releaseGraphics");
	}

	@Test
	public void setupEngineHandsOnAssetsAndPaths() {
		Context app = Start.launch().get().getApplicationContext();
		int from = ShadowEngine.calls().size();

		Engine.setupEngine();
		// The asset manager comes first, then variables 0 to 6 in order: the APK path, the files
		// and cache directories, language, country, device name and the package's obb directory.
		assertEquals(Arrays.asList(
				"setAssetManager " + app.getAssets(),
				"setVar 0 " + app.getApplicationInfo().sourceDir,
				"setVar 1 " + app.getFilesDir().getAbsolutePath(),
				"setVar 2 " + app.getCacheDir().getAbsolutePath(),
				"setVar 3 " + Locale.getDefault().getLanguage(),
				"setVar 4 " + Locale.getDefault().getCountry(),
				"setVar 5 " + Engine.getDeviceName(),
				"setVar 6 " + Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Android/obb/com.dalnenex.aquamotoracing2.premium/"),
				since(from));
	}

	@Test
	public void deviceNameCapitalisesAndSkipsRepeatedMaker() {
		// The maker is given in lower case and comes out capitalised.
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme X1");
		// A model that already starts with the maker is not prefixed with it again.
		assertEquals("Acme X1", Engine.getDeviceName());
		ShadowBuild.setModel("Phone 2");
		assertEquals("Acme Phone 2", Engine.getDeviceName());
	}

	@Test
	public void appControlReachesWindowProcessAndAlarm() {
		MainActivity activity = Start.launch().get();
		Engine.setKeepScreenOn();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Engine.setKeepScreenOff();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// This manager permits everything but turns System.exit into an exception carrying the
		// status, so the restart cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		long before = System.currentTimeMillis();
		try {
			Engine.doRestart();
			fail("restart did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so that later code can exit as usual.
			System.setSecurityManager(null);
		}
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		// The alarm is set about 1500 ms ahead; the bounds are the time before the call and the
		// time now, each plus 1500.
		assertTrue(alarm.getTriggerAtMs() >= before + 1500 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1500);
		// The alarm's pending intent starts MainActivity again.
		assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		Engine.exit();
		// exit kills this process, as Robolectric's ShadowProcess records, and finishes the
		// activity.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(activity.isFinishing());
	}
}
