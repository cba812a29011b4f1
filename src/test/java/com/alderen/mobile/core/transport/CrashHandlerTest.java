/*
 * Follows a crash from an uncaught exception to a stored trace. The agent's handler writes one
 * file under files/crash_report and passes the exception on to the handler installed before
 * AgentRule.start. scanCrashReports then turns that file into an fx.ubt.mobile.appcrash trace and
 * deletes it.
 */
package com.alderen.mobile.core.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alderen.mobile.agent.AgentRule;
import com.b.a.a.monitor.DeviceInfo;
import com.b.a.a.queue.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

    @Test
    public void crashIsWrittenToAFileThatTheNextScanTracesAndDeletes() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // The recording handler is installed before the agent starts, so the test can see what the
        // agent's handler passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        AgentRule.start();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        // Exactly one exception is passed on: the crash is neither swallowed nor reported twice.
        assertEquals(1, passedOn.size());
        File folder = new File(ConfigManager.getInstance().getContext().getFilesDir(), "crash_report");
        assertEquals(1, folder.listFiles().length);

        CrashHandler.getInstance().scanCrashReports();
        assertEquals(0, folder.listFiles().length);
        // The trace's value at index 4 is a map holding uuid, deviceInfo, reason (the exception's
        // toString) and backtrace, and the backtrace must name this test class.
        Map crash = (Map) AgentRule.find(AgentRule.stored(), "m_trace", "fx.ubt.mobile.appcrash").getEvent().getBatch().getEvents().get(4);
        assertEquals(ConfigManager.getInstance().getString("UBT_UUID", ""), crash.get("uuid"));
        assertEquals(DeviceInfo.getDeviceInfo(), crash.get("deviceInfo"));
        assertEquals("java.lang.IllegalStateException: boom", crash.get("reason"));
        assertTrue(((String) crash.get("backtrace")).contains("CrashHandlerTest"));
    }
}
