/*
 * Maps a small fixed set of platform names to an entry class and a display name. A platform counts
 * as available when its entry class can be loaded.
 */
package com.up.ads.sdk;

import android.content.Context;

/**
 * 广告平台 SDK 是否集成及其显示名
 */
public class SdkInfo {

    /**
     * Two platform names share one entry class. Any other name, null included, gives null.
     */
    private static String entryClass(String platform) {
        if ("playableads".equals(platform) || "playable_inner_promotion".equals(platform)) {
            return "com.beldedor.playablead.app.PlayableAd";
        }
        return "oneway".equals(platform) ? "mobi.oneway.sdk.core.AdSdk" : null;
    }

    public static boolean isAvailable(String platform) {
        try {
            // The null check runs first, so an unknown name returns false without calling
            // Class.forName. A class that cannot be loaded throws and also gives false.
            return entryClass(platform) != null && Class.forName(entryClass(platform)) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getDisplayName(Context context, String platform) {
        if ("playableads".equals(platform)) {
            return "Playable Ads";
        } else if ("playable_inner_promotion".equals(platform)) {
            return "Playable Ads (house promotion)";
        } else if ("oneway".equals(platform)) {
            return "Oneway";
        }
        return platform;
    }
}
