/*
 * Picks the adapter factory for an ad type. It returns a new interstitial, exit or rewarded-video
 * factory, and each subclass implements createAdapter to turn a platform name string into an
 * adapter.
 */
package com.up.ads.adapter.common;

import android.content.Context;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.rewardvideo.RewardVideoAdapterFactory;
import com.up.ads.adapter.exit.ExitAdapterFactory;
import com.up.ads.adapter.interstitial.InterstitialAdapterFactory;

/*
 * 广告适配器工厂，一种广告类型对应一个工厂
 */
public abstract class AdAdapterFactory {
    public abstract AdAdapterBase createAdapter(Context context, String platform);

    public static AdAdapterFactory getFactory(AdType adType) {
        if (adType == AdType.INTERSTITIAL) {
            return new InterstitialAdapterFactory();
        } else if (adType == AdType.EXIT) {
            return new ExitAdapterFactory();
        } else if(adType == AdType.REWARDVIDEO) {
            return new RewardVideoAdapterFactory();
        }else {
            // Any other type, such as BANNER, RECTANGLE or null, yields null, so callers must
            // check the result before calling createAdapter.
            return null;
        }
    }
}
