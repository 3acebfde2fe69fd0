/*
 * Connects the playable ad library to the SDK's adapter contract for both interstitial and reward
 * video. create accepts only the two playable platform names. The first load builds a single
 * PlayableAd whose scene type follows from platform and ad type, and each later load call reloads
 * that same object. Library events pass through one listener: load results go to the latest
 * AdLoadCallback, while display, click, close and reward go to the inherited listener when one is
 * set. The inherited config must be set before the first load.
 */
package com.up.ads.adapter.playable;

import android.content.Context;

import com.beldedor.playablead.app.PlayableAd;
import com.beldedor.playablead.app.PlayableRewardListener;
import com.beldedor.playablead.business.PlayableBaseSdk;
import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.tool.AdLogger;

/*
 * 试玩广告适配器（playableads 与 playable_inner_promotion，插屏与激励视频共用）
 */
public class PlayableAdapter extends AdAdapterBase {
    private Context context;
    private String platform;
    private AdType adType;
    private PlayableAd ad;
    private AdLoadCallback callback;

    /**
     * Returns null for every platform except the PLAYABLEADS and PLAYABLEADS_INNER names, so
     * factories can pass in any name.
     */
    public static PlayableAdapter create(Context context, String platform, AdType adType) {
        if (AdPlatform.PLAYABLEADS.getPlatformName().equals(platform)
                || AdPlatform.PLAYABLEADS_INNER.getPlatformName().equals(platform)) {
            return new PlayableAdapter(context, platform, adType);
        }
        return null;
    }

    public PlayableAdapter(Context context, String platform, AdType adType) {
        this.context = context;
        this.platform = platform;
        this.adType = adType;
    }

    /**
     * Interstitial maps to IL_AD, or to RECOMMEND_IL on the inner platform; every other ad type,
     * BANNER and EXIT included, maps to REWARD_AD or RECOMMEND_RD.
     */
    private int sceneType() {
        boolean inner = AdPlatform.PLAYABLEADS_INNER.getPlatformName().equals(platform);
        if (adType == AdType.INTERSTITIAL) {
            return inner ? PlayableBaseSdk.RECOMMEND_IL : PlayableBaseSdk.IL_AD;
        }
        return inner ? PlayableBaseSdk.RECOMMEND_RD : PlayableBaseSdk.REWARD_AD;
    }

    @Override
    public void recycleForPreload() {
    }

    @Override
    public void restoreForPreload() {
    }

    @Override
    public String getType() {
        return platform;
    }

    @Override
    public AdType getAdType() {
        return adType;
    }

    @Override
    public boolean isReady() {
        return ad != null && ad.isReady();
    }

    @Override
    public void load(AdLoadCallback callback) {
        // Replaced on every load, so the bridge callbacks answer the most recent caller.
        this.callback = callback;
        // Built once and reused, so scene type and slot stay fixed from the first load until
        // destroy clears the ad.
        if (ad == null) {
            // appKey 是试玩服务器的渠道id，playableSlot 是试玩SDK里的广告位id
            ad = new PlayableAd(context, config.appKey, config.playableSlot, sceneType());
            ad.setListener(bridge);
        }
        ad.load();
    }

    @Override
    public void show() {
        // Requires a prior load, since ad is null before the first load and after destroy.
        ad.show();
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroy();
            // Setting ad to null lets the next load create a fresh PlayableAd.
            ad = null;
        }
    }

    /**
     * Built during field initialization, but it reads fields only when callbacks fire, and by then
     * they have been assigned.
     */
    private PlayableRewardListener bridge = new PlayableRewardListener() {
        @Override
        public void onAdLoaded() {
            // callback is set here, because load assigns it before calling ad.load.
            callback.onLoadSuccess(config.getAdUnitId());
        }

        @Override
        public void onAdLoadFailed() {
            callback.onLoadFailed(config.getAdUnitId(), "playable load failed");
        }

        @Override
        public void onAdDisplayed() {
            if (listener != null) {
                listener.onAdOpened();
            }
        }

        @Override
        public void onAdClicked() {
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onAdReward() {
            if (listener != null) {
                listener.onAdRewarded();
            }
        }

        @Override
        public void onAdNoReward(String reason) {
            // A missed reward is only logged; the SDK listener gets no callback for it.
            AdLogger.info("Adapter: " + adType + " " + platform + " no reward: " + reason);
        }
    };
}
