/*
 * Runs a QueueCleanTask on a daemon timer every 10 s, starting 5 s after schedule is first called.
 * A static flag allows the task to be scheduled only once. The task compares the DataStorage count
 * against getMaxSize, which comes from LOCALQUEUE_MAXSIZE with a default of 1024.
 */
package com.alderen.mobile.core.transport;

import com.b.a.a.queue.ConfigManager;
import com.agent.util.AgentLog;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 清理服务
 *
 */
public class QueueCleanService {

    private static long INITIAL_DELAY = 5000L;
    private static long PERIOD = 10000L;
    /**
     * The flag is static, so it is shared by every instance: only the first schedule call on any
     * instance starts a task.
     */
    private static AtomicBoolean scheduled = new AtomicBoolean(false);

    /**
     * A daemon thread, so this timer does not keep the JVM alive on its own.
     */
    private Timer timer = new Timer("SpaceClean-Timer", true);

    QueueCleanService() {

    }

    public static QueueCleanService getInstance() {
        return CleanServiceHolder.CleanService.service;
    }

    /**
     * Read from config on each call, so a changed setting takes effect on the next run of the
     * task. Falls back to 1024 if ConfigManager throws.
     */
    final int getMaxSize() {
        int maxSize = 1024;
        try {
            maxSize = ConfigManager.getInstance().getInt("LOCALQUEUE_MAXSIZE", maxSize);
        } catch (Exception e) {
            AgentLog.logError("UBTMobileAgent-QueueCleanService", "DB_STORAGE_MAX_SIZE config info cannot got.");
        }
        return maxSize;
    }

    public void schedule() {
        if (scheduled.compareAndSet(false, true)) {
            timer.schedule(new QueueCleanTask(this), INITIAL_DELAY, PERIOD);
        }
    }

    public boolean isScheduled() {
        return scheduled.get();
    }
}
