/*
 * Shared base for full-screen ad wrappers, keyed by a placement name that AdCheckManager resolves
 * on every call. Loading builds a ParallelStrategy from the placement and starts it. Readiness
 * checks and showing both take the first unit whose adapter AdManager holds and reports as valid.
 * showAd runs on the main thread, removes the chosen unit from AdManager, tells the strategy it
 * was shown and remembers the adapter. refill, which subclasses call on close, tells the strategy
 * the unit closed, destroys that adapter and loads again.
 */
package com.up.ads.wrapper;

import android.app.Activity;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.AdapterListener;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.cache.AdManager;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.manager.request.AdRequest;
import com.up.ads.manager.strategy.ParallelStrategy;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.manager.trigger.TriggerHelper;
import com.up.ads.manager.trigger.TriggerParam;
import com.up.ads.tool.Helper;

/**
 * 插屏与激励视频包装类的共同部分：按广告位加载、判断就绪、展示，关闭后补充缓存
 */
public class AdWrapper {
    private Activity activity;
    private String placementKey;
    private AdAdapterBase shownAdapter;

    protected AdWrapper(Activity activity, String placementKey) {
        this.activity = activity;
        this.placementKey = placementKey;
    }

    private AdPlacementGroup getPlacement() {
        return AdCheckManager.getInstance().getPlacement(placementKey);
    }

    /**
     * @return 广告位不存在时返回 false
     */
    protected boolean requestAd(AdLoadCallback callback) {
        AdPlacementGroup placement = getPlacement();
        if (placement == null) {
            return false;
        }
        // The cast requires the factory to return a ParallelStrategy for this placement. The
        // callback is added before load so it receives this load's results.
        ParallelStrategy strategy = (ParallelStrategy) RequestStrategyFactory.create(placement);
        strategy.addLoadCallback(callback);
        strategy.load(activity);
        return true;
    }

    // platform 为空时取任一平台，单元已按优先级排序
    private AdAdapterBase validAdapter(AdPlacementGroup placement, String platform) {
        for (AdUnitInfo unit : placement.getUnits()) {
            AdAdapterBase adapter = AdManager.getInstance().getAdapter(unit.getAdUnitId());
            // When a platform is given, units of other platforms are skipped. The first match in
            // list order wins, and null means no matching adapter is held and valid.
            if ((platform == null || platform.equals(unit.platformName)) && adapter != null && adapter.isValid()) {
                return adapter;
            }
        }
        return null;
    }

    public boolean isReady() {
        AdPlacementGroup placement = getPlacement();
        return placement != null && validAdapter(placement, null) != null;
    }

    protected void showAd(final AdapterListener bridge) {
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AdPlacementGroup placement = getPlacement();
                AdRequest request = new AdRequest(placement);
                // When TriggerHelper refuses, nothing is shown and no callback fires.
                if (!TriggerHelper.canShow(request)) {
                    return;
                }
                AdAdapterBase adapter = null;
                TriggerParam trigger = request.getTriggerParam();
                if (trigger != null) {
                    // The trigger's platforms are tried in order, primary then extra, until one
                    // yields an adapter. Only if both fail does the any-platform scan run.
                    for (String platform : new String[]{trigger.getPlatform(), trigger.getExtraPlatform()}) {
                        if (adapter == null && platform != null) {
                            adapter = validAdapter(placement, platform);
                        }
                    }
                }
                if (adapter == null) {
                    adapter = validAdapter(placement, null);
                }
                if (adapter == null) {
                    return;
                }
                String unitId = adapter.getConfig().getAdUnitId();
                // Kept so that refill can find this unit after the ad closes.
                shownAdapter = adapter;
                adapter.setListener(bridge);
                adapter.generateRequestId();
                // The unit leaves the cache before showing, so neither isReady nor a later show
                // can pick the same ad again.
                AdManager.getInstance().remove(unitId);
                ((ParallelStrategy) RequestStrategyFactory.create(placement)).onShown(unitId);
                adapter.show();
                TriggerHelper.markShown(request);
            }
        });
    }

    /**
     * 广告关闭后释放并重新加载；试玩SDK每个广告位只保留一个监听，所以等关闭后再补充
     */
    protected void refill() {
        AdPlacementGroup placement = getPlacement();
        ParallelStrategy strategy = (ParallelStrategy) RequestStrategyFactory.create(placement);
        // Acts on the adapter from the most recent showAd.
        strategy.onClosed(shownAdapter.getConfig().getAdUnitId());
        shownAdapter.destroy();
        strategy.load(activity);
    }
}
