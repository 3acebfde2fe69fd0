/*
 * Holds the shared constants and lists that the debug screens read: opaque ARGB text colours for
 * the pending, ready and not-ready states, the check and cross marks, the platform names expected
 * for interstitial and rewarded ads, and the SDK version string. Every member is static and
 * protected, so the fragments and activities in this package call the helpers directly without
 * creating an instance.
 */
package com.up.ads.debug;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;

import java.util.ArrayList;

public class DebugConfig {
    /**
     * Colours are 32-bit ARGB ints. The leading 0xff byte makes each colour fully opaque, so text
     * drawn with it is never see-through.
     */
    protected static final int COLOR_PENDING = 0xffffbb33;
    protected static final int COLOR_READY = 0xff99cc00;
    protected static final int COLOR_NOTREADY = 0xffff4444;

    /**
     * These are the marks shown in a row's ready column. SIGN_TRUE means the item counts as ready;
     * SIGN_FALSE is used otherwise.
     */
    protected static final String SIGN_TRUE = "✔";
    protected static final String SIGN_FALSE = "✘";

    protected static int colorPending() {
        return COLOR_PENDING;
    }

    protected static int colorReady() {
        return COLOR_READY;
    }

    protected static int colorNotReady() {
        return COLOR_NOTREADY;
    }

    /**
     * Builds a fresh list on each call, so a caller such as SdkDebugFragment can append to it or
     * keep it without affecting later calls. The order here is the row order on the interstitial
     * SDK page. The entries after the enum values are plain strings that have no AdPlatform
     * constant.
     */
    protected static ArrayList<String> interstitialPlatforms() {
        ArrayList<String> list = new ArrayList<>();
        list.add(AdPlatform.ADCOLONY.getPlatformName());
        list.add(AdPlatform.ADMOB.getPlatformName());
        list.add(AdPlatform.ADMOB_R.getPlatformName());
        list.add(AdPlatform.AMAZON.getPlatformName());
        list.add(AdPlatform.APPLOVIN.getPlatformName());
        list.add(AdPlatform.CHARTBOOST.getPlatformName());
        list.add(AdPlatform.FACEBOOK.getPlatformName());
        list.add(AdPlatform.FACEBOOK_R.getPlatformName());
        list.add(AdPlatform.IRONSOURCE.getPlatformName());
        list.add(AdPlatform.IRONSOURCE_R.getPlatformName());
        list.add(AdPlatform.NEND.getPlatformName());
        list.add(AdPlatform.PLAYABLEADS.getPlatformName());
        list.add(AdPlatform.PLAYABLEADS_INNER.getPlatformName());
        list.add(AdPlatform.UNITY.getPlatformName());
        list.add(AdPlatform.VK.getPlatformName());
        list.add(AdPlatform.VUNGLE.getPlatformName());

        list.add("mintegral");
        list.add("gdt");
        list.add("toutiao");
        list.add("toutiao_video");
        list.add("sigmob");
        list.add("baidu");

        return list;
    }

    /**
     * This is the rewarded counterpart of interstitialPlatforms. The two lists hold different enum
     * constants and plain names, so a platform can appear on one debug page but not on the other.
     */
    protected static ArrayList<String> rewardedPlatforms() {
        ArrayList<String> list = new ArrayList<>();
        list.add(AdPlatform.ADCOLONY.getPlatformName());
        list.add(AdPlatform.ADMOB.getPlatformName());
        list.add(AdPlatform.ADMOB_NEW.getPlatformName());
        list.add(AdPlatform.APPLOVIN.getPlatformName());
        list.add(AdPlatform.CHARTBOOST.getPlatformName());
        list.add(AdPlatform.FACEBOOK.getPlatformName());
        list.add(AdPlatform.IRONSOURCE.getPlatformName());
        list.add(AdPlatform.MAIO.getPlatformName());
        list.add(AdPlatform.NEND.getPlatformName());
        list.add(AdPlatform.PLAYABLEADS.getPlatformName());
        list.add(AdPlatform.PLAYABLEADS_INNER.getPlatformName());
        list.add(AdPlatform.UNITY.getPlatformName());
        list.add(AdPlatform.VK.getPlatformName());
        list.add(AdPlatform.VUNGLE.getPlatformName());

        list.add("mintegral");
        list.add("oneway");
        list.add("gdt");
        list.add("toutiao");
        list.add("sigmob");
        list.add("baidu");

        return list;
    }

    /**
     * This version is appended to each debug activity's title.
     */
    protected static String sdkVersion() {
        return UPAdsSdk.SDK_VERSION;
    }
}
