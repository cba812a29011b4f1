/*
 * Measures the bytes this app's uid has received and sent since the previous report, using Android
 * TrafficStats, and queues them as two m_metric events through EventProducer. initTrafficStats
 * must run first: it loads ApplicationInfo and records the starting byte counts, and reportTraffic
 * does nothing while appInfo is null. Each report moves the stored baseline to the current counts,
 * so consecutive reports cover back-to-back intervals. All state is static and shared by every
 * caller.
 */
package com.alderen.mobile.agent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.Event;
import com.agent.util.AgentLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficStatsMetric {

    /**
     * Byte counts at the last init or report; deltas are measured from these.
     */
    private static long lastRxBytes = 0;
    private static long lastTxBytes = 0;
    private static ApplicationInfo appInfo;
    /**
     * Extra parameters shared by every metric; buildParams adds this same map object, not a copy.
     */
    private static Map metricParams = new HashMap();

    static int getSdkVersion() {
        // Returns 0 if the version cannot be read, which fails every FROYO check and leaves
        // traffic at 0.
        int ret = 0;
        try {
            ret = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            AgentLog.logError("UBTMobileAgent-TrafficStatsMetric", e.getMessage());
        }
        return ret;
    }

    private static Event buildMetric(String appId, int sessionId, String channel, String deviceId, Map commonInfo, List metrics) {
        Event e = new Event("m_metric", "3");
        e.addValue(commonInfo);
        e.addValue(appId);
        e.addValue(channel);
        e.addValue(deviceId);
        e.addValue(sessionId);
        e.setEvents(metrics);
        return e;
    }

    private static List buildParams(long pageViewId, String pageId, String metricName, long metricValue) {
        // Order is fixed: page view id, report time, page id, metric name, value, then the shared
        // params map.
        List p = new ArrayList();
        p.add(pageViewId);
        p.add(System.currentTimeMillis());
        p.add(pageId);
        p.add(metricName);
        p.add(metricValue);
        p.add(metricParams);
        return p;
    }

    static void loadAppInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any failure leaves appInfo null, which turns reportTraffic into a no-op until a
            // later init succeeds.
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo = null;
            AgentLog.logError("UBTMobileAgent-TrafficStatsMetric", e.getMessage());
        } catch (Exception e) {
            appInfo = null;
            AgentLog.logError("UBTMobileAgent-TrafficStatsMetric", e.getMessage());
        }
    }

    static void initTrafficStats(Context context, String appId) {
        if (appInfo == null) {
            loadAppInfo(context);
        }
        if (appInfo != null) {
            if (getSdkVersion() >= Build.VERSION_CODES.FROYO) {
                lastRxBytes = TrafficStats.getUidRxBytes(appInfo.uid);
                lastTxBytes = TrafficStats.getUidTxBytes(appInfo.uid);
                // TrafficStats.UNSUPPORTED is replaced with 0 so an unsupported counter starts
                // from zero.
                lastRxBytes = lastRxBytes == TrafficStats.UNSUPPORTED ? 0 : lastRxBytes;
                lastTxBytes = lastTxBytes == TrafficStats.UNSUPPORTED ? 0 : lastTxBytes;
            }
            // Params are filled only when appInfo was found; otherwise the map stays empty.
            metricParams.put("appId", appId);
            metricParams.put("appVer", "1.0");
            metricParams.put("network", "wifi/2g/3g");
        }
    }

    static void reportTraffic(String appId, int sessionId, String channel, long pageViewId, String pageId, String deviceId, Map commonInfo) {
        if (appInfo == null) {
            return;
        }
        // Negative page view ids are ignored without touching the byte baseline.
        if (pageViewId <= -1) {
            AgentLog.logError("UBTMobileAgent-TrafficStatsMetric", "prevPageViewID<=-1,Ignore sendMetric event.");
            return;
        }
        long rxTraffic = 0;
        long txTraffic = 0;
        int sdkVersion = getSdkVersion();
        if (sdkVersion >= Build.VERSION_CODES.FROYO) {
            long currentRxBytes = TrafficStats.getUidRxBytes(appInfo.uid);
            long currentTxBytes = TrafficStats.getUidTxBytes(appInfo.uid);
            currentRxBytes = currentRxBytes == TrafficStats.UNSUPPORTED ? 0 : currentRxBytes;
            currentTxBytes = currentTxBytes == TrafficStats.UNSUPPORTED ? 0 : currentTxBytes;
            // Example: a baseline of 5,000 received bytes and a current count of 7,500 reports
            // 2,500 and moves the baseline to 7,500.
            rxTraffic = currentRxBytes - lastRxBytes;
            txTraffic = currentTxBytes - lastTxBytes;
            lastRxBytes = currentRxBytes;
            lastTxBytes = currentTxBytes;
            AgentLog.debug("UBTMobileAgent-TrafficStatsMetric", "recvBytes traffic:"+rxTraffic);
            AgentLog.debug("UBTMobileAgent-TrafficStatsMetric", "sendBytes traffic:"+txTraffic);
        }
        // Below FROYO both metrics are still sent with value 0; a failure while building or
        // queuing is logged, and the baseline stays advanced.
        try {
            sendMetrics(new Event[]{buildMetric(appId, sessionId, channel, deviceId, commonInfo,
                    buildParams(pageViewId, pageId, "fx.ubt.mobile.traffic.recv", rxTraffic)),
                    buildMetric(appId, sessionId, channel, deviceId, commonInfo,
                            buildParams(pageViewId, pageId, "fx.ubt.mobile.traffic.send", txTraffic))});
        } catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent-TrafficStatsMetric", e.getMessage());
        }
    }

    private static void sendMetrics(Event[] events) {
        // A priority or TTL of zero or less from ConfigManager makes addEvents reject both events
        // and return false, which is ignored here.
        short priority = ConfigManager.getInstance().getPriority("m_metric");
        long timeToLive = ConfigManager.getInstance().getTtl("m_metric");
        EventProducer.getInstance().addEvents("m_metric", priority, "3", timeToLive, Arrays.asList(events));
    }
}
