/*
 * Thin wrappers over android.util.Log that emit info and debug messages only while
 * DebugFlags.logEnabled is true.
 */
package ctrip.android.tv.util;

import android.util.Log;

public class Logger {

	public static void logInfo(String tag, String msg) {
		if (DebugFlags.logEnabled) {
			Log.i(tag, msg);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (DebugFlags.logEnabled) {
			Log.d(tag, msg);
		}
	}

}
