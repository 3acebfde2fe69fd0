/*
 * Load result: success receives the ad unit ID, and failure receives a message.
 */
package com.up.ads.wrapper.interstitial;

public interface UPInterstitialLoadCallback {
    void onLoadFailed(String msg);

    void onLoadSuccessed(String msg);
}
