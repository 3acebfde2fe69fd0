/*
 * Runs an HTTP request on an AsyncTask worker thread each time start() is called. Subclasses
 * supply the URL, parameters, user agent and retry and redirect policy through abstract hooks.
 * start() sets the running flag and launches FetchTask. The task builds a query string (GET) or
 * form body (POST), sends it, and then reports the body to the RequestListener, re-enters start()
 * for a redirect or retry, or reports an error. The running flag must be cleared before each
 * re-entry, because start() ignores calls while it is set.
 */
package com.beldedor.playablead.loader;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.beldedor.playablead.business.tracking.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public abstract class BaseRequest {

    /**
     * Set by the synchronized start() and cleared on every exit path of FetchTask, so only one
     * fetch runs per object at a time.
     */
    private boolean running;
    /**
     * Once set, every later attempt of this object, retries included, targets redirectUrl instead
     * of getUrl().
     */
    private boolean redirected;
    private String redirectUrl;
    /**
     * Never reset here; subclasses compare it in shouldRetry() to cap the number of retries.
     */
    private int retryCount;
    private RequestListener listener;

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    private synchronized void clearRunning() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Check and set happen under the object lock, so two concurrent callers cannot launch two
     * tasks.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }

        running = true;
        new FetchTask().execute();
        Logger.log("Playable call startRequest()...");
    }

    /**
     * Encodes getParams() as form fields, e.g. {"a":"1 2"} gives "a=1+2". A null or empty map
     * gives "".
     */
    public String getBody() {
        String body = "";
        Map map = getParams();
        if (map != null && map.size() > 0) {
            body = appendQuery(map, "");
        }
        return body;
    }

    private String appendQuery(Map map, String url) {
        if (map == null) return url;
        if (map != null) {
            StringBuilder queryAppend = new StringBuilder();
            Set<String> iter = map.keySet();
            for (String key : iter) {
                String value = (String) map.get(key);

                if (queryAppend.length() > 0) {
                    queryAppend.append('&');
                }

                if (value == null) value = "";
                try {
                    queryAppend.append(URLEncoder.encode(key, "UTF-8"));
                    queryAppend.append('=');
                    queryAppend.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            if (url.isEmpty()) {
                url = queryAppend.toString();
            } else {
                if (url.contains("?")) {
                    url = url + "&" + queryAppend.toString();
                } else {
                    url = url + "?" + queryAppend.toString();
                }
            }
        }
        return url;
    }

    public abstract Map getParams();
    public abstract String getUrl();
    public abstract String getUserAgent();
    public abstract boolean shouldRetry();
    public abstract boolean allowsNullParams();
    public abstract boolean followRedirects();
    /**
     * When true, parameters are sent through getBody() in the request body instead of the URL.
     */
    public boolean isPost() {
        return false;
    }
    /**
     * Lets a 200 with an empty body reach onResponse instead of counting as a failed attempt.
     */
    public boolean acceptsEmptyResponse() {
        return false;
    }

    /**
     * Performs one attempt; the branch at its end decides between success, retry and error.
     */
    private class FetchTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String urlStr = redirected ? redirectUrl : getUrl();
            // An empty URL ends the request with no listener callback and no retry.
            if (TextUtils.isEmpty(urlStr)) {
                clearRunning();
                return null;
            }

            Map map = getParams();
            // Null params without permission also end silently, with no callback or retry.
            if (map == null && !allowsNullParams()) {
                clearRunning();
                Logger.log("Playable RequestTask fail: map is null");
                return null;
            }

            // For GET with a null map, appendQuery returns the URL unchanged.
            if (!isPost()) {
                urlStr = appendQuery(map, urlStr);
            }

            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                clearRunning();
                Logger.log("Playable RequestTask fail: url is null, " + urlStr);
                return null;
            }

            Exception requestEx = null;
            int responseCode = 0;

            String result = "";
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Connect timeout is 25 s and read timeout is 15 s; a timeout throws and is caught
                // below as a failed attempt.
                conn.setConnectTimeout(25 * 1000);
                conn.setReadTimeout(15 * 1000);
                conn.setUseCaches(false);
                conn.setRequestMethod(isPost() ? "POST" : "GET");
                // Automatic redirects are off so the 3xx branch below can apply the
                // followRedirects() policy itself.
                conn.setInstanceFollowRedirects(false);
                if (isPost()) {
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded;text/plain;application/json;charset=UTF-8");
                } else {
                    conn.setDoOutput(false);
                    conn.setRequestProperty("Content-type", "text/plain;application/json;charset=UTF-8");
                }
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Content-Encoding", "gzip");
                if (!TextUtils.isEmpty(getUserAgent())) {
                    conn.setRequestProperty("User-Agent", getUserAgent());
                }

                // The body must be written before getResponseCode(), which sends the request.
                if (isPost()) {
                    OutputStream output = conn.getOutputStream();
                    output.write(getBody().getBytes("UTF-8"));
                    output.close();
                }
                responseCode = conn.getResponseCode();
                Logger.log("Playable RequestTask http code: " + responseCode);
                // Only 200 reads the body; other 2xx codes such as 204 leave result empty and fall
                // into the retry or error branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024 * 4];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, n);
                    }
                    // Decodes with the platform default charset.
                    result = baos.toString();
                    is.close();
                    baos.close();
                } else if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE
                        && responseCode < HttpURLConnection.HTTP_BAD_REQUEST
                        && followRedirects()) {
                    String location = conn.getHeaderField("Location");
                    if (TextUtils.isEmpty(location)) location = conn.getHeaderField("location");
                    if (!TextUtils.isEmpty(location)) {
                        redirected = true;
                        redirectUrl = location;
                        // running must be cleared first, or start() would return immediately and
                        // the redirect would never be fetched.
                        clearRunning();
                        start();
                        // the redirected request reports the outcome
                        return "";
                    }
                }
            } catch (Exception e) {
                requestEx = e;
                Logger.log("GetterTask exception: " + e, true);
                e.printStackTrace();
            }  finally {
                try {
                    // If openConnection() threw, conn is null and the resulting exception is
                    // caught here.
                    conn.disconnect();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

            // result can be non-empty only from the 200 branch, so onResponse always receives code
            // 200.
            if (!TextUtils.isEmpty(result)) {
                if (listener != null) {
                    listener.onResponse(result, responseCode);
                }
                clearRunning();
            } else if (responseCode == HttpURLConnection.HTTP_OK && acceptsEmptyResponse()) {
                if (listener != null) {
                    listener.onResponse(result, responseCode);
                }
                clearRunning();
            } else if (shouldRetry()) {
                incrementRetryCount();
                clearRunning();
                // start() is virtual, so a subclass override such as a network check decides
                // whether the retry actually runs.
                start();
            } else {
                if (listener != null) {
                    // requestEx is null when the failure was a non-200 status rather than an
                    // exception.
                    listener.onError(requestEx);
                }
                clearRunning();
            }
            return result;
        }

    }
}
