/*
 * Contract for objects that report an integer priority.
 */
package com.b.a.a.queue;

public interface Prioritized{
	int getPriority();
}
