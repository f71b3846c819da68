/*
 * Forwards debug messages unchanged to Log.d with the given tag.
 */
package com.ralnelio;

import android.util.Log;

/**
 * The library's debug log, written through android.util.Log.
 */
public class ILLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
