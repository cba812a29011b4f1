/*
 * Global switches, all off by default; Logger and ToastUtil check logEnabled and toastEnabled
 * before any output.
 */
package ctrip.android.tv.util;

public class DebugFlags {
    public static boolean traceEnabled = false;
    public static boolean logEnabled = false;
    public static boolean toastEnabled = false;
    public static int debugLevel = 0;
}
