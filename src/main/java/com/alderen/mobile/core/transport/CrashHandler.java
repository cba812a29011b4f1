/*
 * Installs itself as the process-wide uncaught-exception handler. For each crash it writes a text
 * report to the crash_report folder under the app's files directory, then passes the crash to the
 * handler that was there before, or kills the process if there was none. The report holds the
 * uuid, the device info, the time in milliseconds and the thread name, each on its own line,
 * followed by the stack traces. scanCrashReports reads the fields back by position, so the write
 * order and the read order must stay in step. When the agent is online, init schedules one scan 10
 * s later; it sends up to five reports as trace events and deletes each one it sends.
 */
package com.alderen.mobile.core.transport;

import android.content.Context;

import com.alderen.mobile.agent.MobileAgent;
import com.b.a.a.queue.ConfigManager;
import com.agent.util.AgentLog;
import com.b.a.a.monitor.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * 崩溃处理：保存崩溃报告，并在之后读取上报
 */
public class CrashHandler implements UncaughtExceptionHandler {

    private static final String TAG = "UBTMobileAgent-" + CrashHandler.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static CrashHandler INSTANCE = new CrashHandler();
    /**
     * Caps the number of files checked in one scan; files beyond the cap wait for a later scan.
     */
    private final int maxReports = 5;
    /**
     * Captured in init before this object replaces it. It stays null if no handler was set, which
     * leads uncaughtException to kill the process.
     */
    private UncaughtExceptionHandler defaultHandler;
    /**
     * Set only by init. If a crash happens before init, the dereference inside saveCrashReport's
     * try throws, and the report is not written.
     */
    private Context context;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }


    /**
     * Returns the name of the written file, or null if creating the folder or writing the file
     * throws.
     */
    private String saveCrashReport(Thread t, Throwable e) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);

        // Each println below ends one line, and scanCrashReports reads these lines back by
        // position.
        pw.println(ConfigManager.getInstance().getString("UBT_UUID", "unknown"));
        pw.println(DeviceInfo.getDeviceInfo());
        pw.println(System.currentTimeMillis());
        pw.println(t.getName());
        e.printStackTrace(pw);
        // Writes each cause's own trace after the main one, moving down getCause() until it
        // returns null.
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        String crashReport = errors.toString();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String time = sdf.format(new Date());

        // The millisecond suffix keeps apart the file names of two crashes within the same second.
        String fileName = "crash-" + time + "-" + System.currentTimeMillis() + ".log";

        try {
            File crashReportsFolder = new File(context.getFilesDir().getPath() + File.separator + "crash_report");
            if (!crashReportsFolder.exists()) {
                crashReportsFolder.mkdir();
            }

            FileOutputStream trace = new FileOutputStream(crashReportsFolder.getPath() + File.separator + fileName);
            trace.write(crashReport.getBytes());
            trace.close();
            AgentLog.logError(TAG, "App crashed, crash report saved to " + crashReportsFolder.getAbsolutePath() + File.separator + fileName);

        } catch (Exception e1) {
            fileName = null;
        }

        return fileName;
    }

    /**
     * A one-shot scan after 10 s. The task cancels the timer, which ends its thread.
     */
    private void scheduleScan() {
        Timer timer = new Timer();
        timer.schedule(new CrashScanTask(this, timer), 10000);
    }

    /**
     * Runs on the timer thread. It takes its Context from ConfigManager rather than from the field
     * that init sets. If a plain file sits where the folder should be, that file is deleted and
     * the folder is recreated, and nothing is scanned during that call.
     */
    final void scanCrashReports() {
        Context context = ConfigManager.getInstance().getContext();
        File crashReportsFolder = new File(context.getFilesDir().getPath() + File.separator + "crash_report");
        if (!crashReportsFolder.exists()) {
            crashReportsFolder.mkdir();
        } else if (!crashReportsFolder.isDirectory()) {
            crashReportsFolder.delete();
            crashReportsFolder.mkdir();
        } else {
            File[] crashedFiles = crashReportsFolder.listFiles();
            int index = 0;
            // The index advances for every entry, including subfolders, and File.listFiles gives
            // no guaranteed order. With 7 entries, only indexes 0 to 4 are checked.
            while (index < crashedFiles.length && index < maxReports) {
                try {
                    if (crashedFiles[index].isFile()) {
                        AgentLog.debug(TAG, crashedFiles[index].getAbsolutePath() + File.separator + crashedFiles[index].getName());
                        Map crashProps = new HashMap();

                        // RandomAccessFile.readLine turns each byte into one char, so non-ASCII
                        // text in a report does not read back as it was written.
                        RandomAccessFile fin = new RandomAccessFile(crashedFiles[index], "r");
                        String uuid = fin.readLine();
                        if (uuid != null) {
                            crashProps.put("uuid", uuid);
                        }

                        String deviceInfo = fin.readLine();
                        if (deviceInfo != null) {
                            crashProps.put("deviceInfo", deviceInfo);
                        }

                        String time = fin.readLine();
                        if (time != null) {
                            crashProps.put("time", time);
                        }

                        String threadName = fin.readLine();
                        if (threadName != null) {
                            crashProps.put("threadName", threadName);
                        }

                        // The fifth line is the first line of the printed trace, which is the
                        // exception's class and message, so it is sent as the reason.
                        String title = fin.readLine();
                        if (title != null) {
                            crashProps.put("reason", title);
                        }

                        crashProps.put("crashType", "4");

                        String line;
                        StringBuffer buf = new StringBuffer();
                        while ((line = fin.readLine()) != null) {
                            buf.append(line + "\n");
                        }
                        String crashTrace = buf.toString();
                        // The backtrace is cut to its first 5000 characters.
                        if (crashTrace.length() > 5000) {
                            crashTrace = crashTrace.substring(0, 5000);
                        }
                        crashProps.put("backtrace", crashTrace);
                        fin.close();

                        MobileAgent.getInstance().trace("fx.ubt.mobile.appcrash", crashProps);
                        // The file is deleted only after trace returns. An exception anywhere
                        // earlier skips the delete, so that file is tried again in a later scan.
                        crashedFiles[index].delete();
                    }
                } catch (Exception e) {

                }
                index++;
            }
        }
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        // The previous handler must be read before setDefaultUncaughtExceptionHandler replaces it,
        // so that uncaughtException can still pass crashes to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        if (MobileAgent.getInstance().isOnline()) {
            scheduleScan();
        }
    }

    /**
     * 自定义错误处理,收集错误信息并保存崩溃报告.
     *
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false.
     */
    public boolean handleException(Thread thread, Throwable ex) {
        // A null throwable writes nothing and returns false. Otherwise the result is true even
        // when saving the report failed.
        if (ex == null) {
            return false;
        }

        saveCrashReport(thread, ex);

        return true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // An Exception thrown while saving is swallowed, so it does not stop the hand-off to the
        // previous handler.
        try {
            handleException(thread, ex);
        } catch (Exception e) {
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // With no previous handler, the process is killed directly, and System.exit follows as
            // a second way to end it.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
