/*
 * Receives a BaseRequest outcome: a response body with status, or an error.
 */
package com.beldedor.playablead.loader;

public interface RequestListener {
    void onResponse(String response, int responseCode);
    void onError(Exception ex);
}
