/*
 * Callback that receives a changed user id.
 */
package com.up.ads.analysis.tracking.core;

public interface UserIdListener {
    void onUserIdChanged(String userId);
}
