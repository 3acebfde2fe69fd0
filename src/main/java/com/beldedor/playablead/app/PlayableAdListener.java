/*
 * Callbacks for a playable ad's load result, display, click and close.
 */
package com.beldedor.playablead.app;

public interface PlayableAdListener {
    void onAdLoaded();

    void onAdLoadFailed();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();
}
