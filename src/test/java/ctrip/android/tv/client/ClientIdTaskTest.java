package ctrip.android.tv.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ClientIdTaskTest {

    @Test
    public void storesTheIdOfASuccessReplyAndTheFallbackWhenTheRequestFails() throws Exception {
        final String[] body = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            body[0] = exchange.getRequestMethod() + " " + out;
            byte[] reply = "{\"Result\":\"success\",\"ClientID\":\"32001122\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/GetMKTClientID";
        try {
            new ClientIdTask().doInBackground(url, "DeviceID=abc&SystemCode=70");
        } finally {
            server.stop(0);
        }
        assertEquals("POST DeviceID=abc&SystemCode=70", body[0]);
        assertEquals("32001122", ClientIdTask.getClientId());
        assertTrue(ClientIdTask.isReady());

        new ClientIdTask().doInBackground(url, "DeviceID=abc&SystemCode=70");
        assertEquals("00000000000000000000", ClientIdTask.getClientId());
    }
}
