/*
 * Adds load success, and load failure with an integer error code, to the exit-ad callbacks.
 */
package com.up.ads.adapter.exit.inner;

import com.up.ads.adapter.exit.ExitAdListener;

/*
 * 内部退出广告事件，含加载结果
 */
public interface InnerExitAdListener extends ExitAdListener {
    void onLoaded();

    void onLoadFailed(int errorCode);
}
