/*
 * Banner debug logging that prefixes each message with its kind and placement id and sends it to
 * AdLogger.info.
 */
package com.up.ads.debug;

import com.up.ads.tool.AdLogger;

/**
 * 横幅调试日志
 */
public class DebugLog {

    public static void logHide(String placeId, String extra, String msg) {
        log("hide", placeId, msg);
    }

    public static void logLayout(String placeId, String extra, String msg) {
        log("layout", placeId, msg);
    }

    public static void logRemove(String placeId, String extra, String msg) {
        log("remove", placeId, msg);
    }

    /**
     * For example, logHide("p1", x, "gone") logs the text DebugLog hide p1: gone.
     */
    private static void log(String kind, String placeId, String msg) {
        AdLogger.info("DebugLog " + kind + " " + placeId + ": " + msg);
    }
}
