/*
 * Timer task that, while its QueueDumpService reports being scheduled, drains every message from
 * LocalMessageQueue into a reused list and saves them as one batch through DataStorage.
 */
package com.alderen.mobile.core.transport;

import com.alderen.mobile.core.storage.LocalMessageQueue;
import com.agent.util.AgentLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

class QueueDumpTask extends TimerTask {

    final QueueDumpService service;

    @SuppressWarnings("unchecked")
    private List queue = new ArrayList(LocalMessageQueue.getInstance().getMaxMessages());
    QueueDumpTask(QueueDumpService service) {
        this.service = service;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        try {
            if (this.service.isScheduled()) {
                this.queue.clear();
                LocalMessageQueue.getInstance().drainAll(this.queue);
                DataStorage.getInstance().saveBatch(queue);
            }
        }  catch (Throwable throwable) {
            AgentLog.error("UBTMobileAgent-QueueDumpService", throwable.getMessage(), throwable);
        }
    }
}
