/*
 * Callbacks for a banner ad being clicked and being displayed.
 */
package com.up.ads.wrapper.banner;

public interface UPBannerAdListener {
    void onClicked();

    void onDisplayed();
}
