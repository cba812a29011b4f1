/*
 * Reads the active network from ConnectivityManager and reports either whether it is connected or
 * a coarse class of it. getNetworkType reuses EventPriority's WIFI, MOBILE_3G and MOBILE_4G
 * numbers as its return codes, with 0 meaning no network or an unlisted one. DeviceInfo turns
 * these codes back into labels.
 */
package com.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.b.a.a.queue.EventPriority;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * EventPriority.WIFI, MOBILE_3G or MOBILE_4G; 0 for a 2G network or none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that exists but is still connecting counts as none.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return EventPriority.WIFI;
        }
        // Any connected transport other than Wi-Fi or mobile also yields 0.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            // NR is grouped with LTE, so a 5G connection reports MOBILE_4G.
            case TelephonyManager.NETWORK_TYPE_NR:
                return EventPriority.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return EventPriority.MOBILE_3G;
            // Remaining subtypes, such as GPRS, EDGE or an unknown subtype, give the same 0 as no
            // network at all.
            default:
                return 0;
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no network instead of throwing.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
