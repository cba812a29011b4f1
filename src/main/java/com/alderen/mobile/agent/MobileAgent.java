/*
 * Collects page views, traces and metrics for an Android app, tags each one with shared device,
 * session and page context, and routes it to storage or real-time sending. init must run first: it
 * records the app key, channel and online flag, restores the persisted session and page-view
 * counters, and registers a connectivity receiver. The recording calls (pageView, trace,
 * sendMetric) check their input and initialization and pass the shouldSendEvent rate limit. They
 * then build a positional list payload, which fillCommonFields and dispatchEvent wrap and route by
 * priority. A page view stays open on pageStack until the next pageView or onAppTerminated
 * finishes it with a duration and a sequence number.
 */
package com.alderen.mobile.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.b.a.a.monitor.DeviceInfo;
import com.b.a.a.monitor.LaunchTracker;
import com.b.a.a.monitor.LifecycleTracker;
import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.Event;
import com.alderen.mobile.core.storage.LocalMessageQueue;
import com.alderen.mobile.core.storage.RealTimeSendQueue;
import com.alderen.mobile.core.transport.DataSender;
import com.alderen.mobile.core.transport.DataStorage;
import com.alderen.mobile.core.transport.RealTimeSendService;
import com.agent.util.AgentLog;
import com.agent.util.DeviceIdUtil;
import com.agent.util.NetworkUtil;
import com.agent.util.SeqNumStore;

import java.io.File;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MobileAgent {
    /**
     * Created in initState from the persisted UBT_SID and null until init succeeds, so session
     * lookups need init first.
     */
    private AtomicInteger sessionId;
    private String channel;
    private String appKey;
    /**
     * Backs nextMsgSequenceNum, a file-backed counter guarded by a FileLock there.
     */
    private SeqNumStore msgSequenceFile;
    private SeqNumStore monitorSequenceFile;
    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);
    /**
     * Epoch milliseconds of the last session-bearing event; isSessionExpired measures idle time
     * from it and saveSessionState persists it.
     */
    private volatile long lastActionTime;
    /**
     * Set once by init; it gates page views, session rollover, launch and lifecycle tracking, and
     * the shutdown steps in onAppTerminated.
     */
    private volatile boolean online;
    /**
     * Page id of the open page view, copied into traces and metrics; beginPageView records the
     * previous value before overwriting it.
     */
    private volatile String currentPageId = "undefine";
    /**
     * Last issued page-view id: -1 until the first page view, and replaced in initState by the
     * persisted UBT_PVID.
     */
    private AtomicInteger pageViewId = new AtomicInteger(-1);
    private String deviceId;
    /**
     * State for shouldSendEvent: the last event type, how many times in a row it has been seen,
     * how many events arrived in the current second, and that second in epoch seconds.
     */
    private volatile String lastEventName = "";
    private AtomicLong repeatCount = new AtomicLong(0);
    private AtomicLong perSecondCount = new AtomicLong(0);
    private long lastSecond = System.currentTimeMillis() / 1000;
    private static LaunchTracker launchTracker = LaunchTracker.getInstance();
    /**
     * Copied into each event when fillCommonFields is asked for params, so later edits don't
     * change events already built.
     */
    private Map commonParams = new HashMap();
    /**
     * Device details gathered in initState and passed by reference to each event; package-private
     * so NetworkChangeReceiver can refresh its access entry.
     */
    Map commonInfo = new HashMap();
    private static LifecycleTracker lifecycleTracker = LifecycleTracker.getInstance();
    /**
     * Guards init so only the first call performs setup.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Holds the open page view; pageView pops before it pushes, so at most one entry is present.
     */
    private Stack pageStack = new Stack();
    /**
     * Runs real-time sends from dispatchEvent one at a time, off the caller's thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    MobileAgent() {
    }

    public static MobileAgent getInstance() {
        return AgentHolder.UBTMobileAgent.agent;
    }

    /**
     * Builds the positional metric payload: page-view id, current time, page id, name, value and a
     * copy of tags (an empty map for null). Callers may append a sequence number at index 6.
     */
    private List createMetric(int pageViewId, String pageId, String name, double value, Map tags) {
        Map tagsCopy = tags == null ? new HashMap() : new HashMap(tags);
        ArrayList metric = new ArrayList();
        metric.add(pageViewId);
        metric.add(Long.valueOf(System.currentTimeMillis()));
        metric.add(pageId);
        metric.add(name);
        metric.add(value);
        metric.add(tagsCopy);
        return metric;
    }

    /**
     * Priorities below 1, such as 0 or -1, mean the configured default for the type; e.g.
     * trace(key, v, (short) 0) takes ConfigManager's m_trace priority.
     */
    private short getPriority(String type, short priority) {
        if (priority < 1) {
            priority = ConfigManager.getInstance().getPriority(type);
        }
        return priority;
    }

    /**
     * Needs appKey and online already set by init, since the traffic stats, the drop counters and
     * the device id lookup use them.
     */
    private void initState(Context context) {
        this.msgSequenceFile = new SeqNumStore(context.getFilesDir().getPath() + File.separator + "msg_sequence_num_file");
        this.monitorSequenceFile = new SeqNumStore(context.getFilesDir().getPath() + File.separator + "monitor_sequence_num_file");
        TrafficStatsMetric.initTrafficStats(context.getApplicationContext(), this.appKey);
        DropCounter.initDropCounters(this.appKey, "1.0");
        this.deviceId = DeviceIdUtil.loadOrCreateUuid(context.getApplicationContext(), isOnline());
        // Restores session id, last page-view id and last action time, which saveSessionState and
        // beginPageView persist, so numbering and session expiry carry over.
        this.sessionId = new AtomicInteger(ConfigManager.getInstance().getInt("UBT_SID", 0));
        this.pageViewId = new AtomicInteger(ConfigManager.getInstance().getInt("UBT_PVID", -1));
        this.lastActionTime = ConfigManager.getInstance().getLong("UBT_LAST_ACTIONTIME", 0L);
        this.commonInfo.putAll(DeviceInfo.collect(context));
        // Launch and lifecycle tracking start only when the agent runs online.
        if (this.online) {
            launchTracker.start(context, this.lastActionTime);
            lifecycleTracker.init(context);
        }
    }

    /**
     * Fills the duration slot of a page-view payload: index 1 holds the start time and index 3 the
     * -1 placeholder set by beginPageView. E.g. start 10000 and endTime 13500 store 3500. A
     * duration already set is left as is; failures are logged, not thrown.
     */
    private void setDuration(Event pageView, long endTime) {
        try {
            List entry = pageView.getBatch().getEvents();
            if ((entry == null) || (entry.isEmpty())) {
                return;
            }
            Long start = (Long) entry.get(1);
            Long duration = (Long) entry.get(3);
            if ((duration != null) && (duration.longValue() == -1L)) {
                entry.set(3, endTime - start.longValue());
            }
        } catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent", e.getMessage());
        }
    }

    /**
     * Appends the shared header in a fixed positional order: commonInfo, app key, channel, device
     * id, session id and, when withParams is true, a snapshot of commonParams.
     */
    private void fillCommonFields(Event event, String deviceId, int sessionId, boolean withParams) {
        event.addValue(this.commonInfo);
        event.addValue(this.appKey);
        event.addValue(this.channel);
        event.addValue(deviceId);
        event.addValue(sessionId);
        if (withParams) {
            event.addValue(new HashMap(this.commonParams));
        }
    }

    /**
     * Internal path for drop-accounting metrics. It skips shouldSendEvent, so reporting a
     * rate-limit drop is never itself rate limited and never re-enters the limiter.
     */
    private void sendMonitorMetric(String name, double value, Map tags) {
        try {
            if ((name == null) || (name.trim().length() < 1)) {
                AgentLog.logError("UBTMobileAgent", "无效参数:name为空.Ignore sendMonitorMetric event.");
                return;
            }
            buildMetric(name, value, tags);
            AgentLog.debug("UBTMobileAgent", android.os.Process.myPid() + " invoke sendMonitorMetric.");
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }

    /**
     * Hands a single event to EventProducer.addEvents as a one-element list. It is used for
     * immediate dispatch and as the fallback when a real-time send fails.
     */
    private void sendTraceNow(String category, String action, Event event, short priority, long ttl) {
        ArrayList events = new ArrayList();
        events.add(event);
        EventProducer.getInstance().addEvents(category, priority, action, ttl, events);
    }

    /**
     * Routes by priority. 99 is the real-time path; any other priority goes to EventProducer,
     * through addEvent when immediate is false or through sendTraceNow when it is true. The ttl
     * comes from the category's configuration.
     */
    private void dispatchEvent(final String category, final String action, final Event event, boolean immediate, final short priority) {
        final long ttl = ConfigManager.getInstance().getTtl(category);
        // Real-time path: with no network the event goes to addEvent, m_monitor events join
        // RealTimeSendQueue, and all others are sent on the executor.
        if (priority == 99) {
            if (!NetworkUtil.isNetworkAvailable(ConfigManager.getInstance().getContext())) {
                EventProducer.getInstance().addEvent(category, priority, action, ttl, event);
                AgentLog.warn("UBTMobileAgent", "Network is not available, so save ubtdata to LocalQueue.");
            } else if ("m_monitor".equals(category)) {
                RealTimeSendQueue.getInstance().enqueue(event);
            } else {
                this.executor.execute(new Runnable() {
                    public void run() {
                        // A failed send is not retried here; the event is handed to EventProducer
                        // instead.
                        if (!new DataSender().sendRealTime(event)) {
                            AgentLog.warn("UBTMobileAgent", "RealTime Send Trace/Metric fail, then save ubtdata to DB.");
                            MobileAgent.this.sendTraceNow(category, action, event, priority, ttl);
                        }
                    }
                });
            }
        } else if (!immediate) {
            EventProducer.getInstance().addEvent(category, priority, action, ttl, event);
        } else {
            sendTraceNow(category, action, event, priority, ttl);
        }
    }

    /**
     * Variant that takes the device and session ids from the caller, used for metrics whose tags
     * already carry that identity.
     */
    private void sendEvent(String category, String action, String deviceId, int sessionId, boolean withParams, List entry, short priority) {
        try {
            Event event = new Event(category, action);
            fillCommonFields(event, deviceId, sessionId, withParams);
            event.setEvents(entry);
            dispatchEvent(category, action, event, false, priority);
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }

    /**
     * Uses the agent's own device id and getSessionId, which may roll the session over as a side
     * effect.
     */
    private void sendEventInSession(String category, String action, boolean withParams, List entry, short priority) {
        try {
            Event event = new Event(category, action);
            fillCommonFields(event, this.deviceId, getSessionId(), withParams);
            event.setEvents(entry);
            dispatchEvent(category, action, event, false, priority);
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }

    /**
     * Closes the open page view: pops it, fills its duration, appends a sequence number at index 7
     * and dispatches it as m_pv. Does nothing when no page view is open. immediate is true only
     * from onAppTerminated.
     */
    private void finishPageView(boolean immediate) {
        try {
            if (this.pageStack.isEmpty()) {
                return;
            }
            Event pageView = (Event) this.pageStack.pop();
            setDuration(pageView, System.currentTimeMillis());
            pageView.getBatch().getEvents().add(nextMsgSequenceNum());
            dispatchEvent("m_pv", "2", pageView, immediate, ConfigManager.getInstance().getPriority("m_pv"));
        } catch (Throwable e) {
            AgentLog.logError("UBTMobileAgent", e.getMessage());
        }
    }

    /**
     * When tags lack any of sid, pvid, page or vid, it uses the live page and session and adds a
     * sequence number and common params. Otherwise the ids come from tags and neither is added.
     * E.g. tags {sid=7, pvid=3, page=home, vid=abc} yield session 7, page-view 3, page home and
     * device abc. A non-numeric sid or pvid throws, and sendMonitorMetric logs it.
     */
    private void buildMetric(String name, double value, Map tags) {
        short s = ConfigManager.getInstance().getPriority("m_metric");
        List metric;
        if (isParamsMissing(tags)) {
            // The persisted UBT_PVID wins; the in-memory counter is used only when none is stored.
            // sendMetric and trace pick the id the same way.
            int i = ConfigManager.getInstance().getInt("UBT_PVID", -1);
            i = i == -1 ? this.pageViewId.get() : i;
            metric = createMetric(i, this.currentPageId, name, value, tags);
            metric.add(nextMsgSequenceNum());
            sendEventInSession("m_metric", "3", true, metric, s);
        } else {
            int i = TextUtils.isEmpty((CharSequence) tags.get("pvid")) ? -1 : Integer.parseInt((String) tags.get("pvid"));
            String str = TextUtils.isEmpty((CharSequence) tags.get("page")) ? "-1" : (String) tags.get("page");
            String deviceId = TextUtils.isEmpty((CharSequence) tags.get("vid")) ? "-1" : (String) tags.get("vid");
            int sessionId = TextUtils.isEmpty((CharSequence) tags.get("sid")) ? -1 : Integer.parseInt((String) tags.get("sid"));
            metric = createMetric(i, str, name, value, tags);
            sendEvent("m_metric", "3", deviceId, sessionId, false, metric, s);
        }
    }

    // Rate limit: drops events repeated too often or exceeding the per-second maximum.
    private synchronized boolean shouldSendEvent(String type) {
        // Returns false outright when the config is uninitialized or disabled. Otherwise it
        // refuses same-type runs longer than EVENT_THRESHOLD_MAXREPEAT (default 500) and calls
        // beyond EVENT_THRESHOLD_MAXPERSECOND (default 100) within one second.
        boolean allowed = false;
        if (ConfigManager.getInstance().isInitialized() && !ConfigManager.getInstance().isDisabled()) {
            boolean repeatAllowed;
            long l;
            // The type comparison ignores case; a different type starts a new run at 1.
            if ((this.lastEventName != null) && (this.lastEventName.equalsIgnoreCase(type))) {
                l = this.repeatCount.incrementAndGet();
                long maxRepeat = ConfigManager.getInstance().getLong("EVENT_THRESHOLD_MAXREPEAT", 500L);
                if (l > maxRepeat) {
                    // Only the first 50 drops past the limit are reported; e.g. with limit 500,
                    // calls 501 to 550 emit a dataloss metric and later ones drop silently.
                    if (l <= maxRepeat + 50L) {
                        sendMonitorMetric("fx.ubt.mobile.dataloss", DropCounter.forceCount.incrementAndGet(), DropCounter.repeatDrops);
                    }
                    repeatAllowed = false;
                } else {
                    repeatAllowed = true;
                }
            } else {
                this.lastEventName = type;
                this.repeatCount.getAndSet(1);
                repeatAllowed = true;
            }
            l = System.currentTimeMillis() / 1000;
            // The first call in a new second is allowed even past the repeat limit, and it resets
            // both counters, so a repeated type gets a fresh run each second.
            if (l > this.lastSecond) {
                this.lastSecond = l;
                this.perSecondCount.getAndSet(0);
                this.repeatCount.getAndSet(1);
                allowed = true;
            } else {
                // Within the same second a call passes only if both the per-second count and the
                // repeat check allow it; per-second drops are reported for the first 50 only.
                long maxPerSecond = ConfigManager.getInstance().getLong("EVENT_THRESHOLD_MAXPERSECOND", 100);
                long perSecond = this.perSecondCount.incrementAndGet();
                if (perSecond > maxPerSecond) {
                    if (perSecond <= maxPerSecond + 50L) {
                        sendMonitorMetric("fx.ubt.mobile.dataloss", DropCounter.priorCount.incrementAndGet(), DropCounter.maxPerSecDrops);
                    }
                } else {
                    allowed = repeatAllowed;
                }
            }
            if (!allowed) {
                AgentLog.warn("UBTMobileAgent", "用户操作频率达到的限流配置");
            }
            return allowed;
        }
        AgentLog.debug("UBTMobileAgent", "Server Set UBT-SDK DISABLED...");
        return false;
    }

    private boolean isParamsMissing(Map tags) {
        return (tags == null) || (tags.isEmpty()) || (TextUtils.isEmpty((CharSequence) tags.get("sid"))) || (TextUtils.isEmpty((CharSequence) tags.get("pvid"))) || (TextUtils.isEmpty((CharSequence) tags.get("page"))) || (TextUtils.isEmpty((CharSequence) tags.get("vid")));
    }

    private boolean checkInitialized(String type) {
        if (!ConfigManager.getInstance().isInitialized()) {
            AgentLog.logError("UBTMobileAgent", "未调用初始化方法,忽略 " + type);
            return false;
        }
        return true;
    }

    /**
     * When not online, it reads the persisted UBT_SID and falls back to the in-memory id when none
     * is stored. Online, every call refreshes lastActionTime, and after SESSION_EXPIRY of idleness
     * the id is bumped and persisted first. E.g. session 5 with its last action 31 minutes ago
     * under the 30-minute default becomes 6.
     */
    private int getSessionId() {
        int i;
        if (!isOnline()) {
            i = ConfigManager.getInstance().getInt("UBT_SID", 0);
            if (i == 0) {
                i = this.sessionId.get();
            }
        } else {
            if (isSessionExpired()) {
                this.lastActionTime = System.currentTimeMillis();
                this.sessionId.incrementAndGet();
                saveSessionState();
            } else {
                this.lastActionTime = System.currentTimeMillis();
            }
            i = this.sessionId.get();
        }
        return i;
    }

    /**
     * Opens a page view unless rate limited; in that case currentPageId and the counters stay
     * untouched. Payload layout: 0 new page-view id, 1 start time, 2 page id, 3 duration
     * placeholder -1, 4 previous page-view id, 5 previous page id, 6 properties map. setDuration
     * and addPageProperties index into it.
     */
    private void beginPageView(String pageId) {
        if (!shouldSendEvent("m_pv")) {
            return;
        }
        Event pageView = new Event("m_pv", "2");
        fillCommonFields(pageView, this.deviceId, getSessionId(), true);
        ArrayList entry = new ArrayList();
        int i = this.pageViewId.get();
        entry.add(this.pageViewId.incrementAndGet());
        entry.add(System.currentTimeMillis());
        entry.add(pageId);
        entry.add(-1L);
        entry.add(i);
        entry.add(this.currentPageId);
        entry.add(new HashMap());
        pageView.setEvents(entry);
        this.currentPageId = pageId;
        this.pageStack.push(pageView);
        // Persisting the new id lets trace, sendMetric and buildMetric, which read UBT_PVID first,
        // pick it up.
        ConfigManager.getInstance().putString("UBT_PVID", String.valueOf(this.pageViewId.get()));
    }

    /**
     * Writes the session id and last action time together, so initState restores them as a
     * matching pair.
     */
    private void saveSessionState() {
        HashMap state = new HashMap(8);
        state.put("UBT_SID", String.valueOf(this.sessionId.get()));
        state.put("UBT_LAST_ACTIONTIME", String.valueOf(this.lastActionTime));
        ConfigManager.getInstance().putConfig(state);
    }

    /**
     * Compares the milliseconds since the last action with SESSION_EXPIRY (default 1800000, 30
     * minutes). With lastActionTime still 0 on a first run the gap is huge, so the first online
     * event starts session 1.
     */
    private boolean isSessionExpired() {
        int i = ConfigManager.getInstance().getInt("SESSION_EXPIRY", 1800000);
        long l = System.currentTimeMillis() - this.lastActionTime;
        return l > i;
    }

    /**
     * Synchronized within the process and file-locked for the counter file: reads, increments,
     * writes back and returns, so a stored 41 yields 42. On failure it logs and returns the value
     * reached so far, which is 0 when the read failed.
     */
    private synchronized long nextMsgSequenceNum() {
        long l = 0L;
        FileLock lock = null;
        try {
            lock = this.msgSequenceFile.lock();
            l = this.msgSequenceFile.readSeqNum();
            AgentLog.info("UBTMobileAgent", Thread.currentThread().getName() + " createMsgSequenceNum: " + (l = l + 1L) + "\n");
            this.msgSequenceFile.writeSeqNum(l);
        } catch (Exception e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        } finally {
            this.msgSequenceFile.unlock(lock);
        }
        return l;
    }

    public int pageView(String pageId) {
        return pageView(pageId, null);
    }

    /**
     * Returns the current page-view id on every path, including ignored calls for an empty id, for
     * an agent that is not online and for missing initialization.
     */
    public int pageView(String pageId, Map params) {
        try {
            if ((pageId == null) || (pageId.trim().length() < 1)) {
                AgentLog.logError("UBTMobileAgent", "pageID为空,忽略 m_pv");
                sendMonitorMetric("fx.ubt.mobile.dataloss", DropCounter.expireCount.incrementAndGet(), DropCounter.argsDrops);
                return this.pageViewId.get();
            }
            if (!isOnline()) {
                AgentLog.warn("UBTMobileAgent", "pageView只能主进程进行调用...");
                return this.pageViewId.get();
            }
            if (!ConfigManager.getInstance().isInitialized()) {
                AgentLog.logError("UBTMobileAgent", "未调用初始化方法,忽略 m_pv pageID:" + pageId);
                return this.pageViewId.get();
            }
            // finishPageView runs even when beginPageView is then rate limited, which leaves no
            // page open.
            finishPageView(false);
            beginPageView(pageId);
            addPageProperties(params);
            AgentLog.debug("UBTMobileAgent", android.os.Process.myPid() + " invoke pageView.");
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
        return this.pageViewId.get();
    }

    /**
     * Only the first call sets up; later calls only update the channel. initialized stays true
     * even if setup throws, so a later call does not redo it.
     */
    public void init(final Context context, String appKey, String channel, final boolean online, final Environment environment) {
        if (initialized.compareAndSet(false, true)) {
            // appKey and online are assigned before initState, which reads both.
            this.appKey = appKey;
            this.channel = channel;
            this.online = online;
            try {
                Configurator.getInstance().init(context, online, environment);
                initState(context);
                context.registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                // RealTimeSendService runs on its own thread, separate from the executor.
                new Thread(new RealTimeSendService()).start();
            } catch (Throwable e) {
                AgentLog.error("UBTMobileAgent", e.getMessage(), e);
            }
        } else {
            this.channel = channel;
        }
    }

    public void sendMetric(String name, Number value, Map tags) {
        sendMetric(name, value, tags, ConfigManager.getInstance().getPriority("m_metric"));
    }

    /**
     * A priority below 1 falls back to configuration. The payload is createMetric's list plus a
     * sequence number at index 6, sent in the current session with common params.
     */
    public void sendMetric(String name, Number value, Map tags, short priority) {
        try {
            short s;
            if ((name == null) || (value == null) || (name.trim().length() < 1)) {
                AgentLog.logError("UBTMobileAgent", "无效参数:name,value为空.Ignore sendMetric event.");
                sendMonitorMetric("fx.ubt.mobile.dataloss", DropCounter.expireCount.incrementAndGet(), DropCounter.argsDrops);
                return;
            }
            if (!checkInitialized("m_metric")) {
                AgentLog.logError("UBTMobileAgent", "Metric name:" + name);
                return;
            }
            if (!shouldSendEvent("m_metric")) {
                AgentLog.warn("UBTMobileAgent", "lose sendMetric data");
                return;
            }
            s = getPriority("m_metric", priority);
            int i = ConfigManager.getInstance().getInt("UBT_PVID", -1);
            i = i == -1 ? this.pageViewId.get() : i;
            List metric = createMetric(i, this.currentPageId, name, value.doubleValue(), tags);
            metric.add(nextMsgSequenceNum());
            sendEventInSession("m_metric", "3", true, metric, s);
            AgentLog.debug("UBTMobileAgent", android.os.Process.myPid() + " invoke sendMetric.name:" + name + " value:" + value + " tag:" + tags + " priority:" + s);
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public void trace(String key, Object value) {
        trace(key, value, ConfigManager.getInstance().getPriority("m_trace"));
    }

    /**
     * Trace payload: page-view id, time, current page id, key, value and sequence number, sent in
     * the current session with common params.
     */
    public void trace(String key, Object value, short priority) {
        try {
            if ((key == null) || (key.trim().length() < 1)) {
                AgentLog.logError("UBTMobileAgent", "无效参数:key为空.Ignore trace event.");
                sendMonitorMetric("fx.ubt.mobile.dataloss", DropCounter.expireCount.incrementAndGet(), DropCounter.argsDrops);
                return;
            }
            if (!checkInitialized("m_trace")) {
                AgentLog.logError("UBTMobileAgent", "trace key:" + key);
                return;
            }
            if (!shouldSendEvent("m_trace")) {
                AgentLog.warn("UBTMobileAgent", "lose trace data");
                return;
            }
            ArrayList entry = new ArrayList();
            short i = getPriority("m_trace", priority);
            int j = ConfigManager.getInstance().getInt("UBT_PVID", -1);
            j = j == -1 ? this.pageViewId.get() : j;
            entry.add(j);
            entry.add(System.currentTimeMillis());
            entry.add(this.currentPageId);
            entry.add(key);
            entry.add(value);
            entry.add(nextMsgSequenceNum());
            sendEventInSession("m_trace", "3", true, entry, i);
            AgentLog.debug("UBTMobileAgent", android.os.Process.myPid() + " invoke trace.");
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }

    /**
     * Merges params into the properties map at index 6 of the open page view; popping and
     * re-pushing keeps it on top. Ignored when params are empty or no page view is open, e.g.
     * after a rate-limited pageView.
     */
    public void addPageProperties(Map params) {
        try {
            if ((params == null) || (params.isEmpty()) || (this.pageStack.isEmpty())) {
                return;
            }
            Event pageView = (Event) this.pageStack.pop();
            List entry = pageView.getBatch().getEvents();
            if ((entry != null) && (!entry.isEmpty())) {
                HashMap properties = (HashMap) entry.get(6);
                properties.putAll(params);
                entry.set(6, properties);
            }
            this.pageStack.push(pageView);
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }

    /**
     * Saves what the local queue still holds. When online it then persists session state and
     * finishes the open page view before reporting traffic and closing the dispatcher, storage and
     * sequence file. finishPageView needs the sequence file, so it must come before close. The
     * receiver is unregistered whether or not the agent is online.
     */
    public void onAppTerminated() {
        try {
            AgentLog.debug("UBTMobileAgent", android.os.Process.myPid() + " invoke appTerminated.");
            ArrayList pending = new ArrayList(LocalMessageQueue.getInstance().getMaxMessages());
            LocalMessageQueue.getInstance().drainAll(pending);
            DataStorage.getInstance().saveBatch(pending);
            if (isOnline()) {
                saveSessionState();
                finishPageView(true);
                TrafficStatsMetric.reportTraffic(this.appKey, this.sessionId.get(), this.channel, this.pageViewId.get(), this.currentPageId, this.deviceId, this.commonInfo);
                EventDispatcher.getInstance().stop();
                DataStorage.getInstance().close();
                this.msgSequenceFile.close();
            }
            ConfigManager.getInstance().getContext().unregisterReceiver(this.networkReceiver);
        } catch (Throwable e) {
            AgentLog.error("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public boolean isOnline() {
        return this.online;
    }
}
