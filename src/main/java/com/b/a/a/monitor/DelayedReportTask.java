/*
 * Reports the shared static load time as a metric, then the time elapsed since the last visit.
 */
package com.b.a.a.monitor;

import com.alderen.mobile.agent.MobileAgent;

class DelayedReportTask implements Runnable{
	final LaunchTask task;
	
	DelayedReportTask(LaunchTask task){
		this.task = task;
	}
	
	@Override
	public void run(){
		MobileAgent.getInstance().sendMetric("fx.ubt.mobile.launch",
				Long.valueOf(LaunchTracker.loadTime), null);
		
		// A value of zero or less skips the reuse metric.
		if(task.lastVisitTime > 0){
			long downTime = System.currentTimeMillis() - task.lastVisitTime;
			MobileAgent.getInstance().sendMetric("fx.ubt.mobile.visitor.reuse",
					Long.valueOf(downTime), null);
		}
	}
}
