/*
 * Holds events in a bounded first-in-first-out queue shared through one instance. Its size comes
 * from REALTIME_QUEUE_SIZE, with a default of 200. When the queue is full, enqueue drains up to
 * that many events to EventProducer.addBatch before putting the new one. takeAll blocks until at
 * least one event arrives, then returns it together with any others, up to the maximum.
 */
package com.alderen.mobile.core.storage;

import com.alderen.mobile.agent.EventProducer;
import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.Event;
import com.agent.util.AgentLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RealTimeSendQueue {


    /**
     * The capacity is fixed at construction. Later config changes alter the overflow check and
     * drain sizes but not this bound.
     */
    private BlockingQueue queue = new LinkedBlockingQueue(getMaxSize());

    RealTimeSendQueue() {

    }

    public static RealTimeSendQueue getInstance() {
        return RealTimeQueueHolder.RealTimeSendQueue.queue;
    }

    public void enqueue(Event event) {
        if (queue.size() >= getMaxSize()) {
            AgentLog.info("UBTMobileAgent-RealTimeSendQueue", "realTimeQueue overflow, then save to db.");
            List allbatchs = new ArrayList(getMaxSize());
            drainMessages(allbatchs, getMaxSize());
            EventProducer.getInstance().addBatch(allbatchs);
        }
        try {
            // put blocks while the queue is at its capacity. If the thread is interrupted, the
            // event is dropped and the failure is logged.
            queue.put(event);
        } catch (InterruptedException ex) {
            AgentLog.logError("UBTMobileAgent-RealTimeSendQueue", "RealTimeSendQueue put ubtData exception.");
        }
    }

    public void drainMessages(List messages, int drainSize) {
        queue.drainTo(messages, drainSize);
    }

    public List takeAll() {
        List messages = new ArrayList(getMaxSize());
        try {
            // Blocks until an event arrives. On interrupt the method returns null instead of a
            // list, so callers must handle null.
            messages.add(queue.take());
        } catch (InterruptedException ex) {
            AgentLog.logError("UBTMobileAgent-RealTimeSendQueue", "RealTimeSendQueue takeAllUBTData exception.");
            return null;
        }
        // One event is already taken, so only max minus 1 more are drained. With max 200, that is
        // 1 + 199 = 200, and a batch never exceeds the maximum.
        queue.drainTo(messages, getMaxSize() - 1);
        return messages;
    }

    public int getMaxSize() {
        int maxSize = 200;
        try {
            maxSize = ConfigManager.getInstance().getInt("REALTIME_QUEUE_SIZE", maxSize);
        } catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent-RealTimeSendQueue", "REALTIME_QUEUE_SIZE config info cannot got.");
        }
        return maxSize;
    }
}
