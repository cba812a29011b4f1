/*
 * Decides once whether the device is rooted by checking two su paths, then caches the answer in a
 * volatile static for later calls.
 */
package com.b.a.a.monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootDetector {
	private static final int STATE_ROOT = 1;
	private static final int STATE_UNROOT = 0;
	private static final int STATE_UNKNOWN = 2;
	
	private static volatile int rootState = STATE_UNKNOWN;

	public static boolean isRooted() {
		// The unknown state falls through: after storing UNROOT the code reaches the UNROOT case
		// and returns false.
		switch(rootState) {
		case STATE_UNKNOWN:
		default:
			if((new File("/system/bin/su").exists() && isSuBinary("/system/bin/su"))
					|| (new File("/system/xbin/su").exists() && isSuBinary("/system/xbin/su"))) {
				// Either path existing with an executable or setuid owner bit counts as rooted.
				rootState = STATE_ROOT;
				return true;
			}
			rootState = STATE_UNROOT;
		case STATE_UNROOT:
			return false;
		case STATE_ROOT:
			return true;
		}
	}
	
	// Looks at the fourth character of the "ls -l" line: setuid or owner-executable bit.
	private static boolean isSuBinary(String binaryPath) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("ls -l " + binaryPath);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Only the first output line is read; no line, or one under four characters, means
			// false.
			String lsLine = reader.readLine();
			if(lsLine != null && lsLine.length() >= 4) {
				char permissions = lsLine.charAt(3);
				return (permissions == 's') || (permissions == 'x');
			}
		} catch (IOException e) { 
			if (process != null){
				process.destroy();
			}
			return false; 
		}finally {
			if (process != null){
				process.destroy();
			}
		}
		return false;
	}
}
