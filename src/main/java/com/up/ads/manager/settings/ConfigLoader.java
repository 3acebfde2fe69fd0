/*
 * Fetches a JSON config on an HTTP pool thread and applies it in order: settings, resource info,
 * ad slots, placements with sorted units and triggers, then switches. fill populates objects by
 * reflection, so JSON keys map onto setters and public fields by name. At the end it refreshes
 * resources when a resource URL is set. It then schedules interstitial and reward-video preloads
 * on the main thread, each after its configured delay.
 */
package com.up.ads.manager.settings;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdSlotConfig;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AdUnitInfo;
import com.up.ads.debug.DebugMode;
import com.up.ads.manager.check.AdCheckManager;
import com.up.ads.manager.placement.AdPlacement;
import com.up.ads.manager.trigger.TriggerParam;
import com.up.ads.report.OnlineReportConfig;
import com.up.ads.resource.ResourceDownloader;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLogger;
import com.up.ads.tool.Helper;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.http.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从配置服务器拉取应用配置，填入设置、广告位与资源，然后预加载广告
 */
public class ConfigLoader {

    public static void load(final String url) {
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure in the request, the parse or apply is logged and stops apply
                    // where it stood; steps already run stay applied.
                    apply(url, new JSONObject(HttpUtils.get(url, null)));
                } catch (Throwable e) {
                    AdLogger.debug("ConfigLoader: no config from " + url + ": " + e);
                }
            }
        });
    }

    private static void apply(String url, JSONObject config) throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        JSONObject json = config.optJSONObject("settings");
        if (json != null) {
            fill(settings, json);
            JSONObject delays = json.optJSONObject("adTypeDelays");
            // Keys must be AdType constant names; e.g. "REWARDVIDEO": 5000 stores a delay of 5000
            // that is read when that type's preload is scheduled below.
            for (String key : keys(delays)) {
                try {
                    settings.putAdTypeDelay(AdType.valueOf(key), delays.getLong(key));
                } catch (IllegalArgumentException e) {
                    // 本版本不认识的广告类型，跳过
                }
            }
        }
        // Recorded only after the settings block, so a config that throws earlier leaves the URL
        // and update time as they were.
        settings.setConfigUrl(url);
        settings.setLastUpdateTime(System.currentTimeMillis());
        JSONObject res = config.optJSONObject("res");
        if (res != null) {
            // Once "res" is present its "url" is required, and a missing one stops apply; size and
            // md5 are optional, and md5 becomes null when absent.
            settings.setResUrl(res.getString("url"));
            settings.setResFileSize(res.optLong("size"));
            settings.setResMd5(res.optString("md5", null));
        }
        ArrayList<AdSlotConfig> slots = new ArrayList<>();
        JSONArray array = config.optJSONArray("slots");
        // A missing slots array still passes an empty list to setAdapters.
        for (int i = 0; array != null && i < array.length(); i++) {
            AdSlotConfig slot = new AdSlotConfig();
            fill(slot, array.getJSONObject(i));
            slots.add(slot);
        }
        settings.setAdapters(slots);

        Map<String, AdPlacement> placements = new LinkedHashMap<>();
        array = config.optJSONArray("placements");
        for (int i = 0; array != null && i < array.length(); i++) {
            // Besides an unknown adType, a reflective set with a mismatched value type also throws
            // IllegalArgumentException and skips only that placement. A JSON error, such as a
            // missing placementId, propagates and stops apply.
            try {
                AdPlacement placement = placement(array.getJSONObject(i));
                // Keys look like "EXIT_exit_ad"; a later placement with the same key replaces the
                // earlier one.
                placements.put(placement.getAdType() + "_" + placement.getPlacementId(), placement);
            } catch (IllegalArgumentException e) {
                // 本版本不认识的广告类型：跳过该广告位，其余照常生效
            }
        }
        AdCheckManager checkManager = AdCheckManager.getInstance();
        checkManager.setPlacements(placements);

        JSONObject switches = config.optJSONObject("switches");
        // Any switch absent from the object reads as false; with no switches object at all, none
        // of these setters are called.
        if (switches != null) {
            OnlineReportConfig.setEnabled(switches.optBoolean("online_report"));
            DebugMode.setEnabled(switches.optBoolean("debug_mode"));
            AdCheckConfig.setEnabled(switches.optBoolean("aws"));
            UPAdsSdk.setOpenReporting(switches.optBoolean("open_reporting"));
            checkManager.interstitialCheckEnabled = switches.optBoolean("interstitial_check");
            checkManager.rewardVideoCheckEnabled = switches.optBoolean("reward_video_check");
            SpHelper.putBoolean(UPAdsSdk.getContext(), AccessPrivacyInfoManager.KEY_GDPR_CHECK, switches.optBoolean("gdpr_check"));
            checkManager.setCheckNames(strings(switches.optJSONObject("check_names")));
        }

        if (settings.getResUrl() != null) {
            ResourceDownloader.getInstance().refreshConfig();
        }
        // Each type's preload is posted separately, with its own delay taken from adTypeDelays.
        for (final AdType type : new AdType[]{AdType.INTERSTITIAL, AdType.REWARDVIDEO}) {
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AdCheckManager.getInstance().loadAds(type);
                }
            }, settings.getAdTypeDelay(type));
        }
    }

    private static AdPlacement placement(JSONObject json) throws Exception {
        AdType type = AdType.valueOf(json.getString("adType"));
        String placementId = json.getString("placementId");
        TriggerParam trigger = null;
        JSONObject triggerJson = json.optJSONObject("trigger");
        if (triggerJson != null) {
            trigger = new TriggerParam(type + "_" + placementId);
            fill(trigger, triggerJson);
            // Nested platforms and extraPlatforms objects are copied as string pairs; fill above
            // also sees these keys but acts only if a matching setter or public field exists.
            for (Map.Entry<String, String> entry : strings(triggerJson.optJSONObject("platforms")).entrySet()) {
                trigger.putPlatform(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : strings(triggerJson.optJSONObject("extraPlatforms")).entrySet()) {
                trigger.putExtraPlatform(entry.getKey(), entry.getValue());
            }
        }
        ArrayList<AdUnitInfo> units = new ArrayList<>();
        JSONArray array = json.optJSONArray("units");
        for (int i = 0; array != null && i < array.length(); i++) {
            AdUnitInfo unit = new AdUnitInfo(type);
            fill(unit, array.getJSONObject(i));
            units.add(unit);
        }
        // 优先级数值小的在前
        Collections.sort(units, new Comparator<AdUnitInfo>() {
            @Override
            public int compare(AdUnitInfo a, AdUnitInfo b) {
                return a.priority - b.priority;
            }
        });
        return new AdPlacement(type, placementId, units, trigger);
    }

    /**
     * A null object yields no keys, so callers can pass optJSONObject results straight in.
     */
    private static Iterable<String> keys(JSONObject json) {
        ArrayList<String> keys = new ArrayList<>();
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return keys;
    }

    private static Map<String, String> strings(JSONObject json) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : keys(json)) {
            map.put(key, json.getString(key));
        }
        return map;
    }

    // 把 json 的值写入同名的 public 字段或 setXxx 方法
    private static void fill(Object target, JSONObject json) throws Exception {
        for (String key : keys(json)) {
            // E.g. the key "loadTimeout" looks for setLoadTimeout; an empty key would throw from
            // charAt.
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                    // Every one-parameter method of that name is invoked with the value converted
                    // to its own parameter type, and a public field with the key's name is set as
                    // well.
                    method.invoke(target, value(json, key, method.getParameterTypes()[0]));
                }
            }
            for (Field field : target.getClass().getFields()) {
                if (field.getName().equals(key)) {
                    field.set(target, value(json, key, field.getType()));
                }
            }
        }
    }

    /**
     * Converts by the target's declared type: long, int, boolean and long[] read the matching JSON
     * type, and anything else is read as a string. E.g. "intervals": [1000, 2000] fills a long[]
     * of two elements.
     */
    private static Object value(JSONObject json, String key, Class<?> type) throws Exception {
        if (type == long.class) {
            return json.getLong(key);
        } else if (type == int.class) {
            return json.getInt(key);
        } else if (type == boolean.class) {
            return json.getBoolean(key);
        } else if (type == long[].class) {
            JSONArray array = json.getJSONArray(key);
            long[] values = new long[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getLong(i);
            }
            return values;
        }
        return json.getString(key);
    }
}
