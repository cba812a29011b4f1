/*
 * Starts the agent and checks two start-up effects. Advancing the main looper 5 seconds lets a
 * launch metric (m_metric, fx.ubt.mobile.launch) reach storage. Switching the active network to
 * Wi-Fi and then broadcasting a connectivity change turns the agent's common access field from 2G
 * into WIFI.
 */
package com.alderen.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchTest {

    @Test
    public void launchMetricIsQueuedAndConnectivityChangeUpdatesAccess() throws Exception {
        MobileAgent agent = AgentRule.start();
        // Robolectric's main looper only runs when it is told to, so the fake clock is moved 5
        // seconds to run what the agent scheduled there before storage is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(AgentRule.find(AgentRule.stored(), "m_metric", "fx.ubt.mobile.launch"));

        Application app = RuntimeEnvironment.getApplication();
        // Before any change the access field reads 2G, so the later WIFI value can only come from
        // the broadcast path.
        assertEquals("2G", agent.commonInfo.get("access"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // The broadcast is delivered on the main looper, so idle() has to run before the access
        // field is read again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WIFI", agent.commonInfo.get("access"));
    }
}
