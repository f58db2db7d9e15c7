/*
 * Hosts the game on Android: it creates one shared Engine and a background thread that runs its
 * Main loop. It then passes lifecycle callbacks, touch and key input, screen size and
 * keep-screen-on requests to that engine. Engine, its thread, the sensor listener and the view are
 * static, so they outlive a re-created activity; engine, thread and sensor listener are built only
 * while still null. The engine's static entry points reach the live activity through self(), which
 * reads the activity registered with App in onResume. When ENABLED, onCreate also starts a Google
 * Play license check.
 */
package com.dalnenex.aquamotoracing2.premium;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
{
	private static final boolean DEBUG = false;
	private static final boolean KILL_ON_EXIT = false;
	
	/**
	 * ENABLED is the inverse of DEBUG and gates the license check in onCreate, so with DEBUG false
	 * the check runs.
	 */
	private static final boolean ENABLED = DEBUG == false;

	/**
	 * Static, so a re-created activity reuses the same engine and its running Main thread instead
	 * of starting a second one.
	 */
	public static Engine engine = null;
	private static Thread main_thread = null;

	private static SensorsListener sensors_listener = null;
	private static Vibrator vibrator = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);

        // app must be set here because onResume, onPause and onDestroy register or clear this
        // activity with it.
        app = (App) getApplicationContext();

        if (ENABLED) {
        // Device identifier used by the obfuscator
        final String deviceId = Settings.Secure.getString(App.context().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Construct the LicenseCheckerCallback. The library calls this when done.
        mLicenseCheckerCallback = new MainLicenseCheckerCallback();

        // Construct the LicenseChecker with a Policy.
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY);
        
        // Start the license check from the UI thread
        runOnUiThread(new Runnable() 
        {					
			@Override
			public void run() 
			{
				Handler handler = new Handler();
				// Posting through a Handler queues checkAccess behind the current UI message, so
				// it runs only after onCreate has returned.
				handler.post(new Runnable()
				{					
					@Override
					public void run()
					{
				        mChecker.checkAccess(mLicenseCheckerCallback);
					}					
				});
			}
		});
        }
        
        // shared_prefs must be loaded before onPause, whose savePreferences call reads it.
        loadPreferences();
        
        // prepare the view        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window changes come before Keyboard.SetContentView below, since Android rejects
        // requestWindowFeature once content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        if (engine == null)
        {
        	engine = new Engine();
        }
        
        if (main_thread == null)
        {        
        	// initialize returns the Runnable that drives Engine.Main; because main_thread stays
        	// non-null afterwards, this runs once per process.
        	MainThread main_runner = engine.initialize(); // thread only for Main() function
        			  
        	main_thread = new Thread(main_runner);
        	main_thread.start();
        }
                
        // Unlike the engine, a new view is made on every creation because a view belongs to one
        // activity's window.
        view = new MainView(this);

        Keyboard.Initialize(view);
        Keyboard.SetContentView(this);
        
        // The accelerometer listener is created only when isDevice reports real hardware, so
        // emulators get no sensor input.
        if (isDevice())
        {
        	if (sensors_listener == null)
        	{
        		sensors_listener = new SensorsListener();
        		sensors_listener.addSensor( Sensor.TYPE_ACCELEROMETER );
        	}            
        }
  
        // detect screen parameters        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics display_metrics = new DisplayMetrics();               
        display.getMetrics(display_metrics);
                
        int screen_width, screen_height;
        float screen_dpi_x, screen_dpi_y;
        
        // Sizes are always reported as landscape, with the longer side as width; e.g. a 1080x1920
        // portrait screen gives width 1920 and height 1080, and the x and y dpi swap with the
        // axes.
        if (display_metrics.widthPixels > display_metrics.heightPixels)
        {
        	// landscape mode
        	screen_width = display_metrics.widthPixels;
        	screen_height = display_metrics.heightPixels;
            screen_dpi_x = display_metrics.xdpi;
            screen_dpi_y = display_metrics.ydpi;
        }
        else
        {
        	// portrait mode: swap the axes
        	screen_width = display_metrics.heightPixels;
        	screen_height = display_metrics.widthPixels;
        	screen_dpi_x = display_metrics.ydpi;
        	screen_dpi_y = display_metrics.xdpi;
        }

        // The engine gets these landscape-normalized values before onStart calls engine.start.
        Engine.setScreen(screen_width, screen_height, screen_dpi_x, screen_dpi_y);
    }
    
    /* handle current activity */
    
    private static MainView view;
    
	@Override
	protected void onStart()
	{
		super.onStart();
		
		engine.start();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		engine.restart();
	}

    private static boolean started = false;
	    
    @Override
    protected void onResume()
    {
    	// started marks the resumed state; onStop and onDestroy read it to choose whether to stop
    	// the engine and release the license checker.
    	started = true;
        super.onResume();

        // While resumed, the hardware volume keys control the music stream; catchKeyEvent leaves
        // them unhandled so the system still acts on them.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// Registers this activity so self() and the static engine entry points can reach it;
		// onPause undoes this with clearActivity.
		app.activity(this);
		
		view.onResume();
		
		engine.resume();
	}

    @Override
    protected void onPause()
    {
    	started = false;

    	if (vibrator != null)
    	{
    		vibrator.cancel();
    	}
    	
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        
        Keyboard.Close();
        engine.pause();    	
		view.onPause();
		
		app.clearActivity(this);
		
        super.onPause();
        
        // Each pause adds one to the stored counter, which starts from 0 when absent; e.g. after
        // three pauses it holds 3.
        savePreferences();
    }
    
	@Override
	protected void onStop()
	{
		// engine.stop runs only when started is false, as onPause leaves it; if started is still
		// true, the engine keeps running.
		if (started)
		{
			super.onStop();	
		}
		else
		{
			engine.stop();
			super.onStop();
		}			
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering and mChecker.onDestroy happen only when started is false.
		if (started)
		{
			super.onDestroy();
		}
		else
		{
			app.clearActivity(this);
			
			super.onDestroy();

			mChecker.onDestroy();
		}
	}

	/**
	 * Returns false when any of model, product or device equals the emulator values "sdk", "sdk"
	 * or "generic"; all three must differ to count as a device.
	 */
	public static boolean isDevice()
	{
		final String emulator_model = "sdk"; 
		final String emulator_product = "sdk"; 
		final String emulator_device = "generic";
				
		return (emulator_model.equals(android.os.Build.MODEL) == false) && (emulator_product.equals(android.os.Build.PRODUCT) == false) && (emulator_device.equals(android.os.Build.DEVICE) == false); 
	}
	
	public static void kill()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	    
    /* start actions from engine */
     
    public static void exit()
    {
    	kill();
    	
    	MainActivity run_act = self();
    	if (run_act != null)
    	{ 
    		run_act.smoothExit();  
    	}
    }
    
    private void smoothExit()
    {    	    	
    	runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				finish();				
			}
		});
    }
    
    public static void restart()
    {
    	MainActivity run_act = self();
    	if (run_act != null)
    	{
    		run_act.quickRestart(); 
    	}
    }    
    
    /**
     * Relaunches the app by arming an alarm that starts MainActivity about 1.5 s later and then
     * ending the process. It runs on the calling thread and blocks it for about 1 s in total
     * before System.exit.
     */
    public void quickRestart()
    {
    	try 
    	{
			Thread.sleep(500);
		} 
    	catch (InterruptedException e) { }

    	// schedule a relaunch of the activity, then terminate the process
    	Intent starting_activity = new Intent(App.context(), MainActivity.class);

    	int pending_id = 123456;    	
    	// FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code, so
    	// repeated restarts leave only one that can fire.
    	PendingIntent pending_intent = PendingIntent.getActivity(App.context(), pending_id, starting_activity, PendingIntent.FLAG_CANCEL_CURRENT);
 
    	AlarmManager mgr = (AlarmManager) App.context().getSystemService(Context.ALARM_SERVICE);
    	// RTC uses wall-clock time and does not wake the device; the launch is due 1500 ms from
    	// now, about 1000 ms after the process exits.
    	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, pending_intent);

       	try 
    	{
			Thread.sleep(500);
		} 
    	catch (InterruptedException e) { }
    	
    	System.exit(0);
    }
        
    /**
     * Static entry for the engine that acts only when an activity is registered; the helpers
     * switch to the UI thread because window flags must be changed there.
     */
    public static void keepScreenOn()
    {
    	MainActivity run_act = self();
    	if (run_act != null)
    	{
    		run_act.setKeepScreenOn();
    	}
    }
    
    public static void keepScreenOff()
    {
    	MainActivity run_act = self();
    	if (run_act != null)
    	{
    		run_act.setKeepScreenOff();
    	}
    }
    
    private void setKeepScreenOn()
    {
    	runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
	        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
			}
		});
    }
    
    private void setKeepScreenOff()
    {
    	runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
    }
    
    /* catch inputs and forward to engine */
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {        	
    	// Every touch goes to the engine and is reported as consumed; super is never called, so
    	// the window's views get no touches through normal dispatch.
    	return catchTouchEvent(ev);
    };
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev)
    {
    	// The result of catchKeyEvent is returned as this method's result, and super is never
    	// called.
    	return catchKeyEvent(ev);
    };

    private boolean catchTouchEvent(MotionEvent ev)
    {
		final int action = ev.getActionMasked();
		final int actionIndex = ev.getActionIndex();
				
		// Down and up events carry only the pointer at actionIndex, while a MOVE batches every
		// pointer, so each pointer is forwarded as a drag. CANCEL is sent as an up so the engine
		// releases the pointer.
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				engine.addTouchInput(Engine.INPUT_DOWN, ev.getPointerId(actionIndex), ev.getX(actionIndex), ev.getY(actionIndex), ev.getPressure(actionIndex));
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				engine.addTouchInput(Engine.INPUT_UP, ev.getPointerId(actionIndex), ev.getX(actionIndex), ev.getY(actionIndex), ev.getPressure(actionIndex));
				break;
										
			case MotionEvent.ACTION_MOVE:
				for (int i = 0 ; i < ev.getPointerCount() ; ++i)
				{
					engine.addTouchInput(Engine.INPUT_DRAG, ev.getPointerId(i), ev.getX(i), ev.getY(i), ev.getPressure(i));						
				}
				
				break;
		
			default:
				break;				
		}
		
		return true;
    }
    
    /*! forward key events to the engine
     * (@Return whether the event is handled) */
    private boolean catchKeyEvent(KeyEvent ev)
    {        
        boolean engine_handle = false;
    	// Key events flagged FLAG_WOKE_HERE are neither forwarded nor reported handled.
    	if ((ev.getFlags() & KeyEvent.FLAG_WOKE_HERE) == 0)
        {
        	engine_handle = true;
        	
        	// Any other action value keeps the key-down default.
        	int key_state = Engine.INPUT_KEY_DOWN;
        	switch (ev.getAction())
    		{
    		case KeyEvent.ACTION_DOWN:
    			key_state = Engine.INPUT_KEY_DOWN;
    			break;
    	
    		case KeyEvent.ACTION_UP:
    			key_state = Engine.INPUT_KEY_UP;
    			break;
    			
    		case KeyEvent.ACTION_MULTIPLE:
    			key_state = Engine.INPUT_KEY_MULTIPLE;
    			break;
    		}
        	
        	// special keys are passed to the engine as codes 0..9
        	switch (ev.getKeyCode())
        	{                
	            case KeyEvent.KEYCODE_HOME:
	            	engine.addKeyInput(key_state, Engine.KEY_HOME, ev.getRepeatCount());
	                break;
	                
	            case KeyEvent.KEYCODE_BACK:
	            	engine.addKeyInput(key_state, Engine.KEY_BACK, ev.getRepeatCount());
	                break;
	                
	            // These system and modifier keys are not forwarded and are reported unhandled.
	            case KeyEvent.KEYCODE_CALL:
	            case KeyEvent.KEYCODE_ENDCALL:
	            case KeyEvent.KEYCODE_CLEAR:
	            case KeyEvent.KEYCODE_ALT_LEFT:
	            case KeyEvent.KEYCODE_ALT_RIGHT:
	            case KeyEvent.KEYCODE_SHIFT_LEFT:
	            case KeyEvent.KEYCODE_SHIFT_RIGHT:
	            case KeyEvent.KEYCODE_TAB:
	            case KeyEvent.KEYCODE_SYM:
	            case KeyEvent.KEYCODE_EXPLORER:
	            case KeyEvent.KEYCODE_ENVELOPE:
	            	engine_handle = false;
	            	break;
	            	
	            case KeyEvent.KEYCODE_DPAD_UP:
	            	engine.addKeyInput(key_state, Engine.KEY_PAD_UP, ev.getRepeatCount());
	            	break;
	            	
	            case KeyEvent.KEYCODE_DPAD_DOWN:
	            	engine.addKeyInput(key_state, Engine.KEY_PAD_DOWN, ev.getRepeatCount());
	            	break;
	            	
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	            	engine.addKeyInput(key_state, Engine.KEY_PAD_LEFT, ev.getRepeatCount());
	            	break;
	            	
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	engine.addKeyInput(key_state, Engine.KEY_PAD_RIGHT, ev.getRepeatCount());
	            	break;
	            	
	            // Volume keys reach the engine but are reported unhandled, so the system still
	            // changes the volume.
	            case KeyEvent.KEYCODE_VOLUME_UP:
	            	engine.addKeyInput(key_state, Engine.KEY_VOLUME_UP, ev.getRepeatCount());
	            	engine_handle = false;
	            	break;
	            	
	            case KeyEvent.KEYCODE_VOLUME_DOWN:
	            	engine.addKeyInput(key_state, Engine.KEY_VOLUME_DOWN, ev.getRepeatCount());
	            	engine_handle = false;
	            	break;
	            	
	            case KeyEvent.KEYCODE_POWER:
	            	engine.addKeyInput(key_state, Engine.KEY_POWER, ev.getRepeatCount());
	            	break;
	            	
	            case KeyEvent.KEYCODE_MENU:
	            	engine.addKeyInput(key_state, Engine.KEY_MENU, ev.getRepeatCount());        
	                break;
	                
	            default:
	            	List<Integer> characters_input = new ArrayList<Integer>();
	            	// ACTION_MULTIPLE with text yields one code per UTF-16 char of that text;
	            	// otherwise a single code is taken from the key and its meta state.
	            	if( ev.getAction() == KeyEvent.ACTION_MULTIPLE && !TextUtils.isEmpty(ev.getCharacters()) )
	            	{	
	            		String characters = ev.getCharacters();
	            		for( int i = 0; i < characters.length(); i++ )
	            			characters_input.add((int)characters.charAt(i));
	            	}
	            	else
	            	{
	            		int character;
	            		int meta = ev.getMetaState();
	            		// With a meta state such as Shift held, getUnicodeChar(meta) gives e.g.
	            		// 'A' instead of 'a'.
	            		if( meta != 0 )
	            		{
	            			// For keys with multiple meanings, pick the unicode character that is associated with the current key combo:
	            			character = ev.getUnicodeChar( meta );
	            		}
	            		else
	            		{
	            			character = ev.getUnicodeChar();
	            		}
	            		characters_input.add( character );
	            		
	            	}
	            	for( int i = 0; i < characters_input.size(); i++ )
	            	{
	            		int n_character = characters_input.get(i);
	            		// On the marker char from EditableAccomodatingLatinIMETypeNullIssues, the
	            		// event is marked handled and the remaining codes are not forwarded.
	            		if(n_character == EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER.charAt(0))
	            		{
	            			engine_handle = true;
	            			break;
	            		}
	            		else
	            		{
	            			// For single key events, Enter and Delete are sent as 10 (line feed)
	            			// and 8 (backspace), replacing whatever getUnicodeChar returned.
	            			if(ev.getAction() != KeyEvent.ACTION_MULTIPLE)
	            			{
	            				switch(ev.getKeyCode())
	            				{
	            				case KeyEvent.KEYCODE_ENTER:    n_character = 10; break;
	            				case KeyEvent.KEYCODE_DEL:	n_character = 8; break;
	            				}
	            			}
	            			engine.addKeyInput(key_state, n_character, ev.getRepeatCount());
	            		}
	            	}
	            	break;
           }
        }
        return engine_handle;
    }
    
    /* sensors stuff */
    
	private void registerSensors()
	{
		sensors_listener.registerSensors();
	}
	
	private void unregisterSensors()
	{
		sensors_listener.unregisterSensors();
	}
	
	/* management of Google Play license - Checking */
	
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Generate 20 random bytes, and put them here.
	private static final byte[] SALT = new byte[] 
	{ 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	
	private class MainLicenseCheckerCallback implements LicenseCheckerCallback 
	{
	    @Override
	    public void allow(int reason)
	    {
	        if (isFinishing())
	        {
	            // Don't update UI if Activity is finishing.
	            return;
	        }
	    }

	    @Override
	    public void dontAllow(int reason)
	    {
	    }

	    @Override
	    public void applicationError(int errorCode)
	    {	        	
	    }
	}
	
	/**
	 * Builds a dialog on the registered activity that back cannot dismiss; its OK button, and a
	 * cancel if one happens, dismisses it and kills the process.
	 */
	private static void notifyAndQuit(String title, String message)
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(self());
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
				kill();
			}
		});
		
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				kill();
			}
		});
		alert.show();		
	}
		
	private static MainActivity self()
	{
		// Returns whatever activity App currently holds, cast to MainActivity; the static callers
		// check the result for null.
		return (MainActivity) ((App) App.context().getApplicationContext()).activity();
	}			
	
	private SharedPreferences shared_prefs;
	
	private void savePreferences()
	{
		SharedPreferences.Editor ed = shared_prefs.edit();
		ed.putInt("counter", shared_prefs.getInt("counter", 0) + 1);
		ed.commit();
	}
	
	private void loadPreferences()
	{
		// getPreferences returns a preferences file private to this activity class.
		shared_prefs = getPreferences(Context.MODE_PRIVATE);
	}
	
	private App app;
}
