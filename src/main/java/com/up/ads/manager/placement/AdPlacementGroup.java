/*
 * Holds a placement's ad type, id, unit list and trigger parameters, set once in the constructor
 * and exposed only through getters.
 */
package com.up.ads.manager.placement;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.trigger.TriggerParam;

import java.util.ArrayList;

/**
 * 广告位：类型、id、按优先级排好的广告单元和展示条件
 */
public class AdPlacementGroup {
    private AdType adType;
    private String placementId;
    private ArrayList<AdUnitInfo> units;
    private TriggerParam triggerParam;

    /**
     * Unit order is kept as passed in; callers that take the first match, such as moreUrl, depend
     * on it.
     */
    public AdPlacementGroup(AdType adType, String placementId, ArrayList<AdUnitInfo> units, TriggerParam triggerParam) {
        this.adType = adType;
        this.placementId = placementId;
        this.units = units;
        this.triggerParam = triggerParam;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller that modifies it changes the
     * placement.
     */
    public ArrayList<AdUnitInfo> getUnits() {
        return units;
    }

    public TriggerParam getTriggerParam() {
        return triggerParam;
    }
}
