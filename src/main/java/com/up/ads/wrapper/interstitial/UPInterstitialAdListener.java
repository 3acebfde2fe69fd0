/*
 * Callbacks for a shown interstitial. onClosed arrives before the wrapper reloads.
 */
package com.up.ads.wrapper.interstitial;

public interface UPInterstitialAdListener {
    void onClicked();

    void onClosed();

    void onDisplayed();
}
