/*
 * Lists the ad sources the SDK can route to. Each one carries the lowercase platform name that
 * AdUnitInfo and the adapter factories compare configured names against.
 */
package com.up.ads.adapter.common;

/*
 * 广告平台
 */
public enum AdPlatform {
    PLAYABLEADS_INNER("playable_inner_promotion"), // 平台内部推广
    PLAYABLEADS("playableads"),

    VK("vk"),
    NEND("nend"),

    APPLOVIN("applovin"),
    CHARTBOOST("chartboost"),
    FACEBOOK("facebook"), // Facebook
    ADMOB("admob"), // Admob
    IRONSOURCE("ironsource"),

    /**
     * ADMOB_R gets the same fixed id in AdUnitInfo as an ADMOB rewarded video, so the two units
     * compare equal.
     */
    ADMOB_R("admob_reward_interstitial"), // Admob 激励插屏
    FACEBOOK_R("fb_reward_interstitial"), // Facebook 激励插屏
    IRONSOURCE_R("ironsource_reward_interstitial"), // IronSource 激励插屏

    ADCOLONY("adcolony"),
    MAIO("maio"),
    ADMOB_NEW("admob_new"),
    VUNGLE("vungle"),
    UNITY("unity"),
    INNER("inner"),
    AMAZON("amazon"),

    EXIT_INNER_SINGLE("exit_inner_single"), // 平台内部单个退出广告
    EXIT_INNER_LIST("exit_inner_list"); // 平台内部列表退出广告

    /**
     * Set once in the constructor; this string, not the enum constant, is what the string
     * comparisons in getAdUnitId and createAdapter match.
     */
    private String mPlatformName;

    AdPlatform(String platformName) {
        mPlatformName = platformName;
    }

    public String getPlatformName() {
        return mPlatformName;
    }
}
