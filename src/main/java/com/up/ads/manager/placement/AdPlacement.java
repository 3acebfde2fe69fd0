/*
 * Placement read from configuration; it adds nothing to AdPlacementGroup and only forwards the
 * constructor arguments.
 */
package com.up.ads.manager.placement;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.manager.trigger.TriggerParam;

import java.util.ArrayList;

/**
 * 配置中的广告位
 */
public class AdPlacement extends AdPlacementGroup {
    public AdPlacement(AdType adType, String placementId, ArrayList<AdUnitInfo> units, TriggerParam triggerParam) {
        super(adType, placementId, units, triggerParam);
    }
}
