/*
 * Checks that stopping the only started activity moves queued events from LocalMessageQueue into
 * DataStorage. The move waits for the posted task to run on the main looper.
 */
package com.alderen.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alderen.mobile.core.storage.LocalMessageQueue;
import com.alderen.mobile.core.transport.DataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundTest {

    @Test
    public void goingToTheBackgroundMovesTheQueueIntoStorage() throws Exception {
        MobileAgent agent = AgentRule.start();
        // setup creates, starts and resumes the activity, so the tracker's started count is one.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        agent.trace("queued", "value");
        // stop brings the count to zero and posts the report task, but nothing moves until the
        // main looper runs it.
        activity.pause().stop();
        // Runs the posted task; without this the queue would still hold the trace.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList left = new ArrayList();
        LocalMessageQueue.getInstance().drainAll(left);
        // Drained empty, the queue proves the move happened rather than a copy; the load below
        // then finds the trace in storage.
        assertEquals(0, left.size());
        assertNotNull(AgentRule.find(new ArrayList(DataStorage.getInstance().load(100)), "m_trace", "queued"));
    }
}
