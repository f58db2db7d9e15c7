package com.dalnenex.aquamotoracing2.premium;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import com.kuaiyouxi.gamepad.sdk.shell.ShellGlobal;

/**
 * Holds process-wide statics that Engine and Keyboard read through App.context() and App.assets(),
 * so they are null until onCreate has run.
 */
public class App extends Application {
	// Debug flag
	public static boolean DEBUG = BuildConfig.DEBUG;
	// The application's assets
	private static AssetManager assets;
	// The application's context
	private static Context context;
	// The application's current activity
	private Activity activity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The shell hook runs before context and assets are stored, so it must not rely on
		// context() or assets() yet.
		ShellGlobal.gameOnCreate(this);
		// Set context
		context = getApplicationContext();
		// Set assets
		assets = this.getAssets();
	}
	
	// Returns a context to the application
	public static Context context() {
		return context;
	}
	
	// Returns asset manager to the application
	public static AssetManager assets() {
		return assets;
	}
	
	// Sets the activity
	public void activity(Activity act) {
		activity = act;
	}

	// Returns the activity
	public Activity activity() {
		return activity;
	}

	
	public void clearActivity(Activity act) {
		if(activity != null) {
			// Cleared only if the stored activity is the one handed in, so a newer activity stays.
			if(activity.equals(act)){
				this.activity(null);
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so the shell receives an already attached base
		// context.
		ShellGlobal.gameAttachBaseContext(base, this);
	}

}
