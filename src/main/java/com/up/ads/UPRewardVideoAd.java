/*
 * Reward video entry point, kept as one lazily created instance per process;
 * showVideoDebugActivity launches the reward video debug screen from the given activity.
 */
package com.up.ads;

import android.app.Activity;
import android.content.Intent;

import com.up.ads.debug.UPRewardVideoDebugActivity;

/**
 * 激励视频入口，提供调试页面
 */
public class UPRewardVideoAd {
    private static UPRewardVideoAd instance;

    /**
     * Synchronized so that two threads making the first call still create only one instance.
     */
    public static synchronized UPRewardVideoAd getInstance(Activity activity) {
        if (instance == null) {
            instance = new UPRewardVideoAd();
        }
        return instance;
    }

    public void showVideoDebugActivity(Activity a) {
        a.startActivity(new Intent(a, UPRewardVideoDebugActivity.class));
    }
}
