/*
 * Wraps a placement for a request and forwards its type, id and trigger parameters.
 */
package com.up.ads.manager.request;

import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.manager.trigger.TriggerParam;

/**
 * 一个广告位的请求参数
 */
public class AdRequest {
    private AdPlacementGroup placement;

    public AdRequest(AdPlacementGroup placement) {
        this.placement = placement;
    }

    /**
     * Every request reports the Parallel strategy, whatever the placement.
     */
    public RequestStrategyFactory.Type getStrategyType() {
        return RequestStrategyFactory.Type.Parallel;
    }

    public AdPlacementGroup getPlacement() {
        return placement;
    }

    /**
     * Each getter reads the placement when called, so a null placement fails on first access
     * rather than at construction.
     */
    public AdType getAdType() {
        return placement.getAdType();
    }

    public String getPlacementId() {
        return placement.getPlacementId();
    }

    public TriggerParam getTriggerParam() {
        return placement.getTriggerParam();
    }
}
