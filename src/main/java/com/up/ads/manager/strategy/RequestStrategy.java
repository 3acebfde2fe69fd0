package com.up.ads.manager.strategy;

import android.content.Context;

import com.up.ads.adapter.AdAdapterBase;
import com.up.ads.manager.request.AdRequest;

import java.util.HashSet;

/**
 * 和广告加载有关的策略
 *
 */
public interface RequestStrategy<T extends AdAdapterBase>
{
    /**
     * 设置请求参数
     */
    void setRequest(AdRequest request);

    /**
     * 初始化参数
     */
    void init(Context context);

    /**
     * 获取支持的平台列表
     */
    HashSet getSupportedPlatforms();

    /**
     * 使用广告适配器加载广告
     * 
     * @param context 上下文
     * @param platform 广告平台名
     * @param shouldCache 是否缓存
     * @return 加载的广告对象
     */
    T loadAd(Context context, String platform, boolean shouldCache);

    /**
     * Takes an adapter of the same type T that loadAd returns, together with its platform name.
     */
    void onAdapterReady(T adapter, String platform);

    void destroy(Context context);

    /**
     * 加载请求中的每个广告单元
     */
    void load(Context context);
}
