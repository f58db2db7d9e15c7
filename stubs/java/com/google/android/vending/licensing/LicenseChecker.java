package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the licensing library's checker, which no registry serves. It stands for a licence
 * server that always refuses: checkAccess answers dontAllow. It reads no key.
 */
public class LicenseChecker {
	private static final String TAG = "LicenseChecker";
	// The reason handed to dontAllow
	public static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		Log.i(TAG, "stand-in: licence refused");
		callback.dontAllow(NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
