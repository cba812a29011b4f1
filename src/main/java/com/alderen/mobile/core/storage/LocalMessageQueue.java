/*
 * Keeps queue items in memory in one shared priority queue, with the highest priority at the head.
 * enqueue raises any priority below 1 to 1. When the queue already holds the configured maximum
 * (default 200), enqueue first drains up to that many items, highest priority first, and hands
 * them to DataStorage.saveBatch, then offers the new item. persistBatch applies the same priority
 * floor and sends a whole list to storage without touching the queue. The drain methods let
 * consumers move items out.
 */
package com.alderen.mobile.core.storage;

import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.QueueItem;
import com.alderen.mobile.core.transport.DataStorage;
import com.agent.util.AgentLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 消息队列类
 * <pre>
 *     LocalMessageQueue需要支持优先级插入
 * </pre>
 */
public class LocalMessageQueue {

    /**
     * PriorityBlockingQueue is unbounded, so getMaxMessages() only sets its initial capacity. The
     * size cap is kept by the checks in enqueue, not by the queue itself.
     */
    private BlockingQueue queue = new PriorityBlockingQueue(getMaxMessages(), new PriorityComparator(this));

    LocalMessageQueue() {

    }

    /**
     * 获取LocalMessageQueue单例
     */
    public static LocalMessageQueue getInstance() {
        return LocalQueueHolder.LocalQueue.queue;
    }

    /**
     * Priorities below 1 are raised to 1, so 0 and -3 both become 1, while 5 stays 5.
     */
    private void normalizePriority(QueueItem qi) {
        short priority = qi.getPriority();
        qi.setPriority(priority >= 1 ? priority : 1);
    }

    public void drainMessages(List messages, int drainSize) {
        queue.drainTo(messages, drainSize);
    }

    public boolean enqueue(QueueItem qi) {
        boolean enqueued = false;
        normalizePriority(qi);
        // The limit is read from config on each call. For example, with a limit of 200 and 200
        // items queued, all 200 go to storage before the new item is offered.
        if (queue.size() >= getMaxMessages()) {
            //保存到数据库中
            AgentLog.info("UBTMobileAgent-LocalQueue", "localQueue overflow,then save to db.");
            List<QueueItem> drainMessages = new ArrayList<QueueItem>(getMaxMessages());
            drainMessages(drainMessages, getMaxMessages());
            DataStorage.getInstance().saveBatch(drainMessages);
        }
        // Checked again after the overflow drain, so the method returns false without offering
        // when the queue is still at the limit.
        if (queue.size() < getMaxMessages()) {
            enqueued = queue.offer(qi);
        }
        return enqueued;
    }

    public boolean persistBatch(List messages) {
        boolean persisted = false;
        // A null or empty list stores nothing and returns false.
        if (messages != null && !messages.isEmpty()) {
            Iterator it = messages.iterator();
            for (; it.hasNext(); ) {
                QueueItem qi = (QueueItem) it.next();
                normalizePriority(qi);
            }
            DataStorage.getInstance().saveBatch(messages);
            persisted = true;
        }
        return persisted;
    }

    /**
     * Falls back to 200 when ConfigManager throws, and that failure is logged.
     */
    public int getMaxMessages() {
        int maxMessages = 200;
        try {
            maxMessages = ConfigManager.getInstance().getInt("LOCALQUEUE_MAXMESSAGES", maxMessages);
        } catch (Exception e) {
            AgentLog.logError("UBTMobileAgent-LocalQueue", "QUEUE_MAX_MESSAGES config info cannot got.");
        }
        return maxMessages;
    }

    public void drainAll(List messages) {
        queue.drainTo(messages);
    }

}
