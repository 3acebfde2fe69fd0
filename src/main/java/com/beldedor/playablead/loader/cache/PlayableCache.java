/*
 * Tracks preload fetches by URL in a process-wide map, and skips any URL that already has an
 * entry. A PreloadRequest fetches only when an app context exists and the network is up. Otherwise
 * it subscribes to NetworkMonitor and starts on a later connected broadcast. Its own onResponse
 * judges success and removes the map entry once the fetch succeeded or retries are exhausted.
 * After that, a later preload of the same URL fetches again.
 */
package com.beldedor.playablead.loader.cache;

import android.text.TextUtils;

import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.loader.BaseRequest;
import com.beldedor.playablead.loader.RequestListener;
import com.beldedor.playablead.loader.network.NetworkListener;
import com.beldedor.playablead.loader.network.NetworkMonitor;
import com.up.channel.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayableCache {

    /**
     * A concurrent map because entries are removed from onResponse on the AsyncTask worker thread
     * while preload runs on the caller's thread.
     */
    private Map<String, RequestListener> loaders = new ConcurrentHashMap<>();

    private static PlayableCache instance;
    public static PlayableCache getInstance() {
        if (instance == null) {
            synchronized (PlayableCache.class) {
                if (instance == null) {
                    instance = new PlayableCache();
                }
            }
        }
        return instance;
    }

    private PlayableCache() {

    }

    public void preload(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // A URL still in flight or waiting for network is ignored.
        if (loaders.containsKey(url)) {
            return;
        }

        load(url);
    }

    private void load(String url) {
        PreloadRequest request = new PreloadRequest(url);
        // The entry is stored before start(), so a preload arriving during the fetch is
        // deduplicated.
        loaders.put(url, request);
        request.start();
    }

    class PreloadRequest extends BaseRequest implements NetworkListener, RequestListener {

        private String url;
        private boolean queued;

        PreloadRequest(String url) {
            this.url = url;
            setListener(this);
        }

        /**
         * Also reached from BaseRequest's retries and redirects and from onNetworkChanged. If a
         * fetch is already running, super.start() returns early, so repeated connected broadcasts
         * do not start duplicates.
         */
        @Override
        public void start() {
            if (AppContextHolder.getAppContext() != null && Util.isNetworkAvailable(AppContextHolder.getAppContext())) {
                super.start();
            } else {
                if (!queued) {
                    waitForNetwork();
                }
            }
        }

        private void waitForNetwork() {
            // queued ensures this request is added to the monitor's listeners only once.
            if (!queued) {
                queued = true;
                if (!NetworkMonitor.getInstance().isRegistered()) {
                    NetworkMonitor.getInstance().register(AppContextHolder.getAppContext());
                }
                NetworkMonitor.getInstance().addListener(this);
            }
        }

        @Override
        public void onNetworkChanged(boolean connected, boolean fast) {
            // The second flag is ignored; any connected broadcast triggers an attempt.
            if (connected) {
                start();
            }
        }

        @Override
        public void onResponse(String response, int responseCode) {
            boolean success = false;
            if (responseCode == 200) {
                success = true;
            }

            // A non-200 status still counts as success if the body is a JSON object with integer
            // "code" 200, e.g. {"code":200}. A body that is not valid JSON stays a failure.
            if (!success && response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("code")) {
                        int code = json.getInt("code");
                        if (code == 200) {
                            success = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure with retries left, the entry stays in place. Unsubscribing stops later
            // broadcasts from restarting a finished request.
            if (success || !shouldRetry()) {
                loaders.remove(url);
                if (queued) {
                    queued = false;
                    NetworkMonitor.getInstance().removeListener(this);
                }
            }
        }

        @Override
        public void onError(Exception ex) {

        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public Map getParams() {
            return null;
        }

        @Override
        public String getUserAgent() {
            return null;
        }

        /**
         * Allows up to 5 retries and only while online: counts 0 through 4 retry, and at 5 the
         * request stops, so there are at most 6 attempts.
         */
        @Override
        public boolean shouldRetry() {
            return getRetryCount() < 5
                    && AppContextHolder.getAppContext() != null
                    && Util.isNetworkAvailable(AppContextHolder.getAppContext());
        }

        @Override
        public boolean allowsNullParams() {
            return true;
        }

        @Override
        public boolean followRedirects() {
            return true;
        }

    }
}
