/*
 * List variant of the in-house exit ad: it keeps the single dialog behaviour but reports the list
 * platform name, so its More link comes from that unit.
 */
package com.up.ads.adapter.exit.inner.list;

import android.content.Context;

import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.exit.inner.single.InnerSingleExitAd;

/*
 * 内部列表退出广告
 */
public class InnerListExitAd extends InnerSingleExitAd {
    private int priority;

    public InnerListExitAd(Context context) {
        super(context);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Changes the name that moreUrl matches against the units.
     */
    @Override
    protected String getPlatformName() {
        return AdPlatform.EXIT_INNER_LIST.getPlatformName();
    }
}
