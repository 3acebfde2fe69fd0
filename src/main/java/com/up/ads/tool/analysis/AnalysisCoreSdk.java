/*
 * Records analytics events in-process. Each log overload normalises its data to a string, a JSON
 * object or a JSON array and hands it to record. record drops keys that AnalysisController has not
 * enabled and otherwise queues one newline-terminated JSON line. The other methods forward to, or
 * read from, the controller singleton's state and return "" instead of null. The identifier
 * getters return "" once access to privacy information is disabled.
 */
package com.up.ads.tool.analysis;

import android.content.Context;

import com.up.ads.analysis.config.log.LogConfig;
import com.up.ads.analysis.event.AnalysisEvent;
import com.up.ads.analysis.session.AnalysisController;
import com.up.ads.analysis.util.DeviceUtil;
import com.up.ads.tool.DeviceInfoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 内部统计的入口（Util 按类名查找它）
 */
public class AnalysisCoreSdk {

    public static void init(Context context, String productId, String channelId, boolean official) {
        // start receives the negation of official, so official=true passes false.
        AnalysisController.getInstance().start(context, productId, channelId, !official, null);
    }

    public static void count(String key) {
        // Same as log(key): an event whose data is the empty string.
        log(key);
    }

    public static void log(String key) {
        record(key, "");
    }

    public static void log(String key, String data) {
        record(key, data == null ? "" : data);
    }

    public static void log(String key, Map<String, String> data) {
        // A null map becomes an empty object, so the data is {} rather than null.
        record(key, data == null ? new JSONObject() : new JSONObject(data));
    }

    public static void log(String key, List<Map<String, String>> data) {
        JSONArray array = new JSONArray();
        if (data != null) {
            for (Map<String, String> map : data) {
                array.put(new JSONObject(map));
            }
        }
        record(key, array);
    }

    /**
     * 一条记录占一行：{"key":…,"time":…,"data":…}
     */
    private static void record(String key, Object data) {
        AnalysisController controller = AnalysisController.getInstance();
        // Checked before the event is built, so a disabled key costs no JSON work.
        if (!controller.isKeyEnabled(key)) {
            return;
        }
        // Any exception, including one from insertEvent, is swallowed, so a failed record never
        // reaches the caller.
        try {
            AnalysisEvent event = new AnalysisEvent();
            event.key = key;
            event.date = System.currentTimeMillis();
            // Example: key "open" with no data gives {"key":"open","time":<millis>,"data":""} plus
            // a newline. The same timestamp fills event.date.
            event.value = new JSONObject().put("key", key).put("time", event.date).put("data", data).toString() + "\n";
            controller.insertEvent(event);
        } catch (Exception ignored) {
        }
    }

    public static void setCustomerId(String customerId) {
        AnalysisController.getInstance().setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return orEmpty(AnalysisController.getInstance().getCustomerId());
    }

    public static void disableAccessPrivacyInformation() {
        AnalysisController.getInstance().disableAccessPrivacyInfo();
    }

    public static void enableDebugMode(boolean debug) {
        // One value sets all three LogConfig flags.
        LogConfig.debug = LogConfig.enabled = LogConfig.verbose = debug;
    }

    public static String getUserId() {
        return orEmpty(AnalysisController.getInstance().getState().userId);
    }

    public static String getProductId() {
        return orEmpty(AnalysisController.getInstance().getState().appKey);
    }

    public static String getAId(Context context) {
        if (AnalysisController.getInstance().getState().privacyInfoDisabled) {
            return "";
        }
        return orEmpty(DeviceInfoHelper.getAId(context));
    }

    public static String getDId(Context context) {
        if (AnalysisController.getInstance().getState().privacyInfoDisabled) {
            return "";
        }
        // Reads the ID through DeviceUtil, unlike getAId, which uses DeviceInfoHelper.
        return String.valueOf(DeviceUtil.getDeviceId(context));
    }

    public static String getOpenId(Context context) {
        // Always returns "" without any lookup.
        return "";
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
