package com.kuaiyouxi.gamepad.sdk.shell;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the gamepad platform's SDK shell, which is not here: App hands it the application
 * on create and on attach. The platform is not rebuilt; both hooks do nothing.
 */
public class ShellGlobal {
	public static void gameOnCreate(Application application) {
	}

	public static void gameAttachBaseContext(Context base, Application application) {
	}
}
