package com.alderen.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alderen.mobile.core.transport.DataStorage;
import com.b.a.a.queue.QueueItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppTerminatedTest {

    @Test
    public void terminationStoresTheQueueAndFinishesThePageView() throws Exception {
        MobileAgent agent = AgentRule.start();
        agent.pageView("open_page");
        agent.trace("queued", "value");
        // The dispatcher's last send on stop fails, so what was stored stays for the next start.
        AgentRule.status = 500;
        agent.onAppTerminated();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Dispatcher-Thread")) {
                t.join(10000);
            }
        }
        DataStorage.init(RuntimeEnvironment.getApplication());
        List<QueueItem> items = new ArrayList<QueueItem>(DataStorage.getInstance().load(100));
        assertNotNull(AgentRule.find(items, "m_trace", "queued"));
        QueueItem pageView = null;
        for (QueueItem item : items) {
            if (item.getTopic().equals("m_pv")) {
                pageView = item;
            }
        }
        assertNotNull(pageView);
        List entry = pageView.getEvent().getBatch().getEvents();
        assertEquals("open_page", entry.get(2));
        assertTrue((Long) entry.get(3) >= 0);
    }
}
