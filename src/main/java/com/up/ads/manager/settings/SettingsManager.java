/*
 * Holds the SDK's runtime configuration in one lazily created, process-wide instance, filled
 * through setters and read through getters. Most accessors store or return a field unchanged. Two
 * derive values: per-ad-type delays are stored multiplied by 1000 and read back with 0 as the
 * default, and retry intervals are looked up by attempt index, clamped to the last entry, with a
 * five-minute fallback. The adapter list and retry array are stored and handed out as the same
 * references the caller passed in.
 */
package com.up.ads.manager.settings;

import com.up.ads.adapter.common.AdSlotConfig;
import com.up.ads.adapter.common.AdType;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SDK设置管理类
 * 
 */
public class SettingsManager {
    /**
     * Volatile so that a thread which sees a non-null value in the unlocked check also sees a
     * fully constructed object.
     */
    private static volatile SettingsManager instance;
    private String appId; // 授权id
    private String countryCode; // 国家码
    private String sdkVersion; // SDK版本号
    private boolean enabled; // 接口是否可用
    private long reloadInterval; // 广告重新加载时间间隔
    private long lastUpdateTime; // 最后一次更新配置的时间
    private String configUrl; // 配置请求url
    private long requestTimeout; // 配置请求过期时间
    private long loadTimeout; // 广告请求超时时间
    private int maxRetries; // 最大重试次数
    private long[] retryIntervals = new long[0]; // 重试间隔，未配置时为5分钟
    private long showDelay; // 广告显示延时
    /**
     * ConcurrentHashMap accepts neither null keys nor null values, so the ad type must not be null
     * when putting or reading a delay.
     */
    private Map<AdType, Long> adTypeDelays = new ConcurrentHashMap<>(); // 广告类型的请求延迟
    private ArrayList<AdSlotConfig> adapters = new ArrayList<>(); // 广告配置
    private String termsUrl; // 用户协议
    private String privacyUrl; // 隐私协议
    private String resUrl; // 资源包地址
    private long resFileSize; // 资源包大小
    private String resMd5; // 资源包md5

    public static SettingsManager getInstance() {
        // The unlocked check skips synchronization once the instance exists.
        if (instance == null) {
            synchronized (SettingsManager.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one was waiting.
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }
        return instance;
    }

    /**
     * 广告类型的延迟请求时间
     * 
     * @param adType 广告类型
     * @return 延迟毫秒数
     */
    public long getAdTypeDelay(AdType adType) {
        // An ad type that has no delay yields 0, meaning no delay.
        if (adTypeDelays != null) {
            Long delay = adTypeDelays.get(adType);
            if (delay != null) {
                return delay;
            }
        }
        return 0;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setReloadInterval(long reloadInterval) {
        this.reloadInterval = reloadInterval;
    }

    public void putAdTypeDelay(AdType adType, Long delay) {
        // The stored value is the argument times 1000, so 3 is kept as 3000 and getAdTypeDelay
        // returns 3000; a null delay throws NullPointerException when it is unboxed.
        this.adTypeDelays.put(adType, delay * 1000);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it are visible through
     * getAdapters.
     */
    public void setAdapters(ArrayList<AdSlotConfig> adapters) {
        this.adapters = adapters;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRetryIntervals(long[] retryIntervals) {
        this.retryIntervals = retryIntervals;
    }

    public void setShowDelay(long showDelay) {
        this.showDelay = showDelay;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public long getReloadInterval() {
        return this.reloadInterval;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public long getShowDelay() {
        return this.showDelay;
    }

    public void setLoadTimeout(long loadTimeout) {
        this.loadTimeout = loadTimeout;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public long getRequestTimeout() {
        return this.requestTimeout;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public long getLoadTimeout() {
        return this.loadTimeout;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getAppId() {
        return this.appId;
    }

    public long getLastUpdateTime() {
        return this.lastUpdateTime;
    }

    public String getConfigUrl() {
        return this.configUrl;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public int getMaxRetryTimes() {
        return this.maxRetries;
    }

    /**
     * The index is clamped to the last configured entry. With intervals {1000, 5000}, index 0
     * gives 1000, and index 1 or 3 gives 5000. A null or empty array gives 300000 ms for any
     * index. A negative index against a non-empty array throws ArrayIndexOutOfBoundsException.
     */
    public long getRetryInterval(int index) {
        if (retryIntervals == null || retryIntervals.length <= 0) {
            return 5 * 60 * 1000;
        }
        return retryIntervals[Math.min(index, retryIntervals.length - 1)];
    }

    public String getSdkVersion() {
        return this.sdkVersion;
    }

    public ArrayList<AdSlotConfig> getAdapters() {
        return this.adapters;
    }

    public String getTermsUrl() {
        return this.termsUrl;
    }

    public String getPrivacyUrl() {
        return this.privacyUrl;
    }

    public String getResUrl() {
        return this.resUrl;
    }

    public void setResUrl(String resUrl) {
        this.resUrl = resUrl;
    }

    public long getResFileSize() {
        return this.resFileSize;
    }

    public void setResFileSize(long resFileSize) {
        this.resFileSize = resFileSize;
    }

    public String getResMd5() {
        return this.resMd5;
    }

    public void setResMd5(String resMd5) {
        this.resMd5 = resMd5;
    }

}
