/*
 * Runs an endless loop that takes everything from RealTimeSendQueue, groups the events by EventKey
 * into groupedData, and hands the grouped map together with the raw queue to
 * DataSender.sendRealTimeCached. groupByKey and run share groupedData and queue as instance state,
 * and each pass overwrites what the previous pass left there. When sendRealTimeCached returns
 * false, the whole batch is re-queued through EventProducer.
 */
package com.alderen.mobile.core.transport;

import com.b.a.a.queue.Batch;
import com.b.a.a.queue.Event;
import com.b.a.a.queue.ConfigManager;
import com.alderen.mobile.agent.EventProducer;
import com.alderen.mobile.core.storage.RealTimeSendQueue;
import com.agent.util.AgentLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealTimeSendService implements Runnable {
    /**
     * Keys are cleared at the start of every groupByKey, and each list keeps the batches in queue
     * order.
     */
    private Map groupedData = new ConcurrentHashMap();
    @SuppressWarnings("unchecked")
    private List queue = new ArrayList(RealTimeSendQueue.getInstance().getMaxSize());


    public void groupByKey(List queue) {
        groupedData.clear();
        for (int i = 0; i < queue.size(); i++) {
            Event event = (Event) queue.get(i);
            // Each event is numbered by its position in queue, the list whose indexes
            // saveToDatabase reads when a send fails.
            event.setSequence(i);
            List<Batch> batches = (List<Batch>) groupedData.get(event.getKey());

            if (batches == null) {
                batches = new ArrayList<Batch>();
                groupedData.put(event.getKey(), batches);
            }

            batches.add(event.getBatch());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        try {
            while (true) {
                // The old list is emptied before the reference is replaced by whatever takeAll
                // returns.
                queue.clear();
                queue = RealTimeSendQueue.getInstance().takeAll();
                // A failure with one batch is logged and the loop goes on with the next.
                try {
                    if (!queue.isEmpty()) {
                        groupByKey(queue);
                        DataSender sender = new DataSender();
                        // sendRealTimeCached returns false only when no dispatch URL is set, so
                        // this fallback re-queues every event under the first event's category,
                        // action and ttl.
                        if (!sender.sendRealTimeCached(groupedData, queue)) {
                            Event e = (Event) queue.get(0);
                            if (e != null) {
                                String category = e.getKey().getCategory();
                                String action = e.getKey().getAction();
                                long ttl = ConfigManager.getInstance().getTtl(category);
                                EventProducer.getInstance().addEvents(category, (short) 99, action, ttl, queue);
                            }
                            AgentLog.info("UBTMobileAgent-RealTimeSendService", "RealTimeSend fail, so save to db. Current Queue Size is:" + queue.size());
                        }
                    }
                } catch (Exception exception) {
                    AgentLog.error("UBTMobileAgent-RealTimeSendService", exception.getMessage(), exception);
                }
            }
        } catch (Throwable throwable) {
            // Only a Throwable that is not an Exception reaches here, and it ends the loop.
            AgentLog.error("UBTMobileAgent-RealTimeSendService", throwable.getMessage(), throwable);
        }
    }

}
