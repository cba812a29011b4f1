/*
 * Lazily created singleton that wraps a remote config store and holds events waiting to be sent,
 * grouped by EventKey. Until init runs, every getter returns its default and every put or persist
 * is skipped, because the store is null. Pending batches come in through enqueue or
 * restorePending, which reloads saved items from the event buffer, and leave through
 * removePending, which saves the given items back to the buffer.
 */
package com.b.a.a.queue;

import android.content.Context;

import com.agent.util.NetworkUtil;
import com.alderen.mobile.agent.EventBuffer;
import com.alderen.mobile.core.transport.RemoteConfigLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigManager{
	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built object.
	 */
	private static volatile ConfigManager instance = null;
	private RemoteConfigLoader store;
	
	private boolean started;
	private boolean flushing;
	private int logLevel;
	
	/**
	 * Maps each EventKey to a list of Batch objects.
	 */
	private Map pending;
	private volatile Context context;
	
	private ConfigManager(){
		this.started = false;
		this.flushing = false;
		this.logLevel = EventPriority.DEFAULT;
		pending = new ConcurrentHashMap();
		context = null;
	}
	
	public static ConfigManager getInstance(){
		if(instance == null){
			synchronized(ConfigManager.class){
				if(instance == null)
					instance = new ConfigManager();
			}
		}
		return instance;
	}
	
	public int getInt(String key, int def){
		return store != null ? store.getInt(key, def) : def;
	}
	
	public long getLong(String key, long def){
		return store != null ? store.getLong(key, def) : def;
	}
	
	public short getPriority(String tag){
		// The tag key wins; a stored value of zero or less falls back to the global key, and both
		// default to 4.
		short priority = this.getShort("MESSAGE_PRIORITY_" + tag, (short) 4);
		if (priority <= 0) {
			priority = this.getShort("MESSAGE_PRIORITY", (short) 4);
		}

		return priority;
	}
	
	public short getShort(String key, short def){
		// The stored int is cast, so values outside the short range are truncated.
		return store != null ? (short)store.getInt(key, def) : def;
	}
	
	public void setLogLevel(int level){
		this.logLevel = level;
	}
	
	public void init(Context context, String config){
		if(this.context == null){
			synchronized(ConfigManager.class){
				// Only the first call sets context and store; later calls keep the first config.
				if(this.context == null) {
					this.context = context.getApplicationContext();
					store = new RemoteConfigLoader(this.context, config);
				}
			}
		}
	}
	
	public void removePending(EventKey key, List items){
		pending.remove(key);
		EventBuffer.getInstance().saveEvents(items);
	}
	
	public void enqueue(Event event) {
		List batches = (List)pending.get(event.getKey());
		if(batches == null) {
			batches = new ArrayList();
			// Equal keys share one list, so batches with the same category, action and params
			// collect together.
			pending.put(event.getKey(), batches);
		}
		
		batches.add(event.getBatch());
	}
	
	public void putString(String key, String value){
		if(store != null)
			store.saveString(key, value);
	}
	
	public void putConfig(Map config){
		if(store != null)
			store.saveAll(config);
	}
	
	public long getTtl(String tag){
		// The default of 604800000 ms is seven days.
		long ttl = this.getLong("MESSAGE_TTL_" + tag, 604800000L);
		if (ttl <= 0L) {
			ttl = this.getLong("MESSAGE_TTL", 604800000L);
		}

		return ttl;
	}
	
	public String getString(String key, String def){
		return store != null ? store.getString(key, def) : def;
	}
	
	public boolean isInitialized(){
		return this.context != null;
	}
	
	public boolean isDisabled(){
		// Only the exact string "1" disables; a missing key reads as "0".
		return this.getString("DISABLED", "0").equals("1");
	}
	
	public Context getContext(){
		return context;
	}
	
	public Map getPending(){
		return pending;
	}
	
	public boolean isPendingEmpty(){
		return pending.isEmpty();
	}
	
	// Re-queues events that were saved to the buffer earlier.
	public boolean restorePending(){
		List restored = EventBuffer.getInstance().loadEvents();
		if(restored == null || restored.isEmpty()){
			return false;
		}else{
			Iterator it = restored.iterator();
		    while (it.hasNext()) {
		        QueueItem queueItem = (QueueItem) it.next();
		        Event event = queueItem.getEvent();
		        // Restores the batch sequence from the saved order, since Batch keeps its sequence
		        // in a transient field.
		        event.setSequence(queueItem.getOrder());
		        getInstance().enqueue(event);
		    }
		    return true;
		}
	}
	
	// Dispatch interval in milliseconds, chosen by the current network type.
	public int getDispatchPeriod(){
		// With no stored values: Wi-Fi gives 15000 ms, 3G or 4G gives 30000 ms, and anything else
		// gives 180000 ms.
		int period = 30 * 1000;
		int network = NetworkUtil.getNetworkType(context);
		if (network == EventPriority.WIFI.intValue()) {
			period = getInt("DISPATCH_PERIOD_WIFI", period / 2);
		} else if((network == EventPriority.MOBILE_3G.intValue())
				|| (network == EventPriority.MOBILE_4G.intValue())) {
			period = getInt("DISPATCH_PERIOD_CELLULAR_3G", period);
		} else {
			period = getInt("DISPATCH_PERIOD_CELLULAR_2G", period * 6);
		}
		
		// A stored value of zero or less is replaced by 30000.
		return period > 0 ? period : 30 * 1000;
	}
	
	public void persist(){
		if(store != null)
			store.startLoading();
	}
}
