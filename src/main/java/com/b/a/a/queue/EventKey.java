/*
 * Identity of an event, used as the map key for pending batches: category, action and an ordered
 * parameter list.
 */
package com.b.a.a.queue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventKey implements Serializable{
	private String category;
	private String action;
	private List params;
	
	public EventKey(){}
	
	public EventKey(String category, String action) {
		this.category = category;
		this.action = action;
		this.params = new ArrayList();
	}

	public String getCategory() {
		return category;
	}
	
	public void addParam(Object param){
		params.add(param);
	}
	
	public String getAction(){
		return action;
	}
	
	public List getParams(){
		return params;
	}
	
	public boolean equals(Object obj){
		if(obj != null && (obj instanceof EventKey)){
			EventKey key = (EventKey)obj; 
			// A null category or action makes keys unequal, even to themselves.
			return (this.category != null && this.category.equals(key.category))
				&& (this.action != null && this.action.equals(key.action))
				&& this.params.equals(key.params);
		}
		return false;
	}
	
	public int hashCode(){
		StringBuffer buff = new StringBuffer();
		// Hashes the concatenated text, so equal keys hash alike; adding params after storing a
		// key changes its hash.
		buff.append(category).append(action).append(params.toString());
		return buff.toString().hashCode();
	}
}
