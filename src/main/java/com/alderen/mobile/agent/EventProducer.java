/*
 * Turns validated events into QueueItem records and writes them to the LocalMessageQueue, one at a
 * time through enqueue or as a batch through persistBatch. Every record stores its enqueue time
 * and an expiry time equal to the enqueue time plus the time-to-live. addBatch takes topic and
 * source from the first event's key, gets the TTL from ConfigManager and uses priority 99 before
 * passing the list to addEvents. The single instance lives in ProducerHolder.
 */
package com.alderen.mobile.agent;

import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.Event;
import com.b.a.a.queue.QueueItem;
import com.alderen.mobile.core.storage.LocalMessageQueue;
import com.agent.util.AgentLog;

import java.util.ArrayList;
import java.util.List;

public class EventProducer {

    /**
     * Fetched once when the instance is built; every write goes through this queue.
     */
    private LocalMessageQueue storage = LocalMessageQueue.getInstance();

    EventProducer() {
    }

    /**
     * 获取单例实例
     *
     * @return the singletion instance
     */
    public static EventProducer getInstance() {
        return ProducerHolder.MsgProducer.instance;
    }


    /**
     * 创建一条日志记录
     *
     * @param topic 消息所属的Topic
     * @param priority 消息的优先级
     * @param source 事件源标志
     * @param timeToLive 消息存活时间
     * @param m 消息的具体内容
     * @return 队列记录
     */
    private QueueItem createRecord(String topic, short priority, String source, long timeToLive, Event m) {
        long time = System.currentTimeMillis();
        QueueItem rec = new QueueItem();
        rec.setTopic(topic);
        rec.setPriority(priority);
        rec.setSource(source);
        // Timestamp is an expiry, not the creation time: at now 1,000,000 with a 60,000 TTL it is
        // 1,060,000.
        rec.setTimestamp(time + timeToLive);
        rec.setEvent(m);
        rec.setEnqueuedAt(time);
        return rec;
    }

    /**
     * 加入单条消息到队列
     *
     * @param topic 消息所属的Topic
     * @param priority 消息的优先级
     * @param source 事件源标志
     * @param timeToLive 消息存活时间
     * @param m 消息的具体内容
     * @return 是否成功
     */
    public boolean addEvent(String topic, short priority, String source, long timeToLive, Event m) {
        //过滤topic、source为null的消息
        if (topic == null
                || source == null
                || topic.trim().length() < 1
                || source.trim().length() < 1
                || priority <= 0
                || timeToLive <= 0
                || m == null
                ) {
            AgentLog.info("UBTMobileAgent-Producer", "加入的消息数据中包含空字段");
            return false;
        }

        // The queue's own result is returned, so false means either rejected input or a failed
        // enqueue.
        return storage.enqueue(createRecord(topic, priority, source, timeToLive, m));
    }

    public boolean addEvents(String topic, short priority, String source, long timeToLive, List<Event> m) {
        //过滤topic、source为null的消息
        if (topic == null
                || source == null
                || topic.trim().length() < 1
                || source.trim().length() < 1
                || priority <= 0
                || timeToLive <= 0
                || m == null
                || m.isEmpty()
                ) {
            AgentLog.info("UBTMobileAgent-Producer", "加入的消息数据中包含空字段");
            return false;
        }
        // Each record reads the clock separately, so items in one batch may carry slightly
        // different times.
        List list = new ArrayList(m.size());
        for (Event e : m) {
            list.add(createRecord(topic, priority, source, timeToLive, e));
        }

        return this.storage.persistBatch(list);
    }

    public boolean addBatch(List<Event> m) {
        // A null list throws NullPointerException here; an empty one is rejected.
        if (m.isEmpty()) {
            AgentLog.info("UBTMobileAgent-Producer", "add the list is empty");
            return false;
        }

        Event tempM = m.get(0);
        // Only the first event's key is read, so every event in the list is filed under that
        // category and action.
        if (tempM != null) {
            String topic = tempM.getKey().getCategory();
            String source = tempM.getKey().getAction();
            long timeToLive = ConfigManager.getInstance().getTtl(topic);
            return EventProducer.getInstance().addEvents(topic, (short) 99, source, timeToLive, m);
        }
        return false;
    }
}
