/*
 * Sends one form-encoded POST and returns the reply body as UTF-8. The call either returns the
 * body of a 200 reply or throws an IOException. The connection is always disconnected in the
 * finally block.
 */
package ctrip.android.tv.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtil {

    private static final int TIMEOUT = 10000;

    /**
     * POSTs params as a form body to url and returns the reply's body. Throws when the request
     * fails or the reply is not 200.
     */
    public static String request(String url, String params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The try starts right after openConnection, so disconnect runs even when writing the body
        // or reading the reply fails.
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // params goes out exactly as given. Because Content-Type declares form encoding, the
            // caller must URL-encode the keys and values.
            out.write(params.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The second getResponseCode call returns the status already read and does not
                // send another request.
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

}
