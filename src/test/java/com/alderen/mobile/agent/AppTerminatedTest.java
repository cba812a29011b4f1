/*
 * Robolectric tests of the traffic metric and of app termination. A shadow replaces TrafficStats'
 * per-uid counters with one settable value, so the test chooses each byte total. The termination
 * test makes the collector answer 500. It then waits for the dispatcher thread to end and reads
 * storage directly to check that queued events survived.
 */
package com.alderen.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.TrafficStats;

import com.alderen.mobile.core.transport.DataStorage;
import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.QueueItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = AppTerminatedTest.ShadowUidTraffic.class)
public class AppTerminatedTest {

    /** The app's received and sent bytes, as the device counts them. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTraffic {
        /**
         * Received and sent bytes both return this value, so the recv metric changes exactly as
         * this value does.
         */
        static long bytes;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return bytes;
        }
    }

    @Test
    public void eachTrafficReportGivesTheBytesSinceTheLastOne() throws Exception {
        MobileAgent agent = AgentRule.start();
        ShadowUidTraffic.bytes = 1000;
        // Records the 1000-byte baseline before any report.
        TrafficStatsMetric.initTrafficStats(RuntimeEnvironment.getApplication(), "test_app");
        List received = new ArrayList();
        // Trace: 1000 to 1100 gives 100, and 1100 to 1150 gives 50. The expected [100, 50] shows
        // that each report subtracts the previous report's total, not the first baseline.
        for (long bytes : new long[]{1100, 1150}) {
            ShadowUidTraffic.bytes = bytes;
            TrafficStatsMetric.reportTraffic("test_app", 1, "channel", 0, "page", "vid", agent.commonInfo);
            // AgentRule.find matches the metric name at entry index 3; index 4 holds the reported
            // value.
            received.add(AgentRule.find(AgentRule.stored(), "m_metric", "fx.ubt.mobile.traffic.recv").getEvent().getBatch().getEvents().get(4));
        }
        assertEquals(Arrays.asList(100L, 50L), received);
    }

    @Test
    public void terminationStoresTheQueueAndFinishesThePageView() throws Exception {
        MobileAgent agent = AgentRule.start();
        agent.pageView("open_page");
        agent.trace("queued", "value");
        // The dispatcher's last send on stop fails, so what was stored stays for the next start.
        AgentRule.status = 500;
        agent.onAppTerminated();
        // Waits up to ten seconds for each thread named Dispatcher-Thread, so its last send has
        // finished before storage is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Dispatcher-Thread")) {
                t.join(10000);
            }
        }
        // If the database is closed, init reopens it and clears the loader marks for this pid, so
        // the load below returns rows that were loaded but not deleted. If the database is still
        // open, init does nothing.
        DataStorage.init(ConfigManager.getInstance().getContext());
        List<QueueItem> items = new ArrayList<QueueItem>(DataStorage.getInstance().load(100));
        assertNotNull(AgentRule.find(items, "m_trace", "queued"));
        QueueItem pageView = null;
        // If several page-view rows exist, the last one loaded is kept.
        for (QueueItem item : items) {
            if (item.getTopic().equals("m_pv")) {
                pageView = item;
            }
        }
        assertNotNull(pageView);
        List entry = pageView.getEvent().getBatch().getEvents();
        assertEquals("open_page", entry.get(2));
        // The cast fails unless index 3 holds a Long, so the check also pins the type.
        assertTrue((Long) entry.get(3) >= 0);
    }
}
