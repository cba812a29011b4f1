/*
 * Exercises MobileAgent's public calls against the shared ConfigManager and DataStorage
 * singletons. init brings up config with a 36-character UBT_UUID, storage and a live dispatcher
 * thread. trace and sendMetric queue items that carry the common fields, while an empty key is
 * dropped and counted. A per-second threshold caps bursts, and a priority-99 trace is posted at
 * once and falls back to storage when the post is refused. Each test starts with AgentRule.start,
 * and AgentRule.status is the HTTP status that posts are answered with.
 */
package com.alderen.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alderen.mobile.core.transport.DataStorage;
import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.QueueItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileAgentTest {

    @Test
    public void initStartsConfigStorageAndDispatcher() throws Exception {
        AgentRule.start();
        assertTrue(ConfigManager.getInstance().isInitialized());
        // 36 characters is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, ConfigManager.getInstance().getString("UBT_UUID", "").length());
        assertTrue(DataStorage.getInstance().getCount() >= 0);
        // The dispatcher's thread ends at once outside the main process.
        Thread.sleep(200);
        // Every live thread is scanned by name; the dispatcher counts only if a thread named
        // Dispatcher-Thread is still alive after the 200 ms pause.
        boolean running = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            running |= t.getName().equals("Dispatcher-Thread") && t.isAlive();
        }
        assertTrue(running);

        // Waits up to 10 seconds for the config load thread, so the persist call below does not
        // overlap that first load.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("LoadConfig-Thread")) {
                t.join(10000);
            }
        }
        // A load after the first one has finished starts again.
        ConfigManager.getInstance().persist();
    }

    @Test
    public void traceAndMetricAreQueuedWithCommonFieldsAndDropsAreCounted() throws Exception {
        MobileAgent agent = AgentRule.start();
        agent.trace("user_key", "value");
        agent.sendMetric("user_metric", 5, null);
        // An empty key must not be queued: the asserts below expect no such trace and an
        // fx.ubt.mobile.dataloss metric in its place.
        agent.trace("", "value");
        List<QueueItem> items = AgentRule.stored();
        QueueItem trace = AgentRule.find(items, "m_trace", "user_key");
        assertNotNull(trace);
        // In the batch's event list, index 3 holds the key and index 4 holds the traced value; the
        // burst count below relies on index 3.
        assertEquals("value", trace.getEvent().getBatch().getEvents().get(4));
        // The key's params hold the common fields by position: a map with access at 0, the string
        // test_app at 1 and the UBT_UUID at 3.
        List common = trace.getEvent().getKey().getParams();
        assertEquals("2G", ((Map) common.get(0)).get("access"));
        assertEquals("test_app", common.get(1));
        assertEquals(ConfigManager.getInstance().getString("UBT_UUID", ""), common.get(3));
        assertNotNull(AgentRule.find(items, "m_metric", "user_metric"));
        assertEquals(null, AgentRule.find(items, "m_trace", ""));
        assertNotNull(AgentRule.find(items, "m_metric", "fx.ubt.mobile.dataloss"));

        ConfigManager.getInstance().putString("EVENT_THRESHOLD_MAXPERSECOND", "3");
        // With the threshold at 3, this sleep wakes about 10 ms into a fresh second; for example,
        // at 300 ms past the second it sleeps 710 ms. Most of the 20 calls then fall within one
        // second.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        try {
            for (int i = 0; i < 20; i++) {
                agent.trace("burst", i);
            }
        } finally {
            // The setting is restored in finally because ConfigManager is a singleton that later
            // tests read.
            ConfigManager.getInstance().putString("EVENT_THRESHOLD_MAXPERSECOND", "100");
        }
        // Counts the stored items whose key (index 3) is burst.
        int kept = 0;
        for (QueueItem item : AgentRule.stored()) {
            kept += "burst".equals(item.getEvent().getBatch().getEvents().get(3)) ? 1 : 0;
        }
        // 4 a second (the first call of a second, then 3); a second that turns adds at most 4.
        assertTrue("kept " + kept, kept >= 4 && kept <= 8);
    }

    @Test
    public void realTimeEventIsSentAtOnceAndStoredWhenSendFails() throws Exception {
        MobileAgent agent = AgentRule.start();
        // With priority 99 the trace is posted directly, and the poll picks it up within 10
        // seconds without waiting for a dispatch period.
        agent.trace("now", "value", (short) 99);
        String json = AgentRule.received.poll(10, TimeUnit.SECONDS);
        assertNotNull(json);
        assertTrue(json, json.contains("\"now\""));

        // A 500 reply makes the direct post fail. The later trace must then appear in storage with
        // its priority 99 kept, and received still holds the failed attempt.
        AgentRule.status = 500;
        agent.trace("later", "value", (short) 99);
        QueueItem stored = null;
        // Storage is polled for up to 5 seconds (50 × 100 ms), because the fallback store happens
        // after the failed post on another thread.
        for (int i = 0; i < 50 && stored == null; i++) {
            Thread.sleep(100);
            stored = AgentRule.find(AgentRule.stored(), "m_trace", "later");
        }
        assertNotNull(stored);
        assertEquals(99, stored.getPriority());
        assertFalse(AgentRule.received.isEmpty());
    }
}
