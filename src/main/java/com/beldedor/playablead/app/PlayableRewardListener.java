/*
 * Extends the ad callbacks with whether a reward was earned, or why not.
 */
package com.beldedor.playablead.app;

public interface PlayableRewardListener extends PlayableAdListener {
    void onAdReward();

    void onAdNoReward(String reason);
}
