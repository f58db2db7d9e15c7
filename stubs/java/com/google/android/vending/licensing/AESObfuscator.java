package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's obfuscator, which no registry serves. Nothing here reads
 * what it would obfuscate, so it only takes its arguments.
 */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
