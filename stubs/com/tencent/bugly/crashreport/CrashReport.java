package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for the crash-reporting SDK's CrashReport. The real SDK ships only as an AAR that
 * reports to its maker's servers from init on, which no machine here may reach. This one only
 * lets TvApplication start: it records nothing and sends nothing.
 */
public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
