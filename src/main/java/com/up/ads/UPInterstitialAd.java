/*
 * Interstitial entry point: the constructor stores the activity and placement id, and
 * showInterstitialDebugActivity opens the interstitial debug screen from the activity passed in.
 */
package com.up.ads;

import android.app.Activity;
import android.content.Intent;

import com.up.ads.debug.UPInterstitialDebugActivity;

/**
 * 插屏广告入口，提供调试页面
 */
public class UPInterstitialAd {
    private Activity activity;
    private String placementId;

    public UPInterstitialAd(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    public void showInterstitialDebugActivity(Activity a) {
        a.startActivity(new Intent(a, UPInterstitialDebugActivity.class));
    }
}
