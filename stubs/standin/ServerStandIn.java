/*
 * Stand-in for the three servers that the app talks to and that can't be had here: the
 * client-ID service (ClientIdTask), the agent's config service (RemoteConfigLoader) and the
 * agent's collector (DataSender). It listens on 127.0.0.1 on the port given as its argument;
 * the app's JVM reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServerStandIn {
    /** The agent's settings that the config service serves, read at each request. */
    private static final Path SETTINGS = Paths.get("stubs", "standin", "ubt-settings.json");
    /** The key that the agent's AesCipher encrypts with. */
    private static final byte[] KEY = "ubt-agent-key-01".getBytes();

    /** The client id issued to each DeviceID; the same device gets the same id again. */
    public final Map<String, String> clientIds = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();
    public final HttpServer server;

    public ServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/restapi/soa2/10989/json/GetMKTClientID", this::clientId);
        server.createContext("/restapi/soa2/10290/GetConfigData.json", this::config);
        server.createContext("/bf.gif", this::collect);
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn standIn = new ServerStandIn(Integer.parseInt(args[0]));
        standIn.server.start();
        System.out.println("stand-in servers on " + standIn.server.getAddress());
    }

    /** POST DeviceID=…&SystemCode=…: a new 20-digit id for a new DeviceID, else the one it has. */
    private void clientId(HttpExchange exchange) throws IOException {
        String deviceId = params(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).get("DeviceID");
        if (deviceId == null || deviceId.isEmpty()) {
            reply(exchange, 200, "{\"Result\":\"fail\"}");
            return;
        }
        String clientId = clientIds.computeIfAbsent(deviceId, device -> {
            String id = System.currentTimeMillis() + String.format("%07d", issued.incrementAndGet());
            System.out.println("client id " + id + " for DeviceID " + device);
            return id;
        });
        reply(exchange, 200, "{\"Result\":\"success\",\"ClientID\":\"" + clientId + "\"}");
    }

    /** GET ?category=ubt-android&…: the settings file as the JSON text of Result. */
    private void config(HttpExchange exchange) throws IOException {
        if (!"ubt-android".equals(params(exchange.getRequestURI().getRawQuery()).get("category"))) {
            reply(exchange, 200, "{\"ResponseStatus\":{\"Ack\":\"Failure\"}}");
            return;
        }
        String settings = new String(Files.readAllBytes(SETTINGS), UTF_8).replaceAll("\\s*\\R\\s*", "");
        reply(exchange, 200, "{\"ResponseStatus\":{\"Ack\":\"Success\"},\"Result\":\""
                + settings.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    /**
     * GET ?ac=p&d=…&t=…: prints the payload's JSON on one line; a d that does not decode gets 400.
     */
    private void collect(HttpExchange exchange) throws IOException {
        String payload;
        try {
            payload = decode(params(exchange.getRequestURI().getRawQuery()).get("d"));
        } catch (Exception e) {
            reply(exchange, 400, "");
            return;
        }
        System.out.println(payload);
        reply(exchange, 200, "");
    }

    /** d is URL-safe Base64 of deflated AES/CBC data whose first 16 bytes are the IV. */
    public static String decode(String d) throws Exception {
        byte[] packed = Base64.getUrlDecoder().decode(d);
        byte[] secret = new InflaterInputStream(new ByteArrayInputStream(packed)).readAllBytes();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(secret, 0, 16));
        return new String(cipher.doFinal(secret, 16, secret.length - 16), UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
