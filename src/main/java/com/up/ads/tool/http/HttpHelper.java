/*
 * POSTs a string body through HttpUtils.request and returns the response text or null.
 */
package com.up.ads.tool.http;

import java.util.Map;

public class HttpHelper {

    public static String post(String url, String body, Map<String, String> headers) {
        return HttpUtils.request("POST", url, body, headers);
    }
}
