package ctrip.android.tv.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ClientIdTaskTest {

    @Test
    public void storesTheIdIssuedForItsDeviceAndTheFallbackWhenTheRequestFails() throws Exception {
        // Port 0 lets the system choose a free port, which the URL below reads back.
        ServerStandIn standIn = new ServerStandIn(0);
        standIn.server.start();
        String url = "http://127.0.0.1:" + standIn.server.getAddress().getPort() + "/restapi/soa2/10989/json/GetMKTClientID";
        try {
            new ClientIdTask().doInBackground(url, "DeviceID=abc&SystemCode=70");
        } finally {
            // Stopping the server here makes the later request fail, as the fallback check needs.
            standIn.server.stop(0);
        }
        assertEquals(Collections.singletonMap("abc", ClientIdTask.getClientId()), standIn.clientIds);
        assertTrue(ClientIdTask.isReady());

        new ClientIdTask().doInBackground(url, "DeviceID=abc&SystemCode=70");
        assertEquals("00000000000000000000", ClientIdTask.getClientId());
    }
}
