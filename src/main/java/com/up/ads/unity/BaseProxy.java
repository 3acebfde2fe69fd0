/*
 * Static entry points that a game engine calls to drive the ads SDK. Most of them forward to
 * UPAdsSdk or to one of the singleton managers for banners, interstitials, reward videos and the
 * exit ad. bindSDKWithPolyProxyCallback must run first with a live Activity: it stores that
 * Activity in the shared weak reference, initialises the SDK for a zone, and hands the same
 * Activity and message callback to each manager, which later report events back through that
 * callback. The other methods read the stored Activity through getActivity, check
 * OnlineReportConfig before optional reporting, and convert between engine-friendly values (ints,
 * JSON strings) and SDK types.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.util.Log;

import com.up.ads.UPAdsSdk;
import com.up.ads.UPInterstitialAd;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.report.OnlineReportConfig;
import com.up.ads.report.OnlineReporter;
import com.up.ads.tool.AdLogger;
import com.up.channel.UpAnalysis;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unity3D的外部调用入口，平台基类。<br>
 */
public class BaseProxy {

    /**
     * Engine identifier written by setGameEngineType and returned unchanged by getGameEngineType;
     * it stays 0 until something sets it.
     */
    private static int sGameEngineType;

    public static final String TAG = "PolyProxy ===>";

    /**
     * Held weakly so this static field does not keep a destroyed Activity alive; read it through
     * getActivity, which returns null both before any setActivity and after the Activity has been
     * collected.
     */
    public static WeakReference<Activity> sActivity;


    // Activity 的屏幕方向，取值同 Configuration.orientation
    public static int sActivityOrentation = -1;

    /**
     * @param zoneType 0-海外，1-国内，其他-自动
     */
    public static void bindSDKWithPolyProxyCallback(Activity activity, int zoneType, UnitySendMessageCallback callback) {
        // A null Activity makes the whole call a no-op, so the SDK stays uninitialised and each
        // manager keeps whatever Activity and callback it had before.
        if (activity != null) {
            setActivity(activity);
            // Any zoneType other than 0 or 1 keeps the auto zone; for example iniSDK passes 2 and
            // ends up with UPAdsGlobalZoneAuto.
            UPAdsSdk.UPAdsGlobalZone zone = UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto;
            if (zoneType == 0) {
                zone = UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign;
            } else if (zoneType == 1) {
                zone = UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneDomestic;
            }
            UPAdsSdk.init(activity, zone);
            BannerManager.getInstance().setGameActivity(activity);
            BannerManager.getInstance().setPolyProxyCallback(callback);
            InterstitialManager.getInstance().setActivity(activity);
            InterstitialManager.getInstance().setCallback(callback);
            RewardVideoManager.getInstance().setActivity(activity);
            RewardVideoManager.getInstance().setCallback(callback);
            // initExitAd only schedules its work when ExitAdManager already has an Activity, so
            // setActivity and setCallback on it have to come before it.
            ExitAdManager.getInstance().setActivity(activity);
            ExitAdManager.getInstance().setCallback(callback);
            ExitAdManager.getInstance().initExitAd();
            // Banners start out treating the app as focused; onApplicationFocus changes this
            // later.
            setApplicationDefaultFoucus(true);
            // Captured once at bind time, with the same values as Configuration.orientation; it
            // stays -1 if binding never happens and is not updated on later rotations here.
            sActivityOrentation = activity.getResources().getConfiguration().orientation;
            Log.i(TAG, "iniSDK, GameActivity orientation:" + sActivityOrentation);
            unityLogi(TAG, "iniSDK, GameActivity :" + activity.getClass().getSimpleName());
            unityLogi(TAG, "iniSDK,  PackageName :" + activity.getPackageName());
        }
    }

    public static void setManifestPackageName(String pkgName) {
        UPAdsSdk.setManifestPackageName(pkgName);
    }

    /**
     * A back press only tries to show the exit ad; nothing here finishes the Activity.
     */
    public static void onBackPressed() {

        ExitAdManager.getInstance().showExitAd();
    }


    public static void setTopBannerTopPadding(int top) {
        BannerManager.getInstance().setTopBannerTopPadding(top);
    }

    public static void setCustomerId(String customerId) {
        UPAdsSdk.setCustomerId(customerId);
    }


    /**
     * Replaces the stored reference when the new Activity differs from the one held or the old one
     * was collected; passing the same Activity again keeps the existing reference, and null is
     * ignored. Example: holding A, setActivity(B) clears the reference, get() then returns null,
     * so a new reference to B is made.
     */
    public static void setActivity(Activity activity){

        if (activity == null)
            return;

        if (BaseProxy.sActivity == null)
            BaseProxy.sActivity = new WeakReference<Activity>(activity);
        else if (BaseProxy.sActivity.get() != null && BaseProxy.sActivity.get() != activity)
            BaseProxy.sActivity.clear();

        if (BaseProxy.sActivity.get() == null)
            BaseProxy.sActivity = new WeakReference<Activity>(activity);
    }

    public static Activity getActivity(){

        return BaseProxy.sActivity == null ? null : BaseProxy.sActivity.get();
    }

    public static void setApplicationDefaultFoucus(boolean foucused){
         BannerManager.getInstance().isAppFocus = foucused;
    }

    /**
     * Finds the running Activity through framework internals:
     * ActivityThread.currentActivityThread(), then its mActivities map of records, returning the
     * activity field of the first record whose paused field is false. The result depends on the
     * map's iteration order. It returns null when the map is empty, when every record is paused,
     * or when any reflective step throws, because every exception is caught and only printed.
     */
    public static Activity getCurrentActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Kills the current process immediately, so no Activity or application lifecycle callbacks run
     * afterwards.
     */
    public static void exitAndroidApp(){

        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Logs only when an Activity is stored, and that Activity is what UpAnalysis.getUserId
     * receives.
     */
    public static void printToken() {
        if(PolyProxy.isUnityGame()){
            unityLogi(TAG, "-------------------------------------------------------------");
            unityLogi(TAG, "printToken: " + (getActivity() == null ? "null" : UpAnalysis.getUserId(getActivity())));
            unityLogi(TAG, "-------------------------------------------------------------");
        }
    }

    /**
     * @return true if setting is enable
     */
    public static boolean isReportOnlineEnable() {
        // Each report method below checks this first, so when it returns false they send nothing
        // at all.
        return OnlineReportConfig.isEnabled();
    }

    /**
     * @param abtConfigJsonArray 形如 {"array": [...]} 的 json 字符串
     */
    public static void initAbtConfigJson(final String baseUrl, final boolean testMode
            , final int osVersion, final String channelId, final String appPackage
            , final int versionCode, final String abtConfigJsonArray) {

        // appPackages stays null unless a non-empty "array" is parsed completely, and the SDK is
        // called with it in every case. Example: {"array":["a","b"]} gives ["a","b"], while
        // {"array":[]}, a missing key, null, an empty string or malformed JSON all give null.
        String[] appPackages = null;
        if (abtConfigJsonArray != null && abtConfigJsonArray.length() > 0) {
            try {
                JSONObject orignialJsonObject = new JSONObject(abtConfigJsonArray);
                if (orignialJsonObject != null) {
                    JSONArray jsonArray= orignialJsonObject.optJSONArray("array");
                    if (jsonArray != null) {
                        int length = jsonArray.length();
                        if( length > 0){
                            String[] packages = new String[length];
                            for (int idx = 0; idx < length; idx++) {
                                packages[idx] = jsonArray.getString(idx);
                            }
                            // Assigned only after the loop finishes, so a failure on any element
                            // leaves appPackages null rather than partly filled.
                            appPackages = packages;
                        }
                    }
                }
            } catch (Throwable e) {
                // Parse errors are swallowed so initialisation still reaches
                // UPAdsSdk.initAbtConfigJson.
                e.printStackTrace();
            }
        }

        UPAdsSdk.initAbtConfigJson(baseUrl, testMode, osVersion, channelId, appPackage, versionCode, appPackages);
    }

    /**
     * Returns the SDK's JSON object as text, or "{}" when the SDK returns null, so the caller
     * always receives a JSON object string.
     */
    public static String getAbtConfig(String appPackages) {
        JSONObject result = UPAdsSdk.getAbtConfig(appPackages);
        if (result != null) {
            return result.toString();
        }
        return "{}";
    }



    /**************************************************************************************************/
    /************************************** Interstitial **********************************************/
    /**************************************************************************************************/
    public static void showInterstitial(String placeId) {
        InterstitialManager.getInstance().showInterstitial(placeId);
    }

    public static boolean isInterstitialReady(String placeId) {
        return InterstitialManager.getInstance().isInterstitialReady(placeId);
    }

    /**
     * Only triggers InterstitialManager.loadInterstitial for placeId.
     */
    public static void setInterstitialCallbackAt(String placeId) {
        InterstitialManager.getInstance().loadInterstitial(placeId);
    }

    /**
     * 上报 Interstitial DidShow
     * @param placeId
     * @param customerId customer id
     */
    public static void reportILShowDid(String placeId, String customerId) {
        InterstitialManager.getInstance().reportDidShow(placeId, customerId);
    }

    /**
     * 上报 Interstitial DidClose
     * @param placeId
     * @param customerId customer id
     */
    public static void reportILClose(String placeId, String customerId) {
        InterstitialManager.getInstance().reportDidClose(placeId, customerId);
    }

    /**
     * 上报 Interstitial DidClick
     * @param placeId
     * @param customerId customer id
     */
    public static void reportILClick(String placeId, String customerId) {
        InterstitialManager.getInstance().reportDidClick(placeId, customerId);
    }


    /**
     * Creates one UPInterstitialAd on first use with the Activity current at that moment and
     * reuses it afterwards, even if the stored Activity later changes; does nothing when no
     * Activity is stored.
     */
    public static void showInterstitialDebugActivity() {
        Activity activity = BaseProxy.getActivity();
        if (activity != null) {
            if (beldedorInterstitialAd == null) {
                beldedorInterstitialAd = new UPInterstitialAd(activity, "aaaa");
            }
            beldedorInterstitialAd.showInterstitialDebugActivity(activity);
        }
    }

    /**
     * Null until showInterstitialDebugActivity first runs with an Activity available.
     */
    private static UPInterstitialAd beldedorInterstitialAd;

    /**************************************************************************************************/
    /************************************** Rewarded **************************************************/
    /**************************************************************************************************/
    /**
     * 加载激励视频
     */
    public static void setRewardVideoLoadCallback() {
        RewardVideoManager.getInstance().loadReward();
    }

    public static boolean isRewardReady() {
        return RewardVideoManager.getInstance().isRewardReady();
    }

    /**
     * Fetches the reward video instance for the stored Activity each time; when none is stored it
     * only logs the failure.
     */
    public static void showVideoDebugActivity() {
        Activity activity = BaseProxy.getActivity();
        if (activity != null) {
            unityLogi(TAG, "try to showVideoDebugActivity()");
            UPRewardVideoAd rewardVideoAd = UPRewardVideoAd.getInstance(activity);
            rewardVideoAd.showVideoDebugActivity(activity);
        }else {
            unityLogi(TAG, "fail to showVideoDebugActivity, sGameActivity is null.");
        }
    }

    public static void showRewardVideo(String placeId) {
        RewardVideoManager.getInstance().showReward(placeId);
    }


    /**
     * Each reportRD method forwards to RewardVideoManager only when online reporting is enabled;
     * otherwise the call is dropped silently.
     */
    public static void reportRDShowDid(String placeId) {
        if(isReportOnlineEnable()) {
            RewardVideoManager.getInstance().reportPluginShowDid(placeId);
        }
    }

    /**
     * Send and receive markers go straight to OnlineReporter under the same online-report check.
     */
    public static void reportIvokePluginMethodSend(String keyOfMethod) {
        if(isReportOnlineEnable()) {
            OnlineReporter.reportMethodSend(keyOfMethod);
        }
    }
    public static void reportIvokePluginMethodReceive(String keyOfMethod) {
        if(isReportOnlineEnable()) {
            OnlineReporter.reportMethodReceive(keyOfMethod);
        }
    }
    public static void reportRDRewardClick(String placeId) {
        if(isReportOnlineEnable()) {
            RewardVideoManager.getInstance().reportRewardClick(placeId);
        }
    }
    public static void reportRDRewardClose(String placeId) {
        if(isReportOnlineEnable()) {
            RewardVideoManager.getInstance().reportRewardClose(placeId);
        }
    }
    public static void reportRDRewardCancel(String placeId) {
        if(isReportOnlineEnable()) {
            RewardVideoManager.getInstance().reportRewardCancel(placeId);
        }
    }
    public static void reportRDRewardGiven(String placeId) {
        if(isReportOnlineEnable()) {
            RewardVideoManager.getInstance().reportRewardGiven(placeId);
        }
    }




    /**************************************************************************************************/
    /************************************** EasyBanner **************************************************/
    /**************************************************************************************************/
    public static void showTopBanner(String placeId) {
        // The top banner uses position 0 and the bottom banner uses 1 in both
        // BannerManager.showBanner and hideBanner.
        BannerManager.getInstance().showBanner(placeId, 0);
    }
    public static void hideTopBanner() {
        BannerManager.getInstance().hideBanner(0);
    }
    public static void showBottomBanner(String placeId) {
        BannerManager.getInstance().showBanner(placeId, 1);
    }
    public static void hideBottomBanner() {
        BannerManager.getInstance().hideBanner(1);
    }

    /**
     * @param placeId banner id
     */
    public static void removeBanner(String placeId) {
        // Removes by placeId rather than by position, unlike the hide methods above.
        BannerManager.getInstance().removeBanner(placeId);
    }




    /*** 代表同意授权*/
    public  static final  String  Function_Access_Privacy_Info_Accepted = "accepte_access_privacy_information";
    /*** 代表拒绝授权*/
    public  static final  String  Function_Access_Privacy_Info_Defined = "define_access_privacy_information";
    /*** 代表调用失败*/
    public  static final  String  Function_Access_Privacy_Info_Failed = "fail_access_privacy_information";

    /**
     * 非欧盟地区用户
     */
    public static final String Function_User_IsNot_European_User = "user_not_is_european_union";

    /**
     * 欧盟地区用户
     */
    public static final String Function_User_Is_European_User = "user_is_european_union";


    /**
     * PolyProxy calls this with 11 once it has found UnitySendMessage.
     */
    public static void setGameEngineType(int gameEngineType) {
        sGameEngineType = gameEngineType;
    }

    public static int getGameEngineType() {
        return sGameEngineType;
    }


    /**
     * 手动加载一次广告
     */
    public static void loadAnroidAdsByManual() {
        // Delegates a one-off load to AdCheckManager.
        AdCheckManager.getInstance().loadAdsByManual();
    }


    /**
     * PolyProxy declares a static unityLogi with the same signature that hides this one, so calls
     * inside BaseProxy use this version and calls inside PolyProxy use its own; both prepend the
     * tag to the message and log through AdLogger.
     */
    public static void unityLogi(String tag, String message) {

        AdLogger.logInfo(tag + message);
    }


    /**
     * The banner manager hears every focus change, while AdCheckManager is told only when focus is
     * gained.
     */
    public static void onApplicationFocus(boolean hasFocus) {
        BannerManager.getInstance().onApplicationFocus(hasFocus);

        if (hasFocus)
            AdCheckManager.getInstance().onAppFocused();
    }


}
