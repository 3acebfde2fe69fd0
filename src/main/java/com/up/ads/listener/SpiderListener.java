/*
 * Receives the fn value of a check event after its upload succeeds or fails.
 */
package com.up.ads.listener;

/*
 * 校验事件上报结果
 */
public interface SpiderListener {
    void onSuccess(String info);

    void onFailed(String info);
}
