/*
 * Gates ad display on a request's trigger parameters and records each display against them. A
 * request without trigger parameters is always allowed to show, and its displays are not counted.
 */
package com.up.ads.manager.trigger;

import com.up.ads.manager.request.AdRequest;
import com.up.ads.tool.AdLogger;

/**
 * 广告展示触发时机帮助类
 *
 */
public class TriggerHelper
{
    /**
     * 判断广告是否达到显示条件
     * 
     * @param request 广告请求参数
     * @return 是否可以显示
     */
    public static boolean canShow(AdRequest request)
    {
        // The request must not be null; only its trigger parameters are optional.
        TriggerParam triggerParam = request.getTriggerParam();
        if (triggerParam == null) {
            return true;
        }
        AdLogger.debug(request.getPlacementId() + "开始判断是否达到显示条件");
        boolean canShow = triggerParam.canShow();
        AdLogger.debug("TriggerHelper canShow return: " + canShow);

        return canShow;
    }

    /**
     * 标志广告已展示
     * 
     * @param request 广告请求参数
     */
    public static void markShown(AdRequest request)
    {
        TriggerParam triggerParam = request.getTriggerParam();
        if (triggerParam != null) {
            // Display is recorded only through the trigger parameters, so their interval counter
            // and daily count are what change here.
            triggerParam.recordShown();
        }
    }
}
