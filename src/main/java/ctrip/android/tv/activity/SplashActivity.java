/*
 * Splash screen that records a page view and posts StartMainTask to its Handler after
 * Config.SPLASH_DELAY. It finishes itself on pause, so once the main screen covers it, back never
 * returns here. The Handler is created with the activity, so the delayed task runs on the main
 * thread.
 */
package ctrip.android.tv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.alderen.mobile.agent.MobileAgent;
import com.e.a.a.b_2;

import ctrip.android.tv.R;
import ctrip.android.tv.application.TvApplication;
import ctrip.android.tv.util.Config;

/**
 * 启动页面
 * 主要功能：
 * 延时跳转主页面（MainActivity）;
 *
 */
public class SplashActivity extends Activity {
	private Handler handler = new Handler();

	private void scheduleStartMain() {
		handler.postDelayed(new StartMainTask(this), Config.SPLASH_DELAY);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		MobileAgent.getInstance().pageView("ctrip_android_tv_splash");
		scheduleStartMain();
	}
	protected void onResume() {
		super.onResume();
		// The call runs only after TvApplication has set its init flag, which happens at the end
		// of patchMiPush.
		if (TvApplication.isInitDone()) {
			b_2.a(this, "启动页");
		}
	}

	protected void onPause() {
		super.onPause();
		b_2.a();
		// Any pause finishes the splash, including one before the delay ends; the existing comment
		// in onDestroy covers the pending task.
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		// A splash left before its delay opens no main screen.
		handler.removeCallbacksAndMessages(null);
	}
	
}
