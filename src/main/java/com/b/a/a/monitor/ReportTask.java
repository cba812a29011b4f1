/*
 * Runnable that only calls report() on its tracker when run.
 */
package com.b.a.a.monitor;

class ReportTask implements Runnable{
	final LifecycleTracker reporter;
	
	ReportTask(LifecycleTracker tracker){
		this.reporter = tracker;
	}
	
	public void run(){
		reporter.report();
	}
}
