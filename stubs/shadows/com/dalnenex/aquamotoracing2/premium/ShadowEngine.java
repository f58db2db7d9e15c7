package com.dalnenex.aquamotoracing2.premium;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine library "moto", which is not here: a Robolectric shadow of
 * Engine, named in robolectric.properties. It loads no library; each native call is recorded
 * as one line, with a copy of its arguments, and printed; main() returns after a short sleep.
 */
@Implements(Engine.class)
public class ShadowEngine {
	private static final List<String> calls = new ArrayList<String>();

	// The calls so far, oldest first
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	private static void record(String call) {
		synchronized (calls) {
			calls.add(call);
		}
		System.out.println("engine: " + call);
	}

	@Implementation
	public static void LoadLibrary(String library) {
		record("LoadLibrary " + library);
	}

	@Implementation
	public static void preDraw() {
		record("preDraw");
	}

	@Implementation
	public static void draw() {
		record("draw");
	}

	@Implementation
	public static void initGraphics() {
		record("initGraphics");
	}

	@Implementation
	public static void releaseGraphics() {
		record("releaseGraphics");
	}

	@Implementation
	public static void setGraphics(int width, int height, int rotation) {
		record("setGraphics " + width + " " + height + " " + rotation);
	}

	@Implementation
	public static void setScreen(int width, int height, float dpi_x, float dpi_y) {
		record("setScreen " + width + " " + height + " " + dpi_x + " " + dpi_y);
	}

	@Implementation
	protected static void setVar(int position, String value) {
		record("setVar " + position + " " + value);
	}

	@Implementation
	protected static void setAssetManager(AssetManager assets) {
		record("setAssetManager " + assets);
	}

	@Implementation
	protected static void event(int type, int[] data) {
		record("event " + type + " " + Arrays.toString(data));
	}

	@Implementation
	protected static int main() {
		record("main");
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return 0;
	}
}
