/*
 * Caches one request strategy per ad type and placement pair in a shared static map. A strategy is
 * created from the request's strategy type on first use, and the cached instance is rebound to
 * each later request through setRequest.
 */
package com.up.ads.manager.strategy;

import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.manager.request.AdRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告请求执行策略工厂类
 *
 */
public class RequestStrategyFactory
{
    public static enum Type
    {
        Parallel, // 并行请求
    }

    public static Map<String, RequestStrategy> strategies = new ConcurrentHashMap<String, RequestStrategy>();

    public static RequestStrategy getStrategy(AdRequest request)
    {
        // The key joins the ad type's string form and the placement id with an underscore.
        String key = strategyKey(request);
        if (!strategies.containsKey(key)) {
            // Only Parallel produces a strategy, so a null type yields null, and the
            // ConcurrentHashMap rejects it with a NullPointerException.
            RequestStrategy strategy = createStrategy(request.getStrategyType());
            strategies.put(key, strategy);
        }

        RequestStrategy strategy = strategies.get(key);
        // Later requests with the same key share this instance, so each call replaces the request
        // bound by the previous one.
        strategy.setRequest(request);

        return strategy;
    }

    public static RequestStrategy create(AdPlacementGroup placement)
    {
        if (placement == null) {
            return null;
        }
        return getStrategy(new AdRequest(placement));
    }

    private static RequestStrategy createStrategy(Type type)
    {
        if (type == Type.Parallel) {
            return new ParallelStrategy();
        }
        return null;
    }

    private static String strategyKey(AdRequest request) {
        return request.getAdType() + "_" + request.getPlacementId();
    }
}
