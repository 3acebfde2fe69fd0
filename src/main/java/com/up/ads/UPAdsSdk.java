/*
 * Entry point of the ad SDK's static API. init must come first: it stores the activity, the
 * timestamp and the privacy manager, picks the foreign or domestic configuration server, and
 * starts loading configuration from it. The privacy methods keep consent through SpHelper: the
 * dialog from notifyAccessPrivacyInfoStatus writes the player's answer with
 * updateAccessPrivacyInfoStatus, and getAccessPrivacyInfoStatus reads it back. A/B configs are
 * fetched per package on the HTTP pool into a concurrent map, which getAbtConfig reads.
 */
package com.up.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.beldedor.playablead.app.PlayableAd;
import com.up.ads.manager.settings.ConfigLoader;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.Helper;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.tool.http.HttpUtils;
import com.up.ads.tool.http.UrlQuery;
import com.up.channel.UpAnalysis;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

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

    /**
     * Becomes true once init has run; nothing here resets it.
     */
    public static boolean sInitWithActivity;
    /**
     * Milliseconds of the last init call, or 0 before any call.
     */
    private static long sInitTimestamp;
    private static String sManifestPackageName;

    public static void init(Activity activity, UPAdsGlobalZone zone) {
        // Must come before getPackageName below, which falls back to the stored context.
        setContext(activity);
        sInitWithActivity = true;
        sInitTimestamp = System.currentTimeMillis();
        AccessPrivacyInfoManager.init(activity);
        TrackingHelper.addToConfigMap("__sdk_ver", SDK_VERSION);
        // Auto picks foreign unless the default locale's country is CN. For example, Auto with a
        // US locale goes foreign, while Domestic always goes domestic whatever the locale.
        boolean foreign = zone == UPAdsGlobalZone.UPAdsGlobalZoneForeign || (zone == UPAdsGlobalZone.UPAdsGlobalZoneAuto
                && !"CN".equals(Locale.getDefault().getCountry()));
        PlayableAd.setOverseas(foreign);
        // The query carries the package and this SDK's version, as in
        // ?__pkg=<package>&__sdk_ver=3006.8; the values are appended as they are.
        ConfigLoader.load((foreign ? CONFIG_URL_FOREIGN : CONFIG_URL_DOMESTIC) + "?__pkg=" + getPackageName()
                + "&__sdk_ver=" + SDK_VERSION);
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    /**
     * Overrides the package name sent with configuration requests, so it must be called before
     * init to affect the first request.
     */
    public static void setManifestPackageName(String packageName) {
        sManifestPackageName = packageName;
    }

    /**
     * 配置请求所用的包名
     */
    public static String getPackageName() {
        // Without an override, this is the stored context's package, and before init there is no
        // context to ask.
        return sManifestPackageName != null ? sManifestPackageName : getContext().getPackageName();
    }

    public static void setCustomerId(String customerId) {
        UpAnalysis.setCustomerId(customerId);
    }

    /**
     * Written on the HTTP pool and read from any thread, hence a concurrent map; keyed by package.
     */
    private static final Map<String, JSONObject> sAbtConfigs = new ConcurrentHashMap<>();

    public interface UPEuropeanUnionUserCheckCallBack {
        void isEuropeanUnionUser(boolean isEuropeanUnionUser);
    }

    public interface UPAccessPrivacyInfoStatusCallBack {
        void onAccessPrivacyInfoAccepted();

        void onAccessPrivacyInfoDefined();
    }

    public static void isEuropeanUnionUser(Context context, UPEuropeanUnionUserCheckCallBack callBack) {
        // Answers at once on the caller's thread with the stored flag, or false when nothing was
        // stored.
        callBack.isEuropeanUnionUser(SpHelper.getBooleanWithDefault(context, AccessPrivacyInfoManager.KEY_GDPR_CHECK, false));
    }

    public static UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus(Context context) {
        // Reads back the int that updateAccessPrivacyInfoStatus stored, which is the enum's
        // ordinal, so reordering the enum's constants would change what stored values mean.
        return UPAccessPrivacyInfoStatusEnum.valueOf(SpHelper.getInt(context, AccessPrivacyInfoManager.KEY_GDPR_STATUS));
    }

    public static void updateAccessPrivacyInfoStatus(Context context, UPAccessPrivacyInfoStatusEnum status) {
        // Defined is the refusal value, the one the dialog's Refuse button stores.
        boolean defined = status == UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined;
        SpHelper.putInt(context, AccessPrivacyInfoManager.KEY_GDPR_STATUS, status.ordinal());
        // The GAID flag is true for every status except Defined.
        SpHelper.putBoolean(context, AccessPrivacyInfoManager.KEY_GDPR_GAID, !defined);
        if (defined) {
            // Only a refusal also disables analysis and removes the tracking entries; accepting
            // does not add them back here.
            UpAnalysis.disableAccessPrivacyInformation();
            TrackingHelper.removeGaidDefined();
            TrackingHelper.removePrivacyInfoConfigDefined();
        }
    }

    /**
     * 弹出隐私授权对话框（在 init 的 Activity 上）
     */
    public static void notifyAccessPrivacyInfoStatus(final Context context, final UPAccessPrivacyInfoStatusCallBack callBack) {
        // The dialog needs the activity given to init, not the context passed in, which is used
        // only to store the answer. Before init nothing is shown and the callback is never called.
        final Context activity = getContext();
        if (activity == null) {
            return;
        }
        // Dialogs must be built and shown on the main thread, whichever thread calls this method.
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SettingsManager settings = SettingsManager.getInstance();
                String message = "This game uses your device information to personalise ads.";
                // Each link line is added only when the settings have that link, so the message
                // may be the bare sentence.
                if (!TextUtils.isEmpty(settings.getTermsUrl())) {
                    message += "\nTerms: " + settings.getTermsUrl();
                }
                if (!TextUtils.isEmpty(settings.getPrivacyUrl())) {
                    message += "\nPrivacy: " + settings.getPrivacyUrl();
                }
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than Accept, which here can only be Refuse, stores
                        // Defined.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            updateAccessPrivacyInfoStatus(context, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                            callBack.onAccessPrivacyInfoAccepted();
                        } else {
                            updateAccessPrivacyInfoStatus(context, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                            callBack.onAccessPrivacyInfoDefined();
                        }
                    }
                };
                // Not cancelable, so the back key and outside taps do not dismiss it, and the
                // player has to pick one of the two buttons.
                new AlertDialog.Builder(activity).setTitle("Privacy").setMessage(message).setCancelable(false)
                        .setPositiveButton("Accept", onClick).setNegativeButton("Refuse", onClick).show();
            }
        });
    }

    /**
     * 在 HTTP 线程上按包名拉取 A/B 配置
     */
    public static void initAbtConfigJson(final String baseUrl, final boolean testMode, final int osVersion, final String channelId,
                                         final String appPackage, final int versionCode, final String[] appPackages) {
        // Without packages there is nothing to fetch, and no pool thread is used.
        if (appPackages == null) {
            return;
        }
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                // Packages are fetched one after another in a single pool task, and a failure for
                // one package does not stop the rest.
                for (String pkg : appPackages) {
                    // LinkedHashMap keeps the parameters in the order they were added, so the
                    // query string is built in that order.
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("package", pkg);
                    params.put("os_version", String.valueOf(osVersion));
                    params.put("channel", channelId);
                    params.put("app_package", appPackage);
                    params.put("version_code", String.valueOf(versionCode));
                    params.put("test", String.valueOf(testMode));
                    String content = HttpUtils.get(baseUrl + "?" + new UrlQuery().addParams(params), null);
                    try {
                        // Text that is not a JSON object, including no answer at all, is logged
                        // and leaves any earlier entry for that package in place.
                        sAbtConfigs.put(pkg, new JSONObject(content));
                    } catch (Throwable e) {
                        AdLogger.debug("no abt config for " + pkg);
                    }
                }
            }
        });
    }

    public static JSONObject getAbtConfig(String appPackage) {
        // Null before the fetch for that package has finished or when it failed. A null package is
        // answered directly, since ConcurrentHashMap rejects null keys.
        return appPackage == null ? null : sAbtConfigs.get(appPackage);
    }
}
