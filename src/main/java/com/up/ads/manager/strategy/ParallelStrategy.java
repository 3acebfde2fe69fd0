/*
 * Loads every unit of a placement at once and caches each success in AdManager under its unit id.
 * load skips units that are loading, on screen, or already cached and valid. Each started unit
 * retries failed or timed-out attempts until its retry budget is spent. Waiters registered with
 * addLoadCallback are answered once: on the first success, or, once nothing is left loading, with
 * the first valid cached unit in placement order or a failure.
 */
package com.up.ads.manager.strategy;

import android.content.Context;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdAdapterFactory;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.cache.AdManager;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.manager.request.AdRequest;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.Helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 并行请求：广告位的每个单元同时加载，加载成功的放入缓存
 */
public class ParallelStrategy implements RequestStrategy<AdAdapterBase> {
    private AdRequest request;
    private Context context;
    private Set<String> loading = ConcurrentHashMap.newKeySet(); // 正在加载的单元
    private Set<String> shown = ConcurrentHashMap.newKeySet(); // 正在展示、还未关闭的单元
    private List<AdLoadCallback> waiters = new ArrayList<>(); // 一次性的加载结果等待者

    @Override
    public void setRequest(AdRequest request) {
        this.request = request;
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

    private AdAdapterBase createAdapter(String platform) {
        return AdAdapterFactory.getFactory(request.getAdType()).createAdapter(context, platform);
    }

    /**
     * Each check creates an adapter only to see whether the factory supports the platform; those
     * adapters are not kept.
     */
    @Override
    public HashSet getSupportedPlatforms() {
        HashSet<String> platforms = new HashSet<>();
        for (AdUnitInfo unit : request.getPlacement().getUnits()) {
            if (createAdapter(unit.platformName) != null) {
                platforms.add(unit.platformName);
            }
        }
        return platforms;
    }

    public void addLoadCallback(AdLoadCallback callback) {
        synchronized (waiters) {
            waiters.add(callback);
        }
    }

    public void onShown(String unitId) {
        shown.add(unitId);
    }

    public void onClosed(String unitId) {
        shown.remove(unitId);
    }

    @Override
    public void load(Context context) {
        init(context);
        for (AdUnitInfo unit : request.getPlacement().getUnits()) {
            String unitId = unit.getAdUnitId();
            // An on-screen unit is not reloaded, and a unit waiting to retry still counts as
            // loading.
            if (loading.contains(unitId) || shown.contains(unitId)) {
                continue;
            }
            AdAdapterBase cached = AdManager.getInstance().getAdapter(unitId);
            if (cached != null) {
                if (cached.isValid()) {
                    continue;
                }
                // An invalid cached adapter is dropped from the cache and destroyed before a fresh
                // load starts.
                AdManager.getInstance().remove(unitId);
                cached.destroy();
            }
            loadUnit(unit, true);
        }
        // When every unit was skipped or unsupported, waiters are answered right away instead of
        // waiting for a load callback.
        if (loading.isEmpty()) {
            answer(validUnitId());
        }
    }

    @Override
    public AdAdapterBase loadAd(Context context, String platform, boolean shouldCache) {
        init(context);
        for (AdUnitInfo unit : request.getPlacement().getUnits()) {
            // Only the first unit with that platform is loaded; the result is null when no unit
            // matches or the platform is unsupported.
            if (unit.platformName.equals(platform)) {
                return loadUnit(unit, shouldCache);
            }
        }
        return null;
    }

    private AdAdapterBase loadUnit(final AdUnitInfo unit, final boolean shouldCache) {
        final String unitId = unit.getAdUnitId();
        final AdAdapterBase adapter = createAdapter(unit.platformName);
        // An unsupported platform is never added to loading, so it cannot hold back the final
        // answer.
        if (adapter == null) {
            AdLogger.info("ParallelStrategy: " + unit.platformName + " is not supported");
            return null;
        }
        loading.add(unitId);
        adapter.setConfig(unit);
        adapter.setPriority(unit.priority);
        adapter.load(new AdLoadCallback() {
            private int failures;
            // Field initializers run when the callback object is created, so the first attempt's
            // timer starts just before adapter.load is called.
            private Runnable timeout = startTimeout(); // 本次请求的超时，本次请求已失败时为空

            // 超过 loadTimeout 未应答的请求算作这次请求失败
            private Runnable startTimeout() {
                Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        onLoadFailed(unitId, "load timeout");
                    }
                };
                Helper.runOnMainThread(timeout, SettingsManager.getInstance().getLoadTimeout());
                return timeout;
            }

            @Override
            public void onLoadSuccess(String adUnitId) {
                if (timeout == null) {
                    return; // 本次请求已超时或失败：等重试，或已放弃并销毁
                }
                Helper.removeOnMainThread(timeout);
                adapter.setLoadTime(System.currentTimeMillis());
                // With shouldCache false, as loadAd allows, the adapter is handed back to the
                // caller but never put into AdManager.
                if (shouldCache) {
                    onAdapterReady(adapter, unit.platformName);
                }
                loading.remove(unitId);
                // The first success answers all waiters with its unit id, even while other units
                // are still loading.
                answer(unitId);
            }

            @Override
            public void onLoadFailed(String adUnitId, final String message) {
                if (timeout == null) {
                    return; // 每次请求至多失败一次：超时或失败，先到者算
                }
                Helper.removeOnMainThread(timeout);
                timeout = null;
                AdLogger.info("ParallelStrategy: " + unitId + " load failed " + failures + ": " + message);
                final AdLoadCallback callback = this;
                // A unit gets 1 plus maxRetryTimes attempts, and failures is incremented after the
                // interval is picked. E.g. with 2 retries the waits are getRetryInterval(0) and
                // then getRetryInterval(1), and the third failure gives up.
                if (failures < SettingsManager.getInstance().getMaxRetryTimes()) {
                    // The unit stays in loading during the wait, so load does not start it a
                    // second time.
                    Helper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            timeout = startTimeout();
                            adapter.load(callback);
                        }
                    }, SettingsManager.getInstance().getRetryInterval(failures++));
                    return;
                }
                adapter.destroy();
                loading.remove(unitId);
                // Only the last unit to finish answers here: with the first valid cached unit if
                // there is one, otherwise with a failure.
                if (loading.isEmpty()) {
                    answer(validUnitId());
                }
            }
        });
        return adapter;
    }

    private String validUnitId() {
        // Units are checked in placement order, so the earliest valid unit is chosen.
        for (AdUnitInfo unit : request.getPlacement().getUnits()) {
            AdAdapterBase adapter = AdManager.getInstance().getAdapter(unit.getAdUnitId());
            if (adapter != null && adapter.isValid()) {
                return unit.getAdUnitId();
            }
        }
        return null;
    }

    // 通知并清空等待者：unitId 为空表示失败
    private void answer(String unitId) {
        List<AdLoadCallback> answered;
        synchronized (waiters) {
            // Waiters are copied and cleared under the lock, then called outside it, so a callback
            // can register a new waiter without deadlock; that waiter waits for the next answer.
            answered = new ArrayList<>(waiters);
            waiters.clear();
        }
        for (AdLoadCallback callback : answered) {
            if (unitId != null) {
                callback.onLoadSuccess(unitId);
            } else {
                callback.onLoadFailed(request.getPlacementId(), "no ad loaded");
            }
        }
    }

    @Override
    public void onAdapterReady(AdAdapterBase adapter, String platform) {
        // The cache key comes from the adapter's own config, which loadUnit sets before loading.
        AdManager.getInstance().put(adapter.getConfig().getAdUnitId(), adapter);
    }

    @Override
    public void destroy(Context context) {
        // Pending waiters are dropped without being answered.
        synchronized (waiters) {
            waiters.clear();
        }
        for (AdUnitInfo unit : request.getPlacement().getUnits()) {
            AdAdapterBase cached = AdManager.getInstance().getAdapter(unit.getAdUnitId());
            if (cached != null) {
                AdManager.getInstance().remove(unit.getAdUnitId());
                cached.destroy();
            }
        }
    }
}
