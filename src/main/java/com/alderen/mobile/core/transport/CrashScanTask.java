package com.alderen.mobile.core.transport;

import java.util.TimerTask;

/**
 * Runs scanCrashReports on the timer thread.
 */
class CrashScanTask extends TimerTask {

  final CrashHandler crashHandler;

  CrashScanTask(CrashHandler crashHandler) {
    this.crashHandler = crashHandler;
  }

  @Override
  public void run() {
    crashHandler.scanCrashReports();
  }
}
