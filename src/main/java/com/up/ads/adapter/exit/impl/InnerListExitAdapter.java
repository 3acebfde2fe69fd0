/*
 * Adapts the inner list-style exit ad to the common adapter interface as one shared instance. load
 * builds the InnerListExitAd from the inherited config on first use, then installs a fresh
 * listener. That listener reports load results to the given callback under config.getAdUnitId()
 * and relays display and exit-choice events to exitListener. config must be set before load, and
 * show does nothing until the ad reports loaded.
 */
package com.up.ads.adapter.exit.impl;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.exit.inner.InnerExitAdListener;
import com.up.ads.adapter.exit.inner.list.InnerListExitAd;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.tool.AdLogger;

/*
 * 内部列表退出广告适配器
 */
public class InnerListExitAdapter extends ExitAdapter {

    /**
     * Created on the first getInstance call; the synchronized recheck keeps two threads that both
     * saw null from each constructing one.
     */
    private static InnerListExitAdapter instance;

    public static InnerListExitAdapter getInstance() {
        if (instance == null) {
            synchronized (InnerListExitAdapter.class) {
                if (instance == null) {
                    instance = new InnerListExitAdapter();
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
        return AdPlatform.EXIT_INNER_LIST.getPlatformName();
    }

    @Override
    public boolean isReady() {
        // False until load has created the ad and it reports loaded.
        return listAd != null && listAd.isLoaded();
    }

    @Override
    public void load(final AdLoadCallback callback) {
        // Without config there is nothing to build from, and the callback is never called, so the
        // caller gets no result.
        if (config == null) {
            AdLogger.log("InnerListExitAdapter mAffInfo == null");
            return;
        }

        // An ad that is already loaded is kept as is, and the callback is not called again for it.
        if (listAd != null) {
            if (isReady()) {
                return;
            }
        }

        // Settings are copied from config only when the ad is first created; later config changes
        // don't reach an existing ad.
        if (listAd == null) {
            listAd = new InnerListExitAd(UPAdsSdk.getContext());
            listAd.setAutoLoad(config.autoLoad);
            listAd.setName(config.name);
            listAd.setDescription(config.description);
            listAd.setPriority(config.priority);
        }

        // The listener is replaced on every load, so only the most recent callback receives load
        // results. exitListener is read when each event fires, so it can be set after load.
        listAd.setListener(new InnerExitAdListener() {
            @Override
            public void onLoaded() {
                if (callback != null) {
                    // config is read when the ad finishes loading, so the id reflects config at
                    // that moment.
                    callback.onLoadSuccess(config.getAdUnitId());
                }
            }

            @Override
            public void onLoadFailed(int errorCode) {
                if (callback != null) {
                    callback.onLoadFailed(config.getAdUnitId(), "InnerListExitAdapter failed with code: " + errorCode);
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

        listAd.load();
    }

    @Override
    public void show() {
        // Silently does nothing when the ad isn't loaded; the current request id is passed through
        // to the ad.
        if (isReady()) {
            listAd.show(getRequestId());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Package-private; null until the first load that finds a config.
     */
    InnerListExitAd listAd;
}
