/*
 * Runs a single background thread that hands control back and forth between a queue-state loader
 * and a data sender, keyed by EventPriority values, until stopped. Configurator starts it through
 * getInstance and start. When stop clears the running flag, the thread restores pending data
 * through ConfigManager and gives the sender one last call. The loop runs only in the main
 * process, as reported by SdkChecker.
 */
package com.alderen.mobile.agent;

import android.os.Process;

import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.EventPriority;
import com.b.a.a.queue.Prioritized;
import com.alderen.mobile.core.transport.DataSender;
import com.alderen.mobile.core.transport.QueueStateLoader;
import com.agent.util.AgentLog;
import com.agent.util.StackTraces;
import com.agent.util.ThreadUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventDispatcher
implements Runnable {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * dispatcher.
     */
    private static volatile EventDispatcher instance;
    private volatile boolean running = false;
    private Thread thread;
    /**
     * Key of the handler to run next; starts at LOAD and is replaced by each handler's return
     * value.
     */
    private Integer currentEventType = EventPriority.LOAD;
    private Map handlers = new ConcurrentHashMap();

    private EventDispatcher() {
        this.handlers.put(EventPriority.LOAD, new QueueStateLoader());
        this.handlers.put(EventPriority.SEND, new DataSender());
        this.thread = new Thread(this, "Dispatcher-Thread");
    }

    public static EventDispatcher getInstance() {
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        try {
            // A failed process check is treated like a non-main process: it is logged and the
            // thread exits without looping.
            if (!SdkChecker.getInstance().isMainProcess()) {
                return;
            }
        }
        catch (Throwable e) {
            AgentLog.error("UBTMobileAgent-Dispatcher", e.getMessage(), e);
            return;
        }
        // Run handlers in turn; each returns the key of the next one to run.
        while (this.running) {
            try {
                AgentLog.debug("UBTMobileAgent-Dispatcher", "MainProcess: " + Process.myPid() + " run dispatcher.");
                Prioritized h = (Prioritized)this.handlers.get(this.currentEventType);
                // An unknown key leaves currentEventType unchanged, so the same lookup repeats on
                // the next pass.
                if (h != null) {
                    ConfigManager.getInstance().setLogLevel(this.currentEventType.intValue());
                    this.currentEventType = h.getPriority();
                }
            }
            catch (Throwable th) {
                // The one-second pause keeps a handler that keeps failing from spinning the loop.
                ThreadUtil.sleep(1000L);
                AgentLog.logError("UBTMobileAgent-Dispatcher", StackTraces.stackTraceToString(th));
            }
        }
        // On stop, hand what is left to the sender once more.
        try {
            ConfigManager.getInstance().restorePending();
            Prioritized h = (Prioritized)this.handlers.get(EventPriority.SEND);
            if (h != null) {
                h.getPriority();
                AgentLog.info("UBTMobileAgent-Dispatcher", "quit sample-app,try last send data.");
            }
        }
        catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent-Dispatcher", StackTraces.stackTraceToString(e));
        }
    }

    public void start() {
        // The isAlive check makes repeated calls do nothing while the thread runs.
        if (!this.thread.isAlive()) {
            this.running = true;
            this.thread.start();
        }
    }

    public void stop() {
        this.running = false;
        this.thread.interrupt();
    }
}
