/*
 * Receives an install referrer with a user id, and exposes readiness and restart.
 */
package com.up.ads.analysis.tracking.core;

public interface ReferrerCallback {
    void onReferrer(String referrer, String userId);
    boolean isReady();
    void restart();
}
