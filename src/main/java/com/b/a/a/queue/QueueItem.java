/*
 * Plain holder for a queued event with its topic, source, priority, order and timestamps;
 * restorePending copies its order into the event's batch sequence.
 */
package com.b.a.a.queue;

public class QueueItem {
    private String topic;
    private String source;
    /**
     * Short, matching the return type of ConfigManager.getPriority.
     */
    private short priority;
    private int order;
    private long timestamp;
    /**
     * Marked transient, so serializers that honor the modifier skip it.
     */
    private transient long enqueuedAt;
    private Event event;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public short getPriority() {
		return priority;
	}

	public void setEnqueuedAt(long enqueuedAt) {
		this.enqueuedAt = enqueuedAt;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTopic() {
		return topic;
	}

	public String getSource() {
		return source;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getEnqueuedAt() {
		return enqueuedAt;
	}

	public Event getEvent() {
		return event;
	}

}
