/*
 * Runs on the main looper, records how long after tracker class loading it ran, and schedules the
 * delayed report on the same handler.
 */
package com.b.a.a.monitor;

import android.os.Handler;

import com.agent.util.AgentLog;

class LaunchTask implements Runnable{
	final LaunchTracker owner;
	final Handler handler; 
	final long lastVisitTime;
	
	LaunchTask(LaunchTracker launcher, Handler handler, long lastVisitTime){
		this.owner = launcher;
		this.handler = handler;
		this.lastVisitTime = lastVisitTime;
	}
	
	public void run(){
		// For example, loading at 1000 ms and running at 1800 ms gives 800.
		LaunchTracker.loadTime = System.currentTimeMillis() - LaunchTracker.startTime;
		AgentLog.debug(LaunchTracker.tag, "loadTime:" + LaunchTracker.loadTime);
		handler.postDelayed(new DelayedReportTask(this), 5000l);
	}
}
