/*
 * Builds one tracking event per instance and reports it. Construction refreshes the shared
 * CONFIG_MAP and copies its entries into the instance's data map. withExtraConfigMap and addParams
 * add more entries, and setKey or error names the event. log then sends the data to UpAnalysis
 * and, when remote is true, posts it to the report URL on the HTTP thread pool, retrying after
 * delays that grow with each failed attempt. The two static maps are shared across all instances
 * and threads; retryCount, key and data belong to one event.
 */
package com.up.ads.tool;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sm.up.decode.UpDecode;
import com.up.ads.UpBaseSdk;
import com.up.ads.tool.http.HttpHelper;
import com.up.ads.tool.http.UrlQuery;
import com.up.channel.ReportUrl;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingHelper {
    /**
     * With a 3000 ms step, the retries wait 3000, 6000 and 9000 ms, giving at most four attempts
     * in total.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int RETRY_MILLS = 3000;
    /*** 上传至服务器的配置map **/
    public static final Map<String, String> CONFIG_MAP = new ConcurrentHashMap<>();
    /*** 扩展配置map，根据是否收集隐私信息判断是否上传 **/
    public static final Map<String, String> EXTRA_CONFIG_MAP = new ConcurrentHashMap<>();
    /**
     * A copy taken per instance, so changes to the static maps after a copy is made do not reach
     * this event.
     */
    private Map<String, String> data = new ConcurrentHashMap<>();
    /**
     * Counts failed server posts for this event only, and is never reset.
     */
    private int retryCount;
    private String key;

    private TrackingHelper() {
        initConfigMap();// 初始化基础的配置
        // Copies entries at this moment; an entry added to CONFIG_MAP later is not included.
        addParams(CONFIG_MAP);
    }

    /**
     * 添加数据到基础配置的map中，用于上传至服务器
     *
     * @param key key
     * @param value value
     */
    public static void addToConfigMap(String key, String value) {
        // An empty key or a null value is dropped silently instead of reaching the map, which
        // would reject a null.
        try {
            // 防止因为外面一些配置问题，影响其他业务
            if (!TextUtils.isEmpty(key) && value != null) {
                CONFIG_MAP.put(key, value);
            }
        } catch (Throwable e) {
            // 捕获异常信息
        }
    }

    /**
     * 添加扩展数据到扩展配置的map中，用于上传至服务器
     * @param key key
     * @param value value
     */
    public static void addToExtraConfigMap(String key, String value) {
        try {
            // 防止因为外面一些配置问题，影响其他业务
            if (!TextUtils.isEmpty(key) && value != null) {
                EXTRA_CONFIG_MAP.put(key, value);
            }
        } catch (Throwable e) {
            // 捕获异常信息
        }
    }


    public static TrackingHelper build() {
        return new TrackingHelper();
    }

    /**
     * Sends the data under the current key to UpAnalysis only; nothing is posted to the report
     * server from here.
     */
    private void errorLog(String error) {
        AdLogger.error("TrackingHelper error: " + error);
        Context context = UpBaseSdk.getContext();
        if (context != null) {
            try {
                // Log error message to analysis server
                UpAnalysis.log(context, key, data);
            } catch (Throwable e) {
                // 捕获异常信息
            }
        }
    }

    /**
     * 初始化map中的配置，用于上传至服务器
     */
    public static void initConfigMap() {
        try {
            Context context = UpBaseSdk.getContext();
            // Each getter's result goes through addToConfigMap, so a null value leaves its key
            // absent. An exception from any getter skips the entries after it.
            addToConfigMap("__pkg", DeviceInfoHelper.getPackageName(context));
            addToConfigMap("__sta_token", UpAnalysis.getUserId(context));
            addToConfigMap("__open_id", UpAnalysis.getOpenId(context));
            addToConfigMap("__gaid", DeviceInfoHelper.getGaid(context));
        } catch (Throwable e) {
            // > 捕获异常信息
        }
    }

    /**
     * 初始化map中的扩展配置，用于上传至服务器。
     */
    public static void initExtraConfigMap() {
        try {
            Context context = UpBaseSdk.getContext();
            // 操作系统默认固定为android
            addToExtraConfigMap("__os", "android");
            addToExtraConfigMap("__ver_code", DeviceInfoHelper.getVersionCode(context) + "");
            addToExtraConfigMap("__ver_name", DeviceInfoHelper.getVersionName(context));
            addToExtraConfigMap("__orientation", DeviceInfoHelper.getOrientation(context));
            // 如果用户同意收集隐私数据和个性化广告，那么添加
            if (AccessPrivacyInfoManager.isPrivacyInfoAccepted(context)) {
                addToExtraConfigMap("__language", DeviceInfoHelper.getLocale(context));// Locale
                addToExtraConfigMap("__model", DeviceInfoHelper.getBuildModel());
                addToExtraConfigMap("__brand", DeviceInfoHelper.getBuildBrand());
                addToExtraConfigMap("__system_version", DeviceInfoHelper.getBuildVersion());
                addToExtraConfigMap("__w", DeviceInfoHelper.getDmWidth(context));
                addToExtraConfigMap("__h", DeviceInfoHelper.getDmHeight(context));
                addToExtraConfigMap("__install_fb", DeviceInfoHelper.hasFB(context) ? "1" : "0");
                addToExtraConfigMap("__android_id", DeviceInfoHelper.getAId(context));
                addToExtraConfigMap("__device_id", DeviceInfoHelper.getDId(context));
            }
        } catch (Throwable e) {
            // > 捕获异常信息
        }
    }

    private String log(Map<String, String> log) {
        String result = "";
        try {
            // The parameters are built into a query string and passed through
            // UpDecode.encodeTextForString, and the result becomes the POST body. A key missing
            // from CONFIG_MAP shows up as the text null in the URL. Any exception returns an empty
            // string, which the caller treats as a failed send.
            String query = new UrlQuery().addParams(log).toString();
            String body = UpDecode.encodeTextForString(query, null);
            String url =
                    ReportUrl.getReportUrl() + "?__pkg=" + CONFIG_MAP.get("__pkg") + "&__sdk_ver="
                            + CONFIG_MAP.get("__sdk_ver");

            result = HttpHelper.post(url, body, null);
        } catch (Throwable e) {
            // > 捕获异常
        }
        return result;
    }

    /**
     * 上传到业务服务器
     */
    private void logToServer(final String action) {
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                // The do-while(false) block serves as a block that can be left with break.
                // needRetry stays true on no network, an empty response, unparseable JSON, a
                // missing status, or any status other than 200. It becomes false for a null
                // action, for _LOAD and _EXCEPTION actions, and on status 200. For example, a
                // response of {"status":500} leads to a retry.
                boolean needRetry = true;
                do {
                    // 没有网络连接
                    if (!Util.isNetworkAvailable(UpBaseSdk.getContext())) {
                        break;
                    }

                    // LOAD 埋点不上传至业务服务器
                    if (action == null || action.contains("_LOAD")) {
                        needRetry = false;
                        break;
                    }

                    // EXCEPTION 埋点不上传至业务服务器
                    if (action.contains("_EXCEPTION")) {
                        needRetry = false;
                        break;
                    }

                    // Written into the shared data map, so a retry overwrites the same entry with
                    // the same action.
                    data.put("__act", action);
                    String result = log(data);

                    // 发送日志失败，则进行重试
                    if (TextUtils.isEmpty(result)) {
                        break;
                    }

                    // parse result
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        break;
                    }

                    // 不包含状态码
                    if (!jsonObject.has("status")) {
                        break;
                    }

                    int status = jsonObject.optInt("status");

                    // 发送成功，退出重试，完成
                    if (status == 200) {
                        needRetry = false;
                    }
                } while (false);

                if (needRetry) {
                    retryLogToServer(action);
                }
            }
        });
    }

    /**
     * 从SP中删除掉Gaid的保存
     */
    public static void removeGaidDefined() {
        try {
            Context context = UpBaseSdk.getContext();
            // 清除配置map的gaid
            CONFIG_MAP.remove("__gaid");
            // 清除sp的gaid
            SpHelper.remove(context, "key_gaid");
        } catch (Throwable e) {
            // 捕获异常信息
        }
    }

    /**
     * 从配置map中删除隐私信息
     */
    public static void removePrivacyInfoConfigDefined() {
        try {
            // Removes the same keys that initExtraConfigMap adds only with consent. Instances
            // already built keep their copies.
            EXTRA_CONFIG_MAP.remove("__language");
            EXTRA_CONFIG_MAP.remove("__model");
            EXTRA_CONFIG_MAP.remove("__brand");
            EXTRA_CONFIG_MAP.remove("__system_version");
            EXTRA_CONFIG_MAP.remove("__w");
            EXTRA_CONFIG_MAP.remove("__h");
            // facebook是否安装
            EXTRA_CONFIG_MAP.remove("__install_fb");
            EXTRA_CONFIG_MAP.remove("__android_id");
            EXTRA_CONFIG_MAP.remove("__device_id");
        } catch (Throwable e) {
            // 捕获异常信息
        }
    }

    private void retryLogToServer(final String action) {
        // Incremented before the limit check, so the fourth failure finds 4 > 3 and stops without
        // scheduling.
        retryCount++;

        if (retryCount > MAX_RETRY_COUNT) {
            return;
        }

        Runnable logToServer = new Runnable() {

            @Override
            public void run() {
                logToServer(action);
            }
        };

        // Delay is retryCount times 3000 ms. The retry calls logToServer, which runs on the HTTP
        // thread pool again and may call back here.
        Helper.runOnWorkThread(logToServer, retryCount * RETRY_MILLS);
    }

    /**
     * Both overloads copy only entries with a non-empty key and a non-null value, overwrite keys
     * already present, and return this for chaining. The HashMap overload is chosen at compile
     * time for HashMap arguments.
     */
    public TrackingHelper addParams(HashMap<String, String> params) {
        if (params != null) {
            for (String key : params.keySet()) {
                if (!TextUtils.isEmpty(key) && params.get(key) != null) {
                    data.put(key, params.get(key));
                }
            }
        }
        return this;
    }
    public TrackingHelper addParams(Map<String, String> params) {
        if (params != null) {
            for (String key : params.keySet()) {
                if (!TextUtils.isEmpty(key) && params.get(key) != null) {
                    data.put(key, params.get(key));
                }
            }
        }
        return this;
    }

    public void error(String errorMsg) {
        // The key contains _EXCEPTION, so a later log() call with remote set still sends to
        // UpAnalysis but skips the server post.
        key = "_NEW_EXCEPTION";
        if (errorMsg != null) {
            data.put("__error_msg", errorMsg);
        }
        errorLog(errorMsg);
    }

    public void log() {
        log(UpBaseSdk.isOpenReporting());
    }

    public void log(boolean remote) {
        // Without a key nothing is sent, even to UpAnalysis; a null context also sends nothing.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        Context context = UpBaseSdk.getContext();
        if (context != null) {
            try {
                UpAnalysis.log(context, key, data);

                if (remote) {
                    // 上传至业务服务器
                    logToServer(key);
                }
            } catch (Throwable e) {
                // Catches exceptions from UpAnalysis.log or from scheduling the upload; it does
                // not catch failures inside the background post.
                Log.i(AdLogger.TAG, "Analysis log exception:" + e);
            }
        }
    }

    public TrackingHelper setKey(String key) {
        this.key = key;
        return this;
    }

    public TrackingHelper withExtraConfigMap() {
        // Refreshes the shared extra map first, so this event gets the current privacy-gated
        // fields, plus any left from an earlier call.
        initExtraConfigMap();
        addParams(EXTRA_CONFIG_MAP);
        return this;
    }
}
