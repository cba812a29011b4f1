/*
 * Singleton that measures app launch time: a timestamp taken at class loading, and a one-time
 * start that posts LaunchTask to the main looper.
 */
package com.b.a.a.monitor;

import android.content.Context;
import android.os.Handler;

public class LaunchTracker {
	static final String tag = "UBTMobileAgent-" + LaunchTracker.class.getSimpleName();
	static final long startTime;
	static long loadTime;
	
	private static LaunchTracker instance;
	private Context context;
	private boolean started;
	
	static {
		startTime = System.currentTimeMillis();
		// Stays -1 until LaunchTask runs.
		loadTime = -1;
		instance = new LaunchTracker();
	}
	
	private LaunchTracker(){
		started = false;
	}
	
	public static LaunchTracker getInstance(){
		return instance;
	}
	
	public void start(final Context context, long lastVisitTime){
		// Later calls are ignored, so the lastVisitTime from the first call is the one used.
		if(!started){
			this.context = context;
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new LaunchTask(this, handler, lastVisitTime));
			started = true;
		}
	}
}
