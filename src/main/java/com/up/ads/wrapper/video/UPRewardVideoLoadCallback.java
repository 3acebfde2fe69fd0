/*
 * Reports only whether loading succeeded; neither method receives a reason or a unit ID.
 */
package com.up.ads.wrapper.video;

public interface UPRewardVideoLoadCallback {
    void onLoadFailed();

    void onLoadSuccessed();
}
