/*
 * Trims DataStorage based on how full it is compared with the service's limit. A full store
 * removes by priority 10. Otherwise, at 85% of the limit it removes by priority 5, and at 75% it
 * evicts the oldest entries. run catches every Throwable because an exception escaping a TimerTask
 * ends its Timer's thread, which would stop all later runs.
 */
package com.alderen.mobile.core.transport;

import com.agent.util.AgentLog;

import java.util.TimerTask;

/**
 * 队列清理任务
 */
class QueueCleanTask extends TimerTask {

  final QueueCleanService service;

  QueueCleanTask(QueueCleanService service) {
    this.service = service;
  }

  private void cleanIfNeeded() {
    // With a limit of 1024, 900 entries (0.88) trigger both the 0.85 and the 0.75 steps, while 800
    // entries (0.78) trigger only evictOldest. Each check reads the count again, so the 0.75 check
    // sees the count left after the priority-5 removal.
    if (isFull()) {
      DataStorage.getInstance().removeByPriority((short) 10);
    } else {
      if (isAboveRatio(0.85D)) {
        DataStorage.getInstance().removeByPriority((short) 5);
      }
      if (isAboveRatio(0.75D)) {
        DataStorage.getInstance().evictOldest();
      }
    }
  }

  boolean isFull() {
    return DataStorage.getInstance().getCount() >= service.getMaxSize();
  }

  /**
   * A limit of 0 never reaches this check, because isFull is then true for any count.
   */
  boolean isAboveRatio(double ratio) {
    return (double) DataStorage.getInstance().getCount() / service.getMaxSize() >= ratio;
  }

  @Override
  public void run() {
    try {
      if (service.isScheduled()) {
        cleanIfNeeded();
      }
    } catch (Throwable ex) {
      AgentLog.error("UBTMobileAgent-QueueCleanService", ex.getMessage(), ex);
    }
  }
}
