/*
 * Base for exit-ad adapters. It fixes the ad type to EXIT and holds the listener that subclasses
 * forward show, click, close and exit-choice events to.
 */
package com.up.ads.adapter.exit.impl;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.exit.ExitAdListener;

/*
 * 退出广告适配器基类
 */
public abstract class ExitAdapter extends AdAdapterBase {

    protected ExitAdListener exitListener;

    public void setExitListener(ExitAdListener exitListener) {
        this.exitListener = exitListener;
    }

    @Override
    public AdType getAdType() {
        return AdType.EXIT;
    }
}
