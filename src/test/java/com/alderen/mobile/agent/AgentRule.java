package com.alderen.mobile.agent;

import android.app.Application;

import com.alderen.mobile.core.transport.DataStorage;
import com.b.a.a.monitor.LifecycleTracker;
import com.b.a.a.queue.QueueItem;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import standin.ServerStandIn;

/**
 * Test helpers: the agent started as TvApplication starts it, a loopback collector that decodes
 * each d= back to its JSON with the stand-in collector's decode, and what storage holds.
 */
public class AgentRule {
    /** Each decoded payload the collector received, added once it has answered with status. */
    public static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The status the collector answers. */
    public static volatile int status = 200;
    private static HttpServer server;

    /**
     * Starts the agent once for the JVM, after storing these settings (key, value, ...), as a
     * config download would. DISPATCH_URL points at the collector.
     */
    public static MobileAgent start(String... settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/bf.gif", exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                String d = query.replaceAll(".*[?&]?d=([^&]*).*", "$1");
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                try {
                    received.add(ServerStandIn.decode(d));
                } catch (Exception e) {
                    received.add("undecodable: " + e);
                }
            });
            server.start();
            android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("ubt_settings", 0).edit();
            prefs.putString("DISPATCH_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/bf.gif");
            for (int i = 0; i < settings.length; i += 2) {
                prefs.putString(settings[i], settings[i + 1]);
            }
            prefs.commit();
        }
        MobileAgent.getInstance().init(app, "test_app", "channel", true, Environment.PRD);
        return MobileAgent.getInstance();
    }

    /** The item of this topic whose entry names key (a trace's key, a metric's name). */
    public static QueueItem find(List<QueueItem> items, String topic, String key) {
        for (QueueItem item : items) {
            if (item.getTopic().equals(topic) && key.equals(item.getEvent().getBatch().getEvents().get(3))) {
                return item;
            }
        }
        return null;
    }

    /** Moves what is queued into storage (as going to the background does) and loads it. */
    public static List<QueueItem> stored() {
        LifecycleTracker.getInstance().report();
        return new ArrayList<QueueItem>(DataStorage.getInstance().load(1000));
    }
}
