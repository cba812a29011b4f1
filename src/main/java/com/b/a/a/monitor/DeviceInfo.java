/*
 * Builds the device fields attached to events and a one-line device description. getNetworkType
 * first checks connectivity, then maps NetworkUtil's numeric codes to the labels WIFI, 4G, 3G and
 * 2G.
 */
package com.b.a.a.monitor;

import android.content.Context;
import android.os.Build;

import com.agent.util.NetworkUtil;
import com.b.a.a.queue.EventPriority;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

    /**
     * The common info stamped on every event. NetworkChangeReceiver replaces "access".
     */
    public static Map collect(Context context) {
        Map info = new HashMap();
        info.put("access", getNetworkType(context));
        info.put("osVersion", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("rooted", RootDetector.isRooted());
        return info;
    }

    public static String getNetworkType(Context context) {
        // Checked first so that no connection reads "NONE" and is not confused with NetworkUtil's
        // code 0.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return "NONE";
        }
        int type = NetworkUtil.getNetworkType(context);
        if (type == EventPriority.WIFI.intValue()) {
            return "WIFI";
        } else if (type == EventPriority.MOBILE_4G.intValue()) {
            return "4G";
        } else if (type == EventPriority.MOBILE_3G.intValue()) {
            return "3G";
        }
        // A connected network with code 0, which covers 2G, unlisted mobile subtypes and
        // non-mobile transports other than Wi-Fi, is labelled "2G".
        return "2G";
    }

    /**
     * One line: CrashHandler writes it as one line of its crash file.
     */
    public static String getDeviceInfo() {
        // Carriage returns and line feeds in the build strings become spaces.
        return (Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE).replaceAll("[\r\n]", " ");
    }
}
