package com.dalnenex.aquamotoracing2.premium;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Java side of the native "moto" library; lifecycle calls forward ON_* events to native code
 * through event(INPUT_ON, ...).
 */
public class Engine {
	// Constant flags for user events
	public static final int KEY_HOME = 0;
	public static final int KEY_BACK = 1;
	public static final int KEY_MENU = 2;
	public static final int KEY_PAD_UP = 3;
	public static final int KEY_PAD_DOWN = 4;
	public static final int KEY_PAD_LEFT = 5;
	public static final int KEY_PAD_RIGHT = 6;
	public static final int KEY_VOLUME_UP = 7;
	public static final int KEY_VOLUME_DOWN = 8;
	public static final int KEY_POWER = 9;

	// Constant flags for events to the engine
	public static final int INPUT_TYPE_TOUCH = 0x10000000;
	public static final int INPUT_TYPE_KEY = 0x40000000;
	public static final int INPUT_TYPE_SENSOR = 0x20000000;
	/**
	 * 0x80000000 is negative as an int; compare the masked type with equality, not with a sign or
	 * range test.
	 */
	public static final int INPUT_TYPE_USER = 0x80000000;

	/**
	 * The top nibble selects the input type and the low 28 bits carry the value; for example,
	 * INPUT_KEY_UP & INPUT_MASK_VALUE gives 2.
	 */
	public static final int INPUT_MASK_TYPE = 0xF0000000;
	public static final int INPUT_MASK_VALUE = 0x0FFFFFFF;

	public static final int INPUT_ROTATION = INPUT_TYPE_USER + 1;

	public static final int INPUT_DOWN = INPUT_TYPE_TOUCH + 1;
	public static final int INPUT_UP = INPUT_TYPE_TOUCH + 2;
	public static final int INPUT_DRAG = INPUT_TYPE_TOUCH + 4;
	public static final int INPUT_DRAG_UP = INPUT_TYPE_TOUCH + 8;

	public static final int INPUT_KEY_DOWN = INPUT_TYPE_KEY + 1;
	public static final int INPUT_KEY_UP = INPUT_TYPE_KEY + 2;
	public static final int INPUT_KEY_MULTIPLE = INPUT_TYPE_KEY + 4;
	public static final int INPUT_KEYBOARD_DOWN = INPUT_TYPE_KEY + 8;
	public static final int INPUT_KEYBOARD_UP = INPUT_TYPE_KEY + 16;

	public static final int INPUT_MAGNETIC_FIELD = INPUT_TYPE_SENSOR + 2;
	public static final int INPUT_ORIENTATION = INPUT_TYPE_SENSOR + 3;
	public static final int INPUT_GYROSCOPE = INPUT_TYPE_SENSOR + 4;
	public static final int INPUT_LIGHT = INPUT_TYPE_SENSOR + 5;
	public static final int INPUT_PRESSURE = INPUT_TYPE_SENSOR + 6;
	public static final int INPUT_TEMPERATURE = INPUT_TYPE_SENSOR + 7;
	public static final int INPUT_PROXIMITY = INPUT_TYPE_SENSOR + 8;
	public static final int INPUT_GRAVITY = INPUT_TYPE_SENSOR + 9;
	public static final int INPUT_LINEAR_ACCELEROMETER = INPUT_TYPE_SENSOR + 10;
	public static final int INPUT_ROTATION_VECTOR = INPUT_TYPE_SENSOR + 11;
	public static final int INPUT_HUMIDITY = INPUT_TYPE_SENSOR + 12;
	/**
	 * Sensor codes are TYPE_SENSOR + n, with n from 1 to 12; the accelerometer is n = 1.
	 */
	public static final int INPUT_ACCELEROMETER = INPUT_TYPE_SENSOR + 1;

	public static final int INPUT_UNKNOWN = -1;

	private static final int INPUT_TYPE = 1;
	private static final int INPUT_ON = 0;
	private static final int INPUT_SETTINGS = 2;

	// Constant flags for events on-create (init)
	private static final int VAR_APK = 0;
	private static final int VAR_SAVE = 1;
	private static final int VAR_CACHE = 2;
	private static final int VAR_LANGUAGE = 3;
	private static final int VAR_TERRITORY = 4;
	private static final int VAR_DEVICE = 5;
	private static final int VAR_EXPANSION = 6;

	// File path constants
	private static final String EXT_PATH = "/Android/obb/";

	// Constant flags for events on-state
	private static final int ON_CREATE = 0;
	private static final int ON_START = 1;
	private static final int ON_RESTART = 2;
	private static final int ON_RESUME = 3;
	private static final int ON_PAUSE = 4;
	private static final int ON_STOP = 5;
	private static final int ON_DESTROY = 6;

	// Is library loaded, defaults to false
	private volatile boolean initialized = false;
	// Is library running, defaults to false
	private volatile boolean started = false;
	// Is library waiting, defaults to false
	private volatile boolean waiting = false;
	// Main thread reference
	private MainThread main_thread;

	// Temporary array used to copy events into
	private int[] data = new int[7];

	// Load native library
	static {
		LoadLibrary("moto");
	}

	// Loads the native library
	public static void LoadLibrary(String library) {
		System.loadLibrary(library);
	}

	// Initializes the engine and creates the main thread
	public synchronized MainThread initialize() {
		// Set before ON_CREATE and cleared after ON_DESTROY, so native code sees the engine as
		// initialized while handling both events.
		initialized = true;
		throwEvent(INPUT_ON, ON_CREATE);
		main_thread = new MainThread(this);
		return main_thread;
	}

	// Destroys the engine
	public synchronized void destroy() {
		throwEvent(INPUT_ON, ON_DESTROY);
		initialized = false;
		main_thread = null;
	}

	// Get initialized status
	public synchronized boolean isInitialized() {
		return initialized;
	}

	// Starts the engine so the main procedure runs
	public synchronized void start() {
		throwEvent(INPUT_ON, ON_START);
		// Set only after ON_START has been delivered, so Main() does not enter main() before
		// native start handling has finished.
		started = true;
	}

	public synchronized void restart() {
		throwEvent(INPUT_ON, ON_RESTART);
	}

	// Stops the engine
	public synchronized void stop() {
		// Cleared before ON_STOP so the busy loop in Main() stops re-entering main() while the
		// stop is handled.
		started = false;
		throwEvent(INPUT_ON, ON_STOP);
	}

	// Get running status
	public synchronized boolean running() {
		return started;
	}

	// Pauses the engine
	public synchronized void pause() {
		waiting = true;
		throwEvent(INPUT_ON, ON_PAUSE);
	}

	// Resumes the engine
	public synchronized void resume() {
		throwEvent(INPUT_ON, ON_RESUME);
		waiting = false;
	}

	// Get waiting status
	public synchronized boolean isWaiting() {
		return waiting;
	}

	// Runs touch input on this JNI thread
	public void addTouchInput(int state, int id, float x, float y, float force) {
		data[0] = state;
		data[1] = id;
		// Rounds by adding 0.5 before truncation, which is correct only for non-negative
		// coordinates; for example, 10.6 becomes 11, but -0.6 becomes 0.
		data[2] = (int) (x + 0.5);
		data[3] = (int) (y + 0.5);
		data[4] = floatToInt(force);
		event(INPUT_TYPE, data);
	}

	// Runs key input on this JNI thread
	public void addKeyInput(int state, int key_code, int repeat_count) {
		data[0] = state;
		data[1] = key_code;
		data[2] = repeat_count;
		event(INPUT_TYPE, data);
	}

	// Runs sensor input on this JNI thread
	public void addSensorInput(int type, int accuracy, float[] values) {
		data[0] = type;
		data[1] = accuracy;
		// At most 5 values fit after the two header slots; a longer array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++)
			data[2 + i] = floatToInt(values[i]);
		event(INPUT_TYPE, data);
	}

	// Change the sensor settings
	public void changeSensorSetting(int type, int delay) {
		data[0] = type;
		data[1] = delay;
		event(INPUT_SETTINGS, data);
	}

	// Converts from float to int
	private static int floatToInt(float value) {
		// 16.16 fixed point: 1.5f becomes 98304. Values with a magnitude of 32768 or more saturate
		// at Integer.MAX_VALUE or MIN_VALUE.
		return (int) (value * 65536.0f);
	}

	// Converts from float[] to int[]
	@SuppressWarnings("unused")
	private static int[] floatToInt(float[] values) {
		int[] ret = new int[values.length];
		for (int i = 0; i < ret.length; i++)
			ret[i] = floatToInt(values[i]);
		return ret;
	}

	// Merges two int arrays into one
	@SuppressWarnings("unused")
	private static int[] merge(int[] a, int[] b) {
		int[] c = new int[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	// Exit the application
	public static void exit() {
		MainActivity.exit();
	}

	// Restart the application
	public static void doRestart() {
		MainActivity.restart();
	}

	// Set screen so it never sleeps
	public static void setKeepScreenOn() {
		MainActivity.keepScreenOn();
	}

	// Set screen so it sleeps
	public static void setKeepScreenOff() {
		MainActivity.keepScreenOff();
	}

	// Main loop that "breaks" if it gets uninitialized (killed)
	public void Main() {
		// Busy-waits, with no sleep, until the engine is started or uninitialized; destroy() ends
		// the outer loop only after main() returns.
		while (isInitialized()) {
			while (!running() && isInitialized());
			if (isInitialized())
				main();
		}
	}

	// Set variables on initialize
	public static void setupEngine() {
		// App.onCreate must have run first, because every path below reads App.context() or
		// App.assets().
		setAssetManager(App.assets());
		setVar(VAR_APK, getAPK());
		setVar(VAR_SAVE, getSave());
		setVar(VAR_CACHE, getCache());
		setVar(VAR_LANGUAGE, getLanguage());
		setVar(VAR_TERRITORY, getTerritory());
		setVar(VAR_DEVICE, getDeviceName());
		setVar(VAR_EXPANSION, getExpansion());
	}
	// Throw event with a set of integers
	protected void throwEvent(int type, int... data) {
		event(type, data);
	}
	// Get APK path
	private static String getAPK() {
	    //Get apk location.
	    String apkLocation = "";
	    PackageManager packMgmr = App.context().getPackageManager();
	    try {
			ApplicationInfo appInfo = packMgmr.getApplicationInfo(App.context().getPackageName(), 0);
			apkLocation = appInfo.sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("APK", "Asset for application not found. Is it set right?");
		}
	    return apkLocation;
	}
	// Get save path
	@SuppressLint("SdCardPath")
	private static String getSave() {
	    String saveLocation = "";
	    try {
	    	saveLocation = App.context().getFilesDir().getAbsolutePath();
	    } catch (Exception e) {
	    	Log.e("Save", "Save location not found.");
	    }
	    return saveLocation;
	}
	// Get cache path
	private static String getCache() {
	    String cacheLocation = "";
	    try {
	    	cacheLocation = App.context().getCacheDir().getAbsolutePath();
	    } catch (Exception e) {
	    	Log.e("Cache", "Cache location not found.");
	    }
	    return cacheLocation;
	}
	// Get expansion path
	@SuppressLint("SdCardPath")
	private static String getExpansion() {
	    String expansionLocation = "";
	    try {
	    	// Builds <external storage>/Android/obb/<package name>/ with a trailing separator.
	    	expansionLocation = Environment.getExternalStorageDirectory().getAbsolutePath()+EXT_PATH+App.context().getPackageName()+File.separator;
	    } catch (Exception e) {
	    	Log.e("Expansion", "Expansion location not found");
	    }
	    return expansionLocation;
	}
	// Get language
	private static String getLanguage() {
	    return Locale.getDefault().getLanguage();
	}
	// Get territory
	private static String getTerritory() {
	    return Locale.getDefault().getCountry();
	}
	// Get device name
	public static String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids repeating the maker when the model name already starts with it; the check is
	    // case-sensitive.
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	// Capitalize
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}

	// Native calls
	public static native void preDraw();

	public static native void draw();

	public static native void initGraphics();

	public static native void releaseGraphics();

	public static native void setGraphics(int width, int height, int rotation);

	public static native void setScreen(int width, int height, float dpi_x, float dpi_y);

	@SuppressWarnings("unused")
	private static native void setVar(int position, String value);
	
	@SuppressWarnings("unused")
	private static native void setAssetManager(AssetManager assets);

	@SuppressWarnings("unused")
	private static native void event(int type, int[] data);

	private static native int main();
}
