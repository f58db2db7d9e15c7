package com.dalnenex.aquamotoracing2.premium;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's view: its renderer hands surface and frame calls to the engine, and its input
 * connection gives the IME the small editable that keeps the '/' placeholder.
 */
public class MainView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * setRenderer starts the GL thread, and the three renderer methods below run on it, not on the
	 * UI thread.
	 */
	public MainView(Context context) {
		super(context);
		setRenderer(this);
		// Focusable so that the view can take key events and an input connection.
		setFocusable(true);
	}

	@Override
	public void onPause() {
		// Released on the GL thread, which owns the context, before the view pauses
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Engine.releaseGraphics();
			}
		});
		super.onPause();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// TYPE_NULL asks the IME for plain key events instead of composed text; InputTest checks
		// this value.
		outAttrs.inputType = InputType.TYPE_NULL;
		return new InputConnectionAccomodatingLatinIMETypeNullIssues(this, false);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// This runs again for every new EGL context, so graphics are set up again after each
		// releaseGraphics.
		Engine.initGraphics();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		WindowManager window_manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// The surface size is in pixels and comes with the display rotation; an 800x480 surface at
		// rotation 0 gives setGraphics 800 480 0.
		Engine.setGraphics(width, height, window_manager.getDefaultDisplay().getRotation());
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		Engine.preDraw();
		Engine.draw();
	}
}
