/*
 * Puts the pending queue state back before reporting its priority. getPriority first blocks the
 * calling thread for the dispatch period. If the pending set is empty, it restores it and returns
 * RESTORE_FAILED when that restore fails. If the set is not empty but its JSON text is shorter
 * than MIN_PENDING_LENGTH, it restores again and ignores the result. Every other path returns
 * LOADED.
 */
package com.alderen.mobile.core.transport;

import com.alibaba.fastjson.JSON;
import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.EventPriority;
import com.b.a.a.queue.Prioritized;
import com.agent.util.AgentLog;
import com.agent.util.ThreadUtil;

/**
 * 从消息队列中加载待消息信息和缓存数据
 */
public class QueueStateLoader implements Prioritized {

    @Override
    public int getPriority() {
        AgentLog.debug("UBTMobileAgent-LoadQueueState", "start load data");
        ThreadUtil.sleep(ConfigManager.getInstance().getDispatchPeriod());
        if (ConfigManager.getInstance().isPendingEmpty()) {
            /* 当pending消息队列为空时，重新加载消息数据 */
            if (!ConfigManager.getInstance().restorePending()) {
                return EventPriority.RESTORE_FAILED;
            }
        } else {
            String parts = JSON.toJSONString(ConfigManager.getInstance().getPending());
            // A null JSON string counts as length 0, so it always takes the restore path.
            if ((parts == null ? 0 : parts.length()) < EventPriority.MIN_PENDING_LENGTH.intValue()) {
                ConfigManager.getInstance().restorePending();
            }
        }
        return EventPriority.LOADED;
    }
}
