/*
 * Delayed task that opens the main screen from the splash activity it was built with.
 */
package ctrip.android.tv.activity;

import android.content.Intent;

class StartMainTask implements Runnable {
    final SplashActivity activity;

    StartMainTask(SplashActivity splashActivity) {
	this.activity = splashActivity;
    }

    public void run() {
	this.activity.startActivity(new Intent(this.activity, MainActivity.class));
    }
}
