/*
 * Counts started activities through the lifecycle callbacks that init registers once. When the
 * count falls to zero, it posts a ReportTask for this tracker to a handler on the main looper.
 * report drains LocalMessageQueue into a list and hands the whole batch to DataStorage.saveBatch
 * in one transaction.
 */
package com.b.a.a.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alderen.mobile.core.storage.LocalMessageQueue;
import com.alderen.mobile.core.transport.DataStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * When the last started activity stops, the app goes to the background: what LocalMessageQueue
 * holds then moves into DataStorage, so that nothing queued is lost.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private static LifecycleTracker instance = new LifecycleTracker();
	private Handler handler;
	/**
	 * Activities started but not yet stopped; changed only in lifecycle callbacks, which Android
	 * delivers on the main thread.
	 */
	private int startedCount;

	private LifecycleTracker(){
	}

	public static LifecycleTracker getInstance(){
		return instance;
	}

	/**
	 * Only the first call registers the callbacks.
	 */
	public synchronized void init(Context context){
		// handler doubles as the initialised flag, so repeated init calls do not register the
		// callbacks twice.
		if(handler == null){
			handler = new Handler(context.getMainLooper());
			((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
		}
	}

	public void report(){
		// The size is only an initial capacity; drainAll decides how many items come out.
		List items = new ArrayList(LocalMessageQueue.getInstance().getMaxMessages());
		LocalMessageQueue.getInstance().drainAll(items);
		// An empty drain still opens and commits an empty transaction.
		DataStorage.getInstance().saveBatch(items);
	}

	@Override
	public void onActivityStarted(Activity activity){
		startedCount++;
	}

	@Override
	public void onActivityStopped(Activity activity){
		// Moving between activities starts the next one before the previous one stops, so the
		// count reaches zero only when no activity remains started.
		if(--startedCount == 0){
			handler.post(new ReportTask(this));
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState){
	}

	@Override
	public void onActivityResumed(Activity activity){
	}

	@Override
	public void onActivityPaused(Activity activity){
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState){
	}

	@Override
	public void onActivityDestroyed(Activity activity){
	}
}
