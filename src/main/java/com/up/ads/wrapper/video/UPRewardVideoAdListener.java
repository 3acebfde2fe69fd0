/*
 * Rewarded video callbacks. onVideoAdDontReward fires before onVideoAdClosed when no reward was
 * given.
 */
package com.up.ads.wrapper.video;

public interface UPRewardVideoAdListener {
    void onVideoAdClicked();

    void onVideoAdClosed();

    void onVideoAdDisplayed();

    void onVideoAdDontReward(String cpPlaceId);

    void onVideoAdReward();
}
