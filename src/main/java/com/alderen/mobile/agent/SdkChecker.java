/*
 * Tells whether the current process is the app's main process. It finds this pid in the
 * running-process list and compares that entry's name with the package name. It relies on
 * ConfigManager already holding a context.
 */
package com.alderen.mobile.agent;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.b.a.a.queue.ConfigManager;

public class SdkChecker {
    private static final SdkChecker instance = new SdkChecker();

    public static SdkChecker getInstance() {
        return instance;
    }

    /**
     * This process's name equals the package name of ConfigManager's context.
     */
    public boolean isMainProcess() {
        Context context = ConfigManager.getInstance().getContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            // Only the entry for this pid decides the result; if the list lacks it, the method
            // returns false.
            if (info.pid == Process.myPid()) {
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
