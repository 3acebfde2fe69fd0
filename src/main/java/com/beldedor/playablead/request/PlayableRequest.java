/*
 * POSTs a caller-supplied body to a fixed URL and reports through two optional callbacks. A
 * response body goes to the value callback. Final failure, after retries run out, goes to the
 * complete callback. Redirects are not followed, so a 3xx response counts as a failed attempt.
 */
package com.beldedor.playablead.request;

import com.beldedor.playablead.business.AppContextHolder;
import com.beldedor.playablead.loader.BaseRequest;
import com.beldedor.playablead.loader.RequestListener;
import com.beldedor.playablead.request.Callbacks.CompleteCallback;
import com.beldedor.playablead.request.Callbacks.ValueCallback;
import com.up.channel.Util;

import java.util.Map;

public class PlayableRequest extends BaseRequest implements RequestListener {

    private ValueCallback<String> valueCallback;
    private CompleteCallback completeCallback;

    /**
     * body must be set before start(). If it is null, writing it throws inside the fetch, which is
     * caught and counted as a failed attempt.
     */
    private String url, body;

    public PlayableRequest(String url) {
        this.url = url;
        setListener(this);
    }

    public void setValueCallback(ValueCallback<String> valueCallback) {
        this.valueCallback = valueCallback;
    }

    public void setCompleteCallback(CompleteCallback completeCallback) {
        this.completeCallback = completeCallback;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Replaces BaseRequest's parameter encoding, so getParams() plays no part in the POST body.
     */
    @Override
    public String getBody() {
        return body;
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
    public boolean isPost() {
        return true;
    }

    @Override
    public String getUserAgent() {
        return null;
    }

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
        return false;
    }

    @Override
    public void onResponse(String response, int responseCode) {
        // Runs on the AsyncTask worker thread, so valueCallback is invoked there too.
        // completeCallback is not called on success.
        if (valueCallback != null) {
            valueCallback.onValue(response);
        }
    }

    @Override
    public void onError(Exception ex) {
        // ex may be null when the last attempt failed on status rather than an exception.
        if (completeCallback != null) {
            completeCallback.onComplete();
        }
    }
}
