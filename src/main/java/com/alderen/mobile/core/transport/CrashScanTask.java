package com.alderen.mobile.core.transport;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs scanCrashReports on the timer thread, then cancels the timer.
 */
class CrashScanTask extends TimerTask {

  final CrashHandler crashHandler;
  final Timer timer;

  CrashScanTask(CrashHandler crashHandler, Timer timer) {
    this.crashHandler = crashHandler;
    this.timer = timer;
  }

  @Override
  public void run() {
    crashHandler.scanCrashReports();
    timer.cancel();
  }
}
