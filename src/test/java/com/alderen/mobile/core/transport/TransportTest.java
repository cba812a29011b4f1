/*
 * Tests the layer between storage and the network. ConfigManager.restorePending pulls stored
 * batches into a pending map, and DataSender splits them into size-limited DispatchPackets and
 * posts them. The real-time queue keeps running after a failed batch cannot be stored, and
 * QueueCleanTask trims DataStorage by priority and expiry. Each test begins with a started agent
 * and an empty pending map. Changed settings and statuses are put back in finally or at the end,
 * because the singletons carry over to later tests.
 */
package com.alderen.mobile.core.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alderen.mobile.agent.AgentRule;
import com.alderen.mobile.agent.EventProducer;
import com.alderen.mobile.core.storage.RealTimeSendQueue;
import com.b.a.a.queue.Batch;
import com.b.a.a.queue.ConfigManager;
import com.b.a.a.queue.Event;
import com.b.a.a.queue.EventPriority;
import com.b.a.a.queue.QueueItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransportTest {
    private final ConfigManager config = ConfigManager.getInstance();

    @Before
    public void start() throws Exception {
        AgentRule.start();
        // Clears whatever an earlier restore left in the shared pending map, so the size checks
        // below count only what this test restores.
        config.getPending().clear();
    }

    /**
     * Builds an m_trace event with source 3, common as its only key value, and value as its only
     * event.
     */
    private static Event event(String value) {
        Event event = new Event("m_trace", "3");
        event.addValue("common");
        event.setEvents(new ArrayList(Arrays.asList(value)));
        return event;
    }

    @Test
    public void restorePendingNeverLoadsTheSameRowTwice() {
        // Both events are stored in one call with the same topic, priority 4 and source. The first
        // pending list must then hold both batches, each with its own sequence.
        EventProducer.getInstance().addEvents("m_trace", (short) 4, "3", 60000L, Arrays.asList(event("a"), event("b")));
        assertTrue(config.restorePending());
        List<Batch> batches = (List<Batch>) config.getPending().values().iterator().next();
        assertEquals(2, batches.size());
        assertTrue(batches.get(0).getSequence() != batches.get(1).getSequence());
        // A second restore finds nothing new: rows already pending are not loaded again, so it
        // returns false and the list stays at 2.
        assertFalse(config.restorePending());
        assertEquals(2, ((List) config.getPending().values().iterator().next()).size());
    }

    @Test
    public void buildPackagesSplitsALongRangeAndKeepsASingleOversizedBatch() {
        // Five 1500-character batches with sequences 0 to 4. Over the range 0 to 4, buildPackages
        // must split them into more than one packet, each within MAX_PACKAGE_LENGTH. All five ids
        // must come back in order, so both bounds of the range are included.
        char[] filler = new char[1500];
        Arrays.fill(filler, 'x');
        List<Batch> batches = new ArrayList<Batch>();
        for (int i = 0; i < 5; i++) {
            Event e = event(new String(filler));
            e.setSequence(i);
            batches.add(e.getBatch());
        }
        Event first = event("");
        List<DispatchPacket> packets = new DataSender().buildPackages(first.getKey(), batches, 0, 4);
        assertTrue(packets.size() > 1);
        List sequences = new ArrayList();
        for (DispatchPacket packet : packets) {
            assertTrue(packet.payload.length() <= EventPriority.MAX_PACKAGE_LENGTH);
            sequences.addAll(packet.eventIds);
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sequences);

        // A lone 5000-character batch over the range 0 to 0 must still come back as one packet
        // with status OK.
        Event huge = event(new String(new char[5000]).replace('\0', 'y'));
        packets = new DataSender().buildPackages(huge.getKey(), Arrays.asList(huge.getBatch()), 0, 0);
        assertEquals(1, packets.size());
        assertEquals(PackageStatus.OK, packets.get(0).status);
    }

    @Test
    public void failedSendKeepsEventsPendingAnd414DropsThem() throws Exception {
        EventProducer.getInstance().addEvents("m_trace", (short) 4, "3", 60000L, Arrays.asList(event("kept")));
        config.restorePending();
        long stored = DataStorage.getInstance().getCount();
        // With 503 the post is made, because received gets kept, but the row stays pending and in
        // storage. With 414, the same call empties pending and deletes the row.
        AgentRule.status = 503;
        // Each getPriority call on a new DataSender triggers a send of the pending batches, as the
        // poll after it shows.
        new DataSender().getPriority();
        assertTrue(AgentRule.received.poll(5, TimeUnit.SECONDS).contains("\"kept\""));
        assertEquals(1, config.getPending().size());
        assertEquals(stored, DataStorage.getInstance().getCount());

        AgentRule.status = 414;
        new DataSender().getPriority();
        assertTrue(config.isPendingEmpty());
        assertEquals(stored - 1, DataStorage.getInstance().getCount());
        AgentRule.status = 200;
    }

    @Test
    public void realTimeServiceGoesOnAfterABatchFailsToStore() throws Exception {
        // Empties received so the polls below see only this test's posts.
        AgentRule.received.clear();
        AgentRule.status = 500;
        DataStorage.getInstance().close();
        try {
            // Refused, retried and refused, then storing it throws while the storage is closed.
            RealTimeSendQueue.getInstance().enqueue(event("unstored"));
            // Both attempts must reach received before the storage failure is reached.
            for (int i = 0; i < 2; i++) {
                assertTrue(AgentRule.received.poll(5, TimeUnit.SECONDS).contains("\"unstored\""));
            }
            AgentRule.status = 200;
            // If the service thread had stopped on the storage failure, next would never be posted
            // and the poll would return null after 5 seconds.
            RealTimeSendQueue.getInstance().enqueue(event("next"));
            String json = AgentRule.received.poll(5, TimeUnit.SECONDS);
            assertTrue(String.valueOf(json), json != null && json.contains("\"next\""));
        } finally {
            // Reopens storage on the same context so later tests have a working DataStorage.
            DataStorage.init(config.getContext());
            AgentRule.status = 200;
        }
    }

    /**
     * Builds a storage row directly with the given priority and timestamp; the cleaner test
     * expects the row stamped now - 1 to be treated as expired.
     */
    private static QueueItem item(int priority, long timestamp) {
        QueueItem item = new QueueItem();
        item.setTopic("m_trace");
        item.setSource("3");
        item.setPriority((short) priority);
        item.setTimestamp(timestamp);
        item.setEvent(event("clean"));
        return item;
    }

    @Test
    public void cleanerDropsLowPriorityAtTheLimitAndExpiredRowsFrom75Percent() {
        DataStorage storage = DataStorage.getInstance();
        long now = System.currentTimeMillis();
        // Removing every priority up to Short.MAX_VALUE clears rows left by earlier tests, so the
        // counts below are exact.
        storage.removeByPriority(Short.MAX_VALUE);
        // With a limit of 4, 75 percent is 3 rows.
        config.putString("LOCALQUEUE_MAXSIZE", "4");
        try {
            QueueCleanTask task = new QueueCleanTask(QueueCleanService.getInstance());
            storage.saveBatch(Arrays.asList(item(5, now + 60000), item(10, now + 60000), item(11, now - 1), item(20, now + 60000)));
            // The asserts fit this trace. Four rows reach the limit, so priorities 5 and 10 go and
            // 2 rows are left, which is below 3, so the expired priority-11 row stays. The second
            // run finds 2 rows and changes nothing. After one more row, the third run sees 3 rows,
            // removes the expired row and leaves the two priority-20 rows.
            task.run();
            assertEquals(2, storage.getCount());
            task.run();
            assertEquals(2, storage.getCount());
            storage.saveBatch(Arrays.asList(item(20, now + 60000)));
            task.run();
            assertEquals(2, storage.getCount());
            for (Object left : storage.load(10)) {
                assertEquals(20, ((QueueItem) left).getPriority());
            }
        } finally {
            config.putString("LOCALQUEUE_MAXSIZE", "1024");
        }
    }
}
