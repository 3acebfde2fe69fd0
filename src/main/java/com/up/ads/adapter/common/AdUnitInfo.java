/*
 * Holds the settings of one ad unit: ad type, source platform name, credentials and the slot
 * fields each platform uses. getAdUnitId builds an id from the platform name and whichever slot
 * field that platform reads for the current ad type. equals compares units by that id alone. The
 * inner exit adapters copy autoLoad, name, description and (for the list ad) priority from it, and
 * report load results under getAdUnitId.
 */
package com.up.ads.adapter.common;

import android.text.TextUtils;

public class AdUnitInfo {
    public boolean enabled;
    public String sourceId;

    public AdType adType;
    public String sourceName;

    public long startTime;
    public long endTime;

    public String extraId;
    public String extraData;

    public String appId; // 应用ID
    public String appKey;
    public String secret;
    public String token;
    public String placementId;

    public String height;
    public int width;

    public String platformName; // 平台
    public String name;
    public String description;

    public String imageUrl;
    public String iconUrl;

    public String url;

    /**
     * Nend ids append this int directly, so an unset value gives a suffix of 0, e.g. "nend_0".
     */
    public int nendSlotId;

    /**
     * Besides interstitial ids for admob, facebook, inner and vk, this is also the suffix for VK
     * and Facebook rewarded video and for FACEBOOK_R.
     */
    public String interstitialSlot;
    /**
     * Also the slot for AppLovin and AdColony under both interstitial and rewarded video.
     */
    public String maioSlot;
    public String chartboostSlot;
    /**
     * Shared by IronSource, Unity, Vungle, gdt and sigmob; getAdUnitId overwrites an empty value
     * with "0" for the IronSource branches.
     */
    public String ironsourceSlot;
    public String playableSlot;
    /**
     * Read for admob_new rewarded video and for mintegral under both types.
     */
    public String admobNewSlot;

    public String baiduSlot;
    public String toutiaoSlot;
    public String bannerSlot;

    public String title;

    public boolean autoLoad;//自动拉取开关
    /**
     * Only the list exit adapter copies this into its ad; the single exit adapter does not.
     */
    public int priority;//优先级

    public AdUnitInfo(AdType adType) {
        this.adType = adType;
    }

    /**
     * Checks adType first, then compares platformName against each known name in order, and falls
     * back to the bare name when nothing matches. For interstitial and rewarded video,
     * platformName must be non-null, because platformName.equals is called on it.
     */
    public String getAdUnitId() {
        if (adType == AdType.BANNER || adType == AdType.RECTANGLE) {
            return platformName;
        }

        if (adType == AdType.EXIT) {
            return platformName;
        }

        // Example: "admob" with interstitialSlot "3" gives "admob_3"; an unset slot gives
        // "admob_null", because string concatenation prints null.
        if (adType == AdType.INTERSTITIAL) {
            if (platformName.equals(AdPlatform.ADMOB.getPlatformName())
                    || platformName.equals(AdPlatform.FACEBOOK.getPlatformName())
                    || platformName.equals(AdPlatform.INNER.getPlatformName())
                    || platformName.equals(AdPlatform.VK.getPlatformName())) {

                return platformName + "_" + interstitialSlot;
            }

            if (platformName.equals(AdPlatform.UNITY.getPlatformName())
                    || platformName.equals(AdPlatform.VUNGLE.getPlatformName())) {
                return platformName + "_" + ironsourceSlot;
            }

            if (platformName.equals(AdPlatform.AMAZON.getPlatformName())) {
                return platformName;
            }

            if (platformName.equals(AdPlatform.CHARTBOOST.getPlatformName())) {
                return platformName + "_" + chartboostSlot;
            }

            if (platformName.equals(AdPlatform.MAIO.getPlatformName())
                    || platformName.equals(AdPlatform.APPLOVIN.getPlatformName())
                    || platformName.equals(AdPlatform.ADCOLONY.getPlatformName())) {
                return platformName + "_" + maioSlot;
            }

            if (platformName.equals(AdPlatform.NEND.getPlatformName())) {
                return platformName + "_" + nendSlotId;
            }

            if (platformName.equals(AdPlatform.PLAYABLEADS.getPlatformName())
                    || platformName.equals(AdPlatform.PLAYABLEADS_INNER.getPlatformName())) {
                return platformName + "_" + playableSlot;
            }

            if (platformName.equals(AdPlatform.ADMOB_R.getPlatformName())) {
                return "admob_reward_video";
            }

            if (platformName.equals(AdPlatform.FACEBOOK_R.getPlatformName())) {
                return "facebook_rd_" + interstitialSlot;
            }

            // An empty or null slot is replaced by "0" in the field itself, so this getter changes
            // state; e.g. an empty slot yields "ironsource_i_0" and later reads see "0".
            if (platformName.equals(AdPlatform.IRONSOURCE.getPlatformName())) {
                if (TextUtils.isEmpty(ironsourceSlot)) {
                    ironsourceSlot = "0";
                }
                return AdPlatform.IRONSOURCE.getPlatformName() + "_i_" + ironsourceSlot;
            }

            if (platformName.equals(AdPlatform.IRONSOURCE_R.getPlatformName())) {
                if (TextUtils.isEmpty(ironsourceSlot)) {
                    ironsourceSlot = "0";
                }
                // IRONSOURCE_R is prefixed with the plain "ironsource" name plus "_r_", so it
                // matches the id of an IronSource rewarded video with the same slot.
                return AdPlatform.IRONSOURCE.getPlatformName() + "_r_" + ironsourceSlot;
            }

            // Platforms without an AdPlatform constant are matched by literal strings.
            if (platformName.equals("mintegral")) {
                return "mintegral" + "_" + admobNewSlot;
            }

            if (platformName.equals("toutiao")
                    || platformName.equals("toutiao_video")) {
                return platformName + "_" + toutiaoSlot;
            }

            if (platformName.equals("gdt")
                    || platformName.equals("sigmob")) {
                return platformName + "_" + ironsourceSlot;
            }

            if (platformName.equals("baidu")) {
                return platformName + "_" + baiduSlot;
            }

            return platformName;
        }

        // Rewarded video uses its own mapping: playable sources drop the slot suffix, and VK and
        // Facebook use interstitialSlot rather than a video slot.
        if (adType == AdType.REWARDVIDEO) {
            if (platformName.equals(AdPlatform.PLAYABLEADS.getPlatformName())
                    || platformName.equals(AdPlatform.PLAYABLEADS_INNER.getPlatformName())) {
                return platformName;
            }

            if (platformName.equals(AdPlatform.CHARTBOOST.getPlatformName())) {
                return platformName + "_" + chartboostSlot;
            }

            if (platformName.equals(AdPlatform.VUNGLE.getPlatformName())
                    || platformName.equals(AdPlatform.UNITY.getPlatformName())) {
                return platformName + "_" + ironsourceSlot;
            }

            if (platformName.equals(AdPlatform.IRONSOURCE.getPlatformName())) {
                if (TextUtils.isEmpty(ironsourceSlot)) {
                    ironsourceSlot = "0";
                }
                // Here platformName is already "ironsource", so an empty slot gives
                // "ironsource_r_0".
                return platformName + "_r_" + ironsourceSlot;
            }

            if (platformName.equals(AdPlatform.VK.getPlatformName())) {
                return platformName + "_" + interstitialSlot;
            }

            if (platformName.equals(AdPlatform.NEND.getPlatformName())) {
                return platformName + "_" + nendSlotId;
            }

            if (platformName.equals(AdPlatform.MAIO.getPlatformName())
                    || platformName.equals(AdPlatform.APPLOVIN.getPlatformName())
                    || platformName.equals(AdPlatform.ADCOLONY.getPlatformName())) {
                return platformName + "_" + maioSlot;
            }

            if (platformName.equals(AdPlatform.ADMOB.getPlatformName())) {
                return "admob_reward_video";
            }

            if (platformName.equals(AdPlatform.ADMOB_NEW.getPlatformName())) {
                return AdPlatform.ADMOB_NEW.getPlatformName() + "_" + admobNewSlot;
            }
            if (platformName.equals(AdPlatform.FACEBOOK.getPlatformName())) {
                return "facebook_rd_" + interstitialSlot;
            }

            if (platformName.equals("mintegral")) {
                return "mintegral" + "_" + admobNewSlot;
            }

            if (platformName.equals("oneway")) {
                return platformName;
            }

            if (platformName.equals("toutiao")) {
                return platformName + "_" + toutiaoSlot;
            }

            if (platformName.equals("gdt")
                    || platformName.equals("sigmob")) {
                return platformName + "_" + ironsourceSlot;
            }

            if (platformName.equals("baidu")) {
                return platformName + "_" + baiduSlot;
            }

        }

        // Reached for any other ad type and for rewarded-video platforms not listed above.
        return platformName;
    }

    /**
     * Ad type, credentials and the enabled flag are ignored; e.g. a VK interstitial and a VK
     * rewarded video with the same interstitialSlot are equal, since both yield "vk_" plus that
     * slot.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AdUnitInfo) {
            AdUnitInfo other = (AdUnitInfo) obj;
            return getAdUnitId().equals(other.getAdUnitId());
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Returns the display name, which is null until set.
        return name;
    }
}
