package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's callback interface, which no registry serves: the answers
 * a licence check can give.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
