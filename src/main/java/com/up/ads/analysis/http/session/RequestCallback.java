/*
 * Lets the session check connectivity and report each finished batch.
 */
package com.up.ads.analysis.http.session;

public interface RequestCallback {
    boolean isNetworkConnected();
    void onRequestDone(DataRequest data, boolean isSucc);
}
