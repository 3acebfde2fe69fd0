/*
 * Builds interstitial adapters by delegating to PlayableAdapter.create, so only the two playable
 * platforms produce an adapter; any other platform name produces null.
 */
package com.up.ads.adapter.interstitial;

import android.content.Context;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdAdapterFactory;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.playable.PlayableAdapter;

/*
 * 插屏广告适配器工厂
 */
public class InterstitialAdapterFactory extends AdAdapterFactory {

    @Override
    public AdAdapterBase createAdapter(Context context, String platform) {
        return PlayableAdapter.create(context, platform, AdType.INTERSTITIAL);
    }
}
