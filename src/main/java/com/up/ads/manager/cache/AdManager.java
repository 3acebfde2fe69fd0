/*
 * Process-wide cache that maps ad unit ids to loaded adapters; it is backed by a
 * ConcurrentHashMap, so threads can read and write without extra locking.
 */
package com.up.ads.manager.cache;

import com.up.ads.adapter.AdAdapterBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已加载广告的缓存，键为广告单元id
 */
public class AdManager {
    private static AdManager instance;
    /**
     * ConcurrentHashMap rejects null keys and values, so a put or lookup with a null unit id
     * throws.
     */
    private Map<String, AdAdapterBase> adapters = new ConcurrentHashMap<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public AdAdapterBase getAdapter(String unitId) {
        return adapters.get(unitId);
    }

    public void put(String unitId, AdAdapterBase adapter) {
        adapters.put(unitId, adapter);
    }

    public void remove(String unitId) {
        adapters.remove(unitId);
    }
}
