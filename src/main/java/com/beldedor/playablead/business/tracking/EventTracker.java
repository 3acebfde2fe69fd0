/*
 * Reports playable-ad lifecycle events by building a fresh string map per call and handing it to
 * TrackingHelper, keyed by the name EventNames picks for the ad source. Most methods merge three
 * layers in order: commonParams for app and device fields, putModelParams for fields from the
 * PlayableAdModel, and then event fields such as __act and __cp_ad_id. trackPaClick and
 * trackPaShow use adParams instead, which carries a different set of device-state fields. Nothing
 * is shared between calls, so each event stands alone.
 */
package com.beldedor.playablead.business.tracking;

import android.content.Context;

import com.beldedor.playablead.business.SdkInfo;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.DeviceStateUtil;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.ads.tool.TrackingHelper;

import java.util.HashMap;
import java.util.Locale;

public final class EventTracker {

    /**
     * Used before a model exists, so it sets __aff_key and __playable_sdk_ver itself, the same
     * keys putModelParams would set. It sends no config version, resource id or package.
     */
    public static void trackLoad(Context context, String affKey, int adSource, String cp_ad_id) {
        String ev = EventNames.loadEvent(adSource);
        logAction(ev);
        HashMap<String, String> params = new HashMap<>();
        // putAll copies into a new map, so later puts here never touch a map another call holds. A
        // later put on an existing key would replace it.
        params.putAll(commonParams(context));
        params.put("__aff_key", affKey);
        params.put("__act", ev);
        params.put("__playable_sdk_ver", SdkInfo.sdkVersion);
        params.put("__cp_ad_id", cp_ad_id);
        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * The model is read before anything is sent, so a null model throws NullPointerException
     * rather than logging an event.
     */
    public static void trackLoadOk(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.loadOkEvent(model.adSource);
        logAction(ev);
        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);
        TrackingHelper.build().setKey(ev).addParams(params).log();

    }

    public static void trackShow(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.showEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * Adds the caller's message as __error_msg and a fixed __count of "3". For the recommend
     * sources exceptionEvent returns the empty string, which is then used as the key and __act.
     */
    public static void trackException(Context context, PlayableAdModel model, String msg, String cp_ad_id) {
        String ev = EventNames.exceptionEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__count", String.valueOf(3));
        params.put("__error_msg", msg);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackClose(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.closeEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackShowOk(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.showOkEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * Reward events have names only for REWARD_AD and RECOMMEND_RD; other sources produce an empty
     * key, and trackRewardNok behaves the same.
     */
    public static void trackRewardOk(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.rewardOkEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackRewardNok(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.rewardNokEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * Differs from the other model events only by the caller-supplied __place value.
     */
    public static void trackClick(Context context, PlayableAdModel model, String place, String cp_ad_id) {
        String ev = EventNames.clickEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__place", place);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackBaClick(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.baClickEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackLastClick(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.lastClickEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackReplay(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.replayEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        putModelParams(params, model);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * Builds from adParams rather than commonParams, so fields such as __android_id, __gaid and
     * __sta_token are not sent. model.type is passed as appSource, so a type of 1 yields __ad_type
     * "rd" and any other type yields "il".
     */
    public static void trackPaClick(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.paClickEvent(model.adSource);
        logAction(ev);

        // If the context is null, adParams returns an empty map, and the event still goes out with
        // just __act and __cp_ad_id.
        HashMap<String, String> params = adParams(context, model.packageName, model.type);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackPaShow(Context context, PlayableAdModel model, String cp_ad_id) {
        String ev = EventNames.paShowEvent(model.adSource);
        logAction(ev);

        HashMap<String, String> params = adParams(context, model.packageName, model.type);
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * Config events carry only the common fields plus __act and __cp_ad_id; they send no model or
     * source data.
     */
    public static void trackConfigLoaded(Context context, String cp_ad_id) {
        String ev = EventNames.cfgDownloadOk();
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    public static void trackConfigFailed(Context context, String cp_ad_id) {
        String ev = EventNames.cfgDownloadNok();
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        params.put("__act", ev);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * The failed download is identified by __ad_id, in addition to __cp_ad_id.
     */
    public static void trackPahtDownloadFailed(Context context, String adId, String cp_ad_id) {
        String ev = EventNames.pahtDownloadNok();
        logAction(ev);
        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        params.put("__act", ev);
        params.put("__ad_id", adId);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * adIds is sent as one string in whatever format the caller joined it; it is not split or
     * checked here.
     */
    public static void trackAdList(Context context, String adIds, String cp_ad_id) {
        String ev = EventNames.adListEvent();
        logAction(ev);

        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        params.put("__act", ev);
        params.put("__ad_list", adIds);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    /**
     * The source comes as a plain int because no model is involved, and actionConfig is passed
     * through unchanged as __pa_action.
     */
    public static void trackAction(Context context, int adSource, String actionConfig, String cp_ad_id) {
        String ev = EventNames.actionEvent(adSource);
        logAction(ev);
        HashMap<String, String> params = new HashMap<>();
        params.putAll(commonParams(context));
        params.put("__act", ev);
        params.put("__pa_action", actionConfig);
        params.put("__cp_ad_id", cp_ad_id);

        TrackingHelper.build().setKey(ev).addParams(params).log();
    }

    private static void logAction(String ev) {
    }

    /**
     * Queries DeviceInfoHelper afresh on every event, so values such as orientation reflect the
     * moment of the call. __version carries the same SdkInfo.sdkVersion that putModelParams sends
     * as __playable_sdk_ver.
     */
    private static HashMap<String, String> commonParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("__pkg", DeviceInfoHelper.getPackageName(context));
        // Concatenating with "" turns the version code into its decimal text, for example 42
        // becomes "42".
        params.put("__ver_code", DeviceInfoHelper.getVersionCode(context) + "");
        params.put("__os", "android");

        params.put("__language", DeviceInfoHelper.getLocale(context));
        params.put("__android_id", DeviceInfoHelper.getAndroidId(context));
        params.put("__ver_name", DeviceInfoHelper.getVersionName(context));
        params.put("__model", DeviceInfoHelper.getBuildModel());
        params.put("__brand", DeviceInfoHelper.getBuildBrand());
        params.put("__system_version", DeviceInfoHelper.getBuildVersion());

        params.put("__w", DeviceInfoHelper.getDmWidth(context));
        params.put("__h", DeviceInfoHelper.getDmHeight(context));

        //是否安装Facebook
        params.put("__install_fb", DeviceInfoHelper.hasFB(context) ? "1" : "0");
        params.put("__sta_token", DeviceInfoHelper.getUserId(context));

        params.put("__gaid", DeviceInfoHelper.getGaid(context));

        params.put("__orientation", DeviceInfoHelper.getOrientation(context));

        params.put("__version", SdkInfo.sdkVersion);

        return params;
    }

    /**
     * The appSource argument decides only __ad_type. Every DeviceStateUtil number is turned into
     * text with String.valueOf, so a value of 0 is sent as "0" rather than left out.
     */
    private static HashMap<String, String> adParams(Context context, String adPkg, int appSource) {
        HashMap<String, String> params = new HashMap<>();
        if (context == null) {
            return params;
        }

        params.put("__brand", DeviceInfoHelper.getBuildBrand());
        params.put("__modal", DeviceInfoHelper.getBuildModel());
        params.put("__total_ram", String.valueOf(DeviceStateUtil.getTotalRam(context)));
        params.put("__total_rom", String.valueOf(DeviceStateUtil.getTotalRom()));
        params.put("__country", DeviceStateUtil.getCountry(context));
        // This __language comes from the JVM default Locale's display language, not from
        // DeviceInfoHelper.getLocale as in commonParams. The two event paths can therefore send
        // different text under the same key.
        params.put("__language", Locale.getDefault().getDisplayLanguage());
        params.put("__carrier", DeviceStateUtil.getCarrier(context));
        params.put("__ram_remain", String.valueOf(DeviceStateUtil.getAvailableRam(context)));
        params.put("__rom_remain", String.valueOf(DeviceStateUtil.getAvailableRom()));
        params.put("__net_state", DeviceStateUtil.getNetState(context));
        params.put("__game_pkg", adPkg);
        // __ad_pkg is the host app's own package from the context, while __game_pkg is the model's
        // package passed in as adPkg.
        params.put("__ad_pkg", context.getPackageName());
        params.put("__ad_type", appSource == 1 ? "rd" : "il");
        params.put("__time_zone", DeviceStateUtil.getTimeZone());
        params.put("__cur_power", String.valueOf(DeviceStateUtil.getBatteryLevel(context)));
        params.put("__cur_luminance", String.valueOf(DeviceStateUtil.getBrightness(context)));
        params.put("__cur_volume", String.valueOf(DeviceStateUtil.getVolume(context)));
        // Wall-clock milliseconds when the map is built, not when the tracking helper sends it.
        params.put("__time", String.valueOf(System.currentTimeMillis()));
        params.put("__version", SdkInfo.sdkVersion);
        return params;
    }

    /**
     * Writes into the caller's map instead of returning a new one, so it must run after
     * commonParams has been merged. HashMap accepts null values, so a null affKey or configVersion
     * is stored as null. __playable_env is always "1" here.
     */
    private static void putModelParams(HashMap<String, String> params, PlayableAdModel model) {
        params.put("__aff_key", model.affKey);
        params.put("__playable_sdk_ver", SdkInfo.sdkVersion);
        params.put("__playable_env", "1");
        params.put("__playable_config_ver", model.configVersion);
        params.put("__resource_id", String.valueOf(model.resourceId));
        params.put("__playable_pkg", model.packageName);
    }
}
