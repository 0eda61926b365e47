/*
 * Prepares an HTTP connection with the given connect and read timeouts and a User-Agent header,
 * and returns it without connecting.
 */
package app.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnections {

    /**
     * Timeouts in ms.
     */
    public static HttpURLConnection openConnection(URL url, int connectTimeout, int readTimeout, String userAgent) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both timeouts only take effect if set before the connection is made, which happens
        // later, when the caller reads the response.
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }
}
