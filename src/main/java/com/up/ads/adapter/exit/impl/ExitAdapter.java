package com.up.ads.adapter.exit.impl;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.exit.ExitAdListener;

/*
 * 退出广告适配器基类
 */
public abstract class ExitAdapter extends AdAdapterBase {

    protected ExitAdListener listener2;

    public void setConfig(ExitAdListener listener2) {
        this.listener2 = listener2;
    }

    @Override
    public AdType getAdType() {
        return AdType.EXIT;
    }
}
