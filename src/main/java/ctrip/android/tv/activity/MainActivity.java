/*
 * Hosts the app's web front end in a WebView and decides what the back key does. onCreate binds
 * the views, starts the spinner animation, loads the ticket page through initWebView and starts
 * tracking. initWebView attaches the chrome and page clients, exposes TvJsBridge to scripts as
 * window.Util, and on some 1920x1080 devices sets a fixed zoom. Back presses go to the page
 * through TvJsBridge.sendKeyEvent, or on a top-level or no-network page lead to an exit dialog or
 * a press-twice-to-exit rule. getUserData gathers channel and device fields for the tracker once
 * ClientIdTask reports ready.
 */
package ctrip.android.tv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.agent.MobileAgent;
import com.e.a.a.b_2;

import ctrip.android.tv.R;
import ctrip.android.tv.bridge.TvJsBridge;
import ctrip.android.tv.channel.ChannelInfo;
import ctrip.android.tv.client.ClientIdTask;
import ctrip.android.tv.util.DeviceUtil;
import ctrip.android.tv.util.Config;
import ctrip.android.tv.util.JsonUtil;
import ctrip.android.tv.util.Logger;
import ctrip.android.tv.util.ToastUtil;
import ctrip.android.tv.web.TitleChromeClient;
import ctrip.android.tv.web.TvWebViewClient;

import java.util.HashMap;

/**
 * 项目主界面
 * 主要功能：
 * 1.加载网页;
 * 2.返回键逻辑操作;
 */
public class MainActivity extends Activity {

	private WebView webView;
	private ImageView loadingCircle;
	private ImageView loadingYoyo;
	private TextView textView;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
	 * the first press after launch always shows the hint.
	 */
	private long lastBackTime = 0L;
	/**
	 * Static, so any code can read the zoom chosen for this device through getInitialScale; it
	 * stays 1 unless initWebView overrides it.
	 */
	private static int initialScale = 1;
	
	public static int getInitialScale() {
		return initialScale;
	    }
	
	
	public static void setInitialScale(int scale) {
        initialScale = scale;
    }
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		webView = (WebView) findViewById(R.id.homeWebView);
		loadingCircle = (ImageView) findViewById(R.id.loadingCircle);
		loadingYoyo = (ImageView) findViewById(R.id.loadingYoyo);
		textView = (TextView) findViewById(R.id.textView);
		loadingYoyo.setVisibility(View.VISIBLE);
		Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		loadAnimation.setInterpolator(new LinearInterpolator());
		loadingCircle.startAnimation(loadAnimation);
		// The loading views must already be bound at this point, because TvWebViewClient receives
		// them inside initWebView.
		initWebView(webView, "https://m.yunyou.example/webapp/mkt/tv-app/ticket");
		initTracking();
	}


	private void initWebView(WebView webView, String url) {
		if (webView != null && url != null) {
			webView.loadUrl(url);
			if (Config.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
			webView.setWebChromeClient(new TitleChromeClient(this));
			webView.setWebViewClient(new TvWebViewClient(this, webView, loadingCircle, loadingYoyo, textView));
			// Scripts in the page reach the bridge as window.Util, and the bridge also holds this
			// WebView and this activity.
			webView.addJavascriptInterface(new TvJsBridge(webView, this), "Util");
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			// The page can tell the TV app from a plain browser by the suffix added to the default
			// agent, followed by the app's version name.
			settings.setUserAgentString(((webView.getSettings().getUserAgentString() + "_AndroidTV_YunyouWireless_") + DeviceUtil.getVersionName(this)));
			// When offline, LOAD_CACHE_ELSE_NETWORK serves cached pages even when they are stale.
			if (DeviceUtil.isNetworkConnected(this)) {
				settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			// The map must hold Integer values under "width" and "height", or these casts and
			// unboxings fail.
			HashMap screenSize = DeviceUtil.getScreenSize(this);
			int width = ((Integer) screenSize.get("width")).intValue();
			int height = ((Integer) screenSize.get("height")).intValue();
			String brand = JsonUtil.getManufacturer();
			// The scale is set only when both the size is exactly 1920x1080 and the manufacturer
			// string matches one of the two listed; any other device keeps the WebView's own
			// default zoom.
			if ((width == 1920 && height == 1080 && brand.equals("Xiaomi"))
				|| (width == 1920 && height == 1080 && brand.equals("HUAWEI"))) {
                setInitialScale(45);
                webView.setInitialScale(initialScale);
			}
			// Shows the detected manufacturer and screen size each time the page is set up.
			ToastUtil.showToast(this, brand + " width:" + width + " heigh:" + height);
		}
	}

	/**
	 * 收集app参数，等待ClientID获取完毕
	 */
	public static HashMap getUserData(Context context) {
		HashMap hashMap = new HashMap();
        hashMap.put("allianceId", ChannelInfo.getAllianceId());
        hashMap.put("ouId", ChannelInfo.getOuId());
        hashMap.put("sId", ChannelInfo.getSId());
        hashMap.put("sourceId", ChannelInfo.getSourceId());
        // Spins until ClientIdTask has set its flag; the flag is volatile, so the change made on
        // the task's thread becomes visible to this loop.
        while (!ClientIdTask.isReady()) {
        }
        // This is either the ID returned by the server or the placeholder the task stores when the
        // request gives no result.
        hashMap.put("clientCode", ClientIdTask.getClientId());
        hashMap.put("systemCode", 70);
        hashMap.put("appVersion", DeviceUtil.getVersionName(context));
        hashMap.put("os", "Android");
        hashMap.put("androidVersion", Build.VERSION.RELEASE);
        hashMap.put("model", Build.MODEL);
        hashMap.put("mac", DeviceUtil.getMacAddress(context));
        hashMap.put("imei", DeviceUtil.getDeviceId(context));
        Logger.logDebug("userData", hashMap + "");
        return hashMap;
	}

	/**
	 * 页面统计
	 * */
	private void initTracking() {
		// The page view is recorded at once, while the trace with user data waits for the client
		// ID.
		MobileAgent.getInstance().pageView("ctrip_android_tv_home");
		// getUserData waits for the client ID, so the trace runs off the UI thread, on the serial
		// executor that runs ClientIdTask, after it.
		AsyncTask.execute(new Runnable() {
			public void run() {
				MobileAgent.getInstance().trace("ctrip_android_tv", getUserData(MainActivity.this));
			}
		});
	}


	/**
	 * 返回键处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Returning true for back means the system never applies its own back action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// getUrl() is checked for null first, so isTopLevelPage, which calls endsWith on it,
			// only runs once a URL exists. For example, on ".../ticket" isTopLevelPage is true, so
			// the first press shows the exit hint instead of only going to the page.
			if (webView.getUrl() == null || !webView.canGoBack() || TitleChromeClient.getTitle().startsWith("提示页-无网络") || isTopLevelPage()) {
				if (TitleChromeClient.getTitle().startsWith("提示页-无网络")) {
					// The no-network prompt page gets a confirm dialog instead of the press-twice
					// rule.
					showExitDialog();
				} else {
					// The key is still passed to the page before the exit check.
					TvJsBridge.sendKeyEvent(keyCode);
					exitOnDoubleBack();
				}
			} else {
				// The WebView is not sent back here; the page handles its own back navigation once
				// it gets the key code.
				TvJsBridge.sendKeyEvent(keyCode);
			}
			handled = true;
		}
		return handled;
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new ExitConfirmListener(this));
		builder.setNegativeButton("取消", new ExitCancelListener(this));
		builder.show();
	}

	/**
	 * A page counts as top level when its URL ends in "hotel", "ticket" or "more"; any query
	 * string or trailing slash after that word stops the match.
	 */
	private boolean isTopLevelPage() {
		return webView.getUrl().endsWith("hotel") || webView.getUrl().endsWith("ticket") || webView.getUrl().endsWith("more");
	}

	public void exitOnDoubleBack() {
		// The first press at t=10000 gives 10000-0>2000, so it shows the hint and stores 10000. A
		// second press at 11500 gives 1500 and exits, while a press at 12500 gives 2500 and shows
		// the hint again.
		if (System.currentTimeMillis() - lastBackTime > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出云游TV", Toast.LENGTH_SHORT).show();
			lastBackTime = System.currentTimeMillis();
			return;
		}
		finish();
		System.exit(0);
	}

	protected void onResume() {
		super.onResume();
		// The same b_2 call pair appears in each screen's onResume and onPause, passing this
		// screen's label.
		b_2.a(this, "主页面");
	}

	protected void onPause() {
		super.onPause();
		b_2.a();
	}

	protected void onDestroy() {
		super.onDestroy();
		// The tracker is told the app is ending when this main screen is destroyed.
		MobileAgent.getInstance().onAppTerminated();
	}
}
