/*
 * Singleton holding the configured placements, the platform check names and two check switches.
 * Placements drive loading: loadAds walks them and starts a request strategy for each placement of
 * one type, and app focus reloads all interstitial and reward video placements. sendCheckEvent
 * posts check parameters to the reporting server on another thread and passes the fn parameter
 * back as success or failure.
 */
package com.up.ads.manager.check;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdType;
import com.up.ads.listener.SpiderListener;
import com.up.ads.manager.placement.AdPlacement;
import com.up.ads.manager.placement.AdPlacementGroup;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.tool.Helper;
import com.up.ads.tool.http.HttpHelper;
import com.up.ads.tool.http.UrlQuery;
import com.up.channel.ReportUrl;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 广告位配置、广告校验开关与校验事件上报
 */
public class AdCheckManager {
    private static AdCheckManager instance;
    /**
     * Public fields with no accessors; both start false.
     */
    public boolean interstitialCheckEnabled;
    public boolean rewardVideoCheckEnabled;
    private Map<String, AdPlacement> placements = new LinkedHashMap<>();
    private Map<String, String> checkNames = new LinkedHashMap<>();

    public static synchronized AdCheckManager getInstance() {
        if (instance == null) {
            instance = new AdCheckManager();
        }
        return instance;
    }

    public void setPlacements(Map<String, AdPlacement> placements) {
        this.placements = placements;
    }

    public void setCheckNames(Map<String, String> checkNames) {
        this.checkNames = checkNames;
    }

    public String getCheckName(String platform) {
        return checkNames.get(platform);
    }

    /**
     * 插屏广告位
     */
    public Map<String, AdPlacement> getPlacements() {
        // Builds a new map holding only the interstitial placements, in configuration order;
        // changing it does not affect the stored map.
        Map<String, AdPlacement> result = new LinkedHashMap<>();
        for (Map.Entry<String, AdPlacement> entry : placements.entrySet()) {
            if (entry.getValue().getAdType() == AdType.INTERSTITIAL) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Exact key match across all ad types; InnerSingleExitAd finds its exit placement this way.
     */
    public AdPlacementGroup getPlacement(String key) {
        return placements.get(key);
    }

    /**
     * 加载某类型的全部广告位
     */
    public void loadAds(AdType adType) {
        for (AdPlacement placement : placements.values()) {
            if (placement.getAdType() == adType) {
                // Each call creates a new strategy for each matching placement, using the SDK-wide
                // context.
                RequestStrategyFactory.create(placement).load(UPAdsSdk.getContext());
            }
        }
    }

    public void loadAdsByManual() {
        loadAds(AdType.INTERSTITIAL);
        loadAds(AdType.REWARDVIDEO);
    }

    /**
     * Every focus event reloads both interstitial and reward video placements.
     */
    public void onAppFocused() {
        loadAdsByManual();
    }

    public void sendCheckEvent(final Map<String, Object> params, final SpiderListener listener) {
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                Map<String, String> query = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Values become strings through String.valueOf, so a null value becomes the
                    // text null; order follows the params map's iteration.
                    query.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                String fn = query.get("fn");
                try {
                    String url = ReportUrl.getReportUrl() + "check?__pkg=" + UPAdsSdk.getPackageName()
                            + "&__sdk_ver=" + UPAdsSdk.SDK_VERSION;
                    String answer = HttpHelper.post(url, UpDecode.encodeTextForString(new UrlQuery().addParams(query).toString(), null), null);
                    // A null or non-JSON reply throws and falls through to onFailed; only status
                    // 200 counts as success.
                    if (new JSONObject(answer).optInt("status") == 200) {
                        listener.onSuccess(fn);
                        return;
                    }
                } catch (Throwable e) {
                    // 上报失败
                }
                // Reached on a non-200 status or any exception; the listener must be non-null,
                // since it is called without a check.
                listener.onFailed(fn);
            }
        });
    }
}
