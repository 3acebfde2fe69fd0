/*
 * Adapts the inner single-ad exit ad to the common adapter interface as one shared instance. load
 * creates the InnerSingleExitAd from the inherited config on first use, then installs a new
 * listener. That listener sends load success or failure to the callback, keyed by
 * config.getAdUnitId(), and forwards display and exit-choice events to exitListener. config has to
 * be set before load, and show only acts once the ad reports loaded.
 */
package com.up.ads.adapter.exit.impl;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.exit.inner.InnerExitAdListener;
import com.up.ads.adapter.exit.inner.single.InnerSingleExitAd;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.tool.AdLogger;

/*
 * 内部单广告退出广告适配器
 */
public class InnerSingleExitAdapter extends ExitAdapter {

    /**
     * Built lazily by getInstance; the second null check inside the lock stops concurrent first
     * calls from creating two instances.
     */
    private static InnerSingleExitAdapter instance;

    public static InnerSingleExitAdapter getInstance() {
        if (instance == null) {
            synchronized (InnerSingleExitAdapter.class) {
                if (instance == null) {
                    instance = new InnerSingleExitAdapter();
                }
            }
        }
        return instance;
    }

    @Override
    public void recycleForPreload() {
    }

    @Override
    public void restoreForPreload() {
    }

    @Override
    public String getType() {
        return AdPlatform.EXIT_INNER_SINGLE.getPlatformName();
    }

    @Override
    public boolean isReady() {
        // Stays false until load has created the ad and it has finished loading.
        return singleAd != null && singleAd.isLoaded();
    }

    @Override
    public void load(final AdLoadCallback callback) {
        // With no config the method just logs and returns, never calling the callback.
        if (config == null) {
            AdLogger.log("InnerSingleExitAdapter mAffInfo == null");
            return;
        }

        // A loaded ad is reused, and no second success callback is sent.
        if (singleAd != null) {
            if (isReady()) {
                return;
            }
        }

        // Name, description and autoLoad are copied only on creation, and priority is not set
        // here, unlike the list adapter.
        if (singleAd == null) {
            singleAd = new InnerSingleExitAd(UPAdsSdk.getContext());
            singleAd.setAutoLoad(config.autoLoad);
            singleAd.setName(config.name);
            singleAd.setDescription(config.description);
        }

        // Each load swaps in a new listener, so earlier callbacks stop receiving results.
        // exitListener is looked up per event, so setting it later still takes effect.
        singleAd.setListener(new InnerExitAdListener() {
            @Override
            public void onLoaded() {
                if (callback != null) {
                    // The id comes from config as it is when loading completes.
                    callback.onLoadSuccess(config.getAdUnitId());
                }
            }

            @Override
            public void onLoadFailed(int errorCode) {
                if (callback != null) {
                    callback.onLoadFailed(config.getAdUnitId(), "InnerSingleExitAdapter failed with code: " + errorCode);
                }
            }

            @Override
            public void onAdShown() {
                if (exitListener != null) {
                    exitListener.onAdShown();
                }
            }

            @Override
            public void onAdClicked() {
                if (exitListener != null) {
                    exitListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
                if (exitListener != null) {
                    exitListener.onAdClosed();
                }
            }

            @Override
            public void onExitConfirmed() {
                if (exitListener != null) {
                    exitListener.onExitConfirmed();
                }
            }

            @Override
            public void onExitCancelled() {
                if (exitListener != null) {
                    exitListener.onExitCancelled();
                }
            }

            @Override
            public void onMoreClicked() {
                if (exitListener != null) {
                    exitListener.onMoreClicked();
                }
            }
        });

        singleAd.load();
    }

    @Override
    public void show() {
        // Nothing happens if the ad isn't loaded yet; otherwise the current request id is handed
        // to the ad.
        if (isReady()) {
            singleAd.show(getRequestId());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Package-private; stays null until a load with config creates it.
     */
    InnerSingleExitAd singleAd;
}
