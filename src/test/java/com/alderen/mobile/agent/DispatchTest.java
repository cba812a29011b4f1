/*
 * Follows one page view from MobileAgent through DataStorage to an HTTP post. After two pageView
 * calls, the JSON captured in AgentRule.received must start with the m_pv topic header and contain
 * page_a. The stored rows must then be removed until the count reaches zero.
 */
package com.alderen.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alderen.mobile.core.transport.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DispatchTest {

    @Test
    public void pageViewIsStoredThenPostedAndRemoved() throws Exception {
        MobileAgent agent = AgentRule.start("DISPATCH_PERIOD_CELLULAR_2G", "200");
        agent.pageView("page_a");
        agent.pageView("page_b");
        // QueueDumpTask moves the finished page view into storage; the dispatcher loads and posts it.
        String json = AgentRule.received.poll(20, TimeUnit.SECONDS);
        // The posted payload is an array whose first element is the topic and source pair
        // ["m_pv","2"], followed by an array of event objects.
        assertTrue(json, json.startsWith("[[\"m_pv\",\"2\"],[{"));
        assertTrue(json, json.contains(",\"page_a\","));
        // Rows are removed after the post on another thread, so the count is polled for up to 5
        // seconds (50 × 100 ms) before the final check.
        for (int i = 0; i < 50 && DataStorage.getInstance().getCount() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, DataStorage.getInstance().getCount());
    }
}
