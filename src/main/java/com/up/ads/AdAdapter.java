/*
 * The contract an ad adapter fulfils: load with a callback, report readiness, show, destroy, and
 * recycle or restore for preloading.
 */
package com.up.ads;

import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.callback.AdLoadCallback;

/*
 * 广告适配器接口
 */
public interface AdAdapter {
    void recycleForPreload();

    void restoreForPreload();

    String getType();

    boolean isReady();

    void load(AdLoadCallback callback);

    void show();

    void destroy();

    AdType getAdType();
}
