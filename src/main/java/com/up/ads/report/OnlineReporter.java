/*
 * Sends plugin method-call text as tracking events. Both public methods wrap the text in a
 * one-entry map under "__msg" and log it through TrackingHelper, with a send key or a receive key.
 */
package com.up.ads.report;

import com.up.ads.tool.TrackingHelper;

import java.util.HashMap;

/**
 * 插件方法调用的在线上报，由调用方判断开关
 */
public class OnlineReporter {

    public static void reportMethodSend(String text) {
        report("_NEW_PLUGIN_SEND", text);
    }

    public static void reportMethodReceive(String text) {
        report("_NEW_PLUGIN_RECEIVE", text);
    }

    private static void report(String key, String text) {
        HashMap<String, String> params = new HashMap<>();
        params.put("__msg", text);
        TrackingHelper.build().setKey(key).addParams(params).log(true);
    }
}
