package com.b.a.a.queue;

/**
 * Contract for objects that report an int priority.
 */
public abstract interface Prioritized{
	public abstract int getPriority();
}
