/*
 * Resolves an exit-ad platform name to one of the two inner exit adapters. It returns each
 * adapter's shared singleton rather than building a new object, so repeated calls hand back the
 * same adapter and its loaded ad.
 */
package com.up.ads.adapter.exit;

import android.content.Context;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.adapter.common.AdAdapterFactory;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.adapter.exit.impl.InnerListExitAdapter;
import com.up.ads.adapter.exit.impl.InnerSingleExitAdapter;

/*
 * 退出广告适配器工厂
 */
public class ExitAdapterFactory extends AdAdapterFactory {

    @Override
    public AdAdapterBase createAdapter(Context context, String platform) {
        if (platform.equals(AdPlatform.EXIT_INNER_SINGLE.getPlatformName())) {
            return InnerSingleExitAdapter.getInstance();
        }

        if (platform.equals(AdPlatform.EXIT_INNER_LIST.getPlatformName())) {
            return InnerListExitAdapter.getInstance();
        }

        // Any other name yields null; a null platform throws, because equals is called on it.
        return null;
    }
}
