/*
 * Pairs an EventKey built from category and action with a fresh Batch; values added go into the
 * key's params.
 */
package com.b.a.a.queue;

import java.io.Serializable;
import java.util.List;

public class Event implements Serializable{
	private EventKey key;
	private Batch batch;

	public Event(){
		this(null, null);
	}
	
	public Event(String category, String action) {
		this.key = new EventKey(category, action);
		this.batch = new Batch();
	}
	
	public EventKey getKey() {
		return key;
	}

	public void setSequence(int sequence){
		batch.setSequence(sequence);
	}
	
	public void addValue(Object o){
		// This changes the key's equality and hash, so add values before enqueueing.
		key.addParam(o);
	}
	
	public void setEvents(List list){
		batch.setEvents(list);
	}
	
	public Batch getBatch(){
		return batch;
	}
}
