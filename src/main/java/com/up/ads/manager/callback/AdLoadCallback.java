/*
 * Load result for one ad unit; a failure also carries a message.
 */
package com.up.ads.manager.callback;

/*
 * 广告加载回调
 */
public interface AdLoadCallback {
    void onLoadSuccess(String adUnitId);

    void onLoadFailed(String adUnitId, String message);
}
