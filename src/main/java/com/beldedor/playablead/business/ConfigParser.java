/*
 * Turns the two kinds of server answer into models and produces their cached forms. parse and
 * parseConfig follow one pattern: reject anything without code 200, copy the top-level fields,
 * then build one model per element of ads. encodeForCache and extractAdsJson stamp the text with
 * the current time under the same key the matching parser reads. A cached answer therefore keeps
 * the time it was fetched, while a fresh one without that key gets the time of parsing.
 */
package com.beldedor.playablead.business;

import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAdsConfig;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the servers' answers (video_ads, hutui_ads) and their cached forms; null when not a valid answer.
 */
public final class ConfigParser {

    public static MetaDataModel parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // optInt gives 0 for a missing or non-numeric code, so an answer without a code is
            // rejected just like an error answer.
            if (root.optInt("code") != 200) {
                return null;
            }
            MetaDataModel config = new MetaDataModel();
            config.analysisId = root.optString("analysisId");
            config.analysisKey = root.optString("analysisKey");
            config.debugMode = root.optInt("debugMode");
            // A missing createTime means now; cached text always carries one, set by
            // encodeForCache.
            config.createTime = root.optLong("createTime", System.currentTimeMillis());
            JSONArray ads = root.optJSONArray("ads");
            // A missing ads array gives an empty list. An element that is not an object makes
            // getJSONObject throw, and the whole answer then becomes null.
            for (int i = 0; ads != null && i < ads.length(); i++) {
                JSONObject item = ads.getJSONObject(i);
                PlayableAdModel model = new PlayableAdModel();
                // optString yields an empty string for an absent key and optInt yields 0, so every
                // field is set even when the server leaves it out.
                model.uid = item.optString("uid");
                model.name = item.optString("name");
                model.resourceName = item.optString("resourceName");
                model.resourceUrl = item.optString("resourceUrl");
                model.resourceSize = item.optString("resourceSize");
                model.packageName = item.optString("packageName");
                model.extra = item.optString("extra");
                model.expireSeconds = item.optInt("expireSeconds");
                model.adType = item.optString("adType");
                model.type = item.optInt("type");
                model.configVersion = item.optString("configVersion");
                model.resourceId = item.optString("resourceId");
                config.ads.add(model);
            }
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    // the answer as it is cached, with the time it was fetched
    public static String encodeForCache(String json) {
        return withTime(json, "createTime");
    }

    public static PlayableRecommendedAdsConfig parseConfig(String json) {
        try {
            JSONObject root = new JSONObject(json);
            if (root.optInt("code") != 200) {
                return null;
            }
            PlayableRecommendedAdsConfig config = new PlayableRecommendedAdsConfig();
            config.ttl = root.optInt("ttl");
            config.productId = root.optString("productId");
            config.channelId = root.optString("channelId");
            // Same rule as createTime: a missing updateTime means the time of parsing.
            config.updateTime = root.optLong("updateTime", System.currentTimeMillis());
            JSONArray ads = root.optJSONArray("ads");
            for (int i = 0; ads != null && i < ads.length(); i++) {
                JSONObject item = ads.getJSONObject(i);
                PlayableRecommendedAd ad = new PlayableRecommendedAd();
                ad.adId = item.optString("adId");
                ad.adName = item.optString("adName");
                ad.adType = item.optInt("adType");
                ad.weight = item.optInt("weight");
                ad.playedTimes = item.optInt("playedTimes");
                ad.maxPlayTimes = item.optInt("maxPlayTimes");
                ad.resourceUrl = item.optString("resourceUrl");
                ad.fileSize = item.optString("fileSize");
                config.ads.add(ad);
            }
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    // the list as it is cached, with the time it was fetched
    public static String extractAdsJson(String json) {
        return withTime(json, "updateTime");
    }

    private static String withTime(String json, String key) {
        try {
            // put overwrites any time already present, so caching again refreshes it; for example,
            // an answer carrying updateTime 5 comes back with the current milliseconds. Text that
            // is not a JSON object gives null.
            return new JSONObject(json).put(key, System.currentTimeMillis()).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
