/*
 * Performs a blocking HTTP request with HttpURLConnection and returns the whole response body
 * decoded as UTF-8. get sends no body; request writes a UTF-8 body only when one is given.
 */
package com.up.ads.tool.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {

    public static String get(String url, Map<String, String> headers) {
        return request("GET", url, null, headers);
    }

    // one request; null on any failure, a status of 400 or more included
    static String request(String method, String url, String body, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Each limit is 15000 ms. The read timeout applies to each read, not to the whole
            // body.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // getInputStream throws for error statuses, which is how those requests end up in the
            // catch.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    result.write(buf, 0, n);
                }
                return result.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            // disconnect runs on success and on failure, after the return value has been computed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
