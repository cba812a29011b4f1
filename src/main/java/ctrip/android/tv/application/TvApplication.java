/*
 * Runs once per process start. It sets up crash reporting, loads the channel IDs, starts
 * ClientIdTask, then sets up the tracker and calls patchMiPush, which sets the initDone flag that
 * SplashActivity reads. patchChannelInfo must run before patchMiPush, which reads the alliance ID
 * from ChannelInfo. ClientIdTask runs in the background while the rest continues, and its result
 * is read later by MainActivity.getUserData.
 */
package ctrip.android.tv.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.alderen.mobile.agent.Environment;
import com.alderen.mobile.agent.MobileAgent;
import com.e.a.a.b_2;
import com.tencent.bugly.crashreport.CrashReport;

import ctrip.android.tv.channel.ChannelInfo;
import ctrip.android.tv.client.ClientIdTask;
import ctrip.android.tv.util.DeviceUtil;
import ctrip.android.tv.util.Config;
import ctrip.android.tv.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class TvApplication extends Application {
	private static boolean initDone;

	/**
	 * Missing keys become empty strings. Only the JSONObject constructor throws here, so malformed
	 * text leaves every ChannelInfo field as it was.
	 */
	private void parseChannelInfo(String channelInfo) {
		try {
			JSONObject json = new JSONObject(channelInfo);
			ChannelInfo.setTelephone(json.optString("TelePhone", ""));
			Logger.logInfo("TelePhone", ChannelInfo.getTelephone());
			ChannelInfo.setSourceId(json.optString("SourceID", ""));
			Logger.logInfo("SourceId", ChannelInfo.getSourceId());
			ChannelInfo.setAllianceId(json.optString("AllianceID", ""));
			Logger.logInfo("AllianceId", ChannelInfo.getAllianceId());
			ChannelInfo.setOuId(json.optString("OUID", ""));
			Logger.logInfo("OuId", ChannelInfo.getOuId());
			ChannelInfo.setSId(json.optString("SID", ""));
			Logger.logInfo("SId", ChannelInfo.getSId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void setInitDone(boolean done) {
		initDone = done;
	}

	public static boolean isInitDone() {
		return initDone;
	}

	public void onCreate() {
		super.onCreate();
		// In non-debug builds the start time is 0, but it is only read inside the debug branch
		// below.
		long startTime = Config.DEBUG ? System.currentTimeMillis() : 0;
		CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
		// 补充渠道信息
		patchChannelInfo();
		// 请求接口获取ClientID
		String params = "DeviceID=" + DeviceUtil.getDeviceId(getApplicationContext()) + "&SystemCode=70";
		// The first parameter is the endpoint and the second is the form body, matching params[0]
		// and params[1] in ClientIdTask.
		new ClientIdTask().execute(new String[]{"http://m.yunyou.example/restapi/soa2/10989/json/GetMKTClientID", params});
		initTracker();
		patchMiPush();
		if (Config.DEBUG) {
			Logger.logDebug("runTime", (System.currentTimeMillis() - startTime) + "");
		}
	}

    private void patchMiPush() {
        String allianceId = ChannelInfo.getAllianceId();
        b_2.a(getApplicationContext(), "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY", allianceId);
        Logger.logInfo("allianceId", allianceId);
        b_2.a(3, 0L);
        Logger.logDebug("MI_STAT", b_2.a(this) + " is the device.");
		// The flag is set last, so SplashActivity only sees it after the b_2 calls above.
		setInitDone(true);
		Logger.logDebug("isDone", isInitDone() + "");
    }

	/**
	 * Stored preferences come first. If they are empty, the asset file is parsed and saved to
	 * preferences so later launches skip the asset. If both are missing, ChannelInfo is left
	 * untouched.
	 */
	private void patchChannelInfo() {
		String channelInfo = DeviceUtil.getPref(this, "ChannelInfo");
		if (channelInfo == null || "".equals(channelInfo)) {
			Logger.logInfo("SharedPreferenceValue", "null");
		} else {
			Logger.logInfo("SharedPreferenceValue", channelInfo);
		}
		if (channelInfo == null || "".equals(channelInfo)) {
			String fromApk = DeviceUtil.readAssetFile(this, "META-INF/channel");
			if (fromApk != null) {
				parseChannelInfo(fromApk);
				Logger.logInfo("channelInfoFromResult", fromApk);
				DeviceUtil.putPref(this, "ChannelInfo", fromApk);
			}
			return;
		}
		parseChannelInfo(channelInfo);
	}


	/**
	 * 初始化统计，主进程且非调试时使用生产环境
	 */
	private void initTracker() {
		String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		int myPid = android.os.Process.myPid();
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		String processName = "";
		// The process name comes from the entry whose pid matches this one. If none matches, it
		// stays "" and the test below picks UAT.
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
			if (runningAppProcessInfo.pid == myPid) {
				processName = runningAppProcessInfo.processName;
			}
		}
		// Only the main process, whose name equals the package name, gets PRD, and only in a
		// non-debug build; a secondary process or any debug build gets UAT.
		if (!processName.equals(getPackageName()) || Config.DEBUG) {
			MobileAgent.getInstance().init(getApplicationContext(), "YOUR_TRACKER_APP_ID", deviceId, true, Environment.UAT);
		} else {
			MobileAgent.getInstance().init(getApplicationContext(), "YOUR_TRACKER_APP_ID", deviceId, true, Environment.PRD);
		}
	}

}
