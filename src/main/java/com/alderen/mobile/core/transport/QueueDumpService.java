/*
 * Runs a QueueDumpTask on a daemon timer every 3 s, starting 5 s after schedule is first called. A
 * static compare-and-set flag, shared by all instances, lets the task be scheduled only once.
 */
package com.alderen.mobile.core.transport;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 队列转储服务
 *
 */
public class QueueDumpService {

  private static long INITIAL_DELAY = 5000L;
  private static long PERIOD = 3000L;
  /**
   * Set to true by the first schedule call; isScheduled exposes it within the package.
   */
  private static AtomicBoolean scheduled = new AtomicBoolean(false);

  private Timer timer = new Timer("QueueDump-Timer", true);

  QueueDumpService() {

  }

  public static QueueDumpService getInstance() {
    return DumpServiceHolder.QueueDump.service;
  }

  public void schedule() {
    if (scheduled.compareAndSet(false, true)) {
      timer.schedule(new QueueDumpTask(this), INITIAL_DELAY, PERIOD);
    }
  }

  boolean isScheduled() {
    return scheduled.get();
  }
}
