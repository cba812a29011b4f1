/*
 * Two GET helpers over HttpURLConnection that share one setup step, open, which sets a ten-second
 * connect and read timeout. httpGet turns every failure into null and logs IOExceptions.
 * getResponseCode lets the IOException reach its caller. Both disconnect the connection before
 * they return, on success and on failure.
 */
package com.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout, so a stalled host
     * holds a call for about this long in each phase.
     */
    private static final int TIMEOUT = 10000;

    /**
     * The body of a 200 reply; null for any other reply or when the request fails.
     */
    public static String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // Any other status, including other 2xx codes, returns null without reading the body;
            // the finally block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the reply declares, since no response
            // header is read.
            return body.toString("UTF-8");
        } catch (IOException e) {
            AgentLog.warn("UBTMobileAgent-HttpUtil", "GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a GET and returns its status code; throws when the request fails.
     */
    public static int getResponseCode(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        // openConnection does not connect yet; the request goes out on the first getResponseCode
        // or getInputStream call.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }
}
