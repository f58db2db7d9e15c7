package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licensing library's policy, which no registry serves. The licence server it
 * would follow is not here, so it holds nothing.
 */
public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
