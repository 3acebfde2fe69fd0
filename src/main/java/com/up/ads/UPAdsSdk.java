package com.up.ads;

import android.app.Activity;

import com.beldedor.playablead.app.PlayableAd;
import com.up.ads.manager.settings.ConfigLoader;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.TrackingHelper;
import com.up.channel.UpAnalysis;

import java.util.Locale;

/**
 * UP Ads SDK 入口
 */
public class UPAdsSdk extends UpBaseSdk {
    public static final String SDK_VERSION = "3006.8";
    private static final String CONFIG_URL_FOREIGN = "https://config-global.adsdk.example/config";
    private static final String CONFIG_URL_DOMESTIC = "https://config-cn.adsdk.example/config";

    public enum UPAdsGlobalZone {
        UPAdsGlobalZoneAuto, UPAdsGlobalZoneForeign, UPAdsGlobalZoneDomestic
    }

    public static boolean sInitWithActivity;
    private static long sInitTimestamp;
    private static String sManifestPackageName;

    public static void init(Activity activity, UPAdsGlobalZone zone) {
        setContext(activity);
        sInitWithActivity = true;
        sInitTimestamp = System.currentTimeMillis();
        AccessPrivacyInfoManager.init(activity);
        TrackingHelper.addToConfigMap("__sdk_ver", SDK_VERSION);
        boolean foreign = zone == UPAdsGlobalZone.UPAdsGlobalZoneForeign || (zone == UPAdsGlobalZone.UPAdsGlobalZoneAuto
                && !"CN".equals(Locale.getDefault().getCountry()));
        PlayableAd.setOverseas(foreign);
        ConfigLoader.load((foreign ? CONFIG_URL_FOREIGN : CONFIG_URL_DOMESTIC) + "?__pkg=" + getPackageName()
                + "&__sdk_ver=" + SDK_VERSION);
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    public static void setManifestPackageName(String packageName) {
        sManifestPackageName = packageName;
    }

    /**
     * 配置请求所用的包名
     */
    public static String getPackageName() {
        return sManifestPackageName != null ? sManifestPackageName : getContext().getPackageName();
    }

    public static void setCustomerId(String customerId) {
        UpAnalysis.setCustomerId(customerId);
    }
}
