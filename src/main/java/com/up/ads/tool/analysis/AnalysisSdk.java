/*
 * Forwards each call by reflection to the public static method of the same name in
 * com.hola.sdk.HolaAnalysis. The method is looked up on every call, using the exact parameter
 * types given. When the class or method is absent, or the call throws, nothing happens and the
 * string getters return "". The target must declare exactly these signatures, including primitive
 * boolean and the interfaces List and Map, or the lookup fails.
 */
package com.up.ads.tool.analysis;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * 单独接入的统计 SDK（com.hola.sdk.HolaAnalysis）的门面：按名字反射调用它的同名静态方法
 */
public class AnalysisSdk {
    private static final String HOLA_CLASS = "com.hola.sdk.HolaAnalysis";

    /**
     * invoke receives null as its target because the methods are static. An exception thrown
     * inside the target is wrapped by invoke and caught here as well.
     */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            return Class.forName(HOLA_CLASS).getMethod(name, types).invoke(null, args);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String callString(String name, Class<?>[] types, Object... args) {
        Object result = call(name, types, args);
        // A null return from the method and a failed call both give "", so callers cannot tell
        // them apart. Any other result is converted with toString.
        return result == null ? "" : result.toString();
    }

    public static void init(Context context, String productId, String channelId) {
        call("init", new Class<?>[]{Context.class, String.class, String.class}, context, productId, channelId);
    }

    public static void count(String key) {
        call("count", new Class<?>[]{String.class}, key);
    }

    public static void log(String key) {
        call("log", new Class<?>[]{String.class}, key);
    }

    public static void log(String key, String data) {
        call("log", new Class<?>[]{String.class, String.class}, key, data);
    }

    public static void log(String key, List<Map<String, String>> data) {
        call("log", new Class<?>[]{String.class, List.class}, key, data);
    }

    public static void log(String key, Map<String, String> data) {
        call("log", new Class<?>[]{String.class, Map.class}, key, data);
    }

    public static void setCustomerId(String customerId) {
        call("setCustomerId", new Class<?>[]{String.class}, customerId);
    }

    public static void disableAccessPrivacyInformation() {
        // An empty type array selects the no-argument overload.
        call("disableAccessPrivacyInformation", new Class<?>[0]);
    }

    public static void enableDebugMode(boolean debug) {
        call("enableDebugMode", new Class<?>[]{boolean.class}, debug);
    }

    public static String getAId(Context context) {
        return callString("getAId", new Class<?>[]{Context.class}, context);
    }

    public static String getDId(Context context) {
        return callString("getDId", new Class<?>[]{Context.class}, context);
    }

    public static String getOpenId(Context context) {
        return callString("getOpenId", new Class<?>[]{Context.class}, context);
    }

    public static String getProductId(Context context) {
        return callString("getProductId", new Class<?>[]{Context.class}, context);
    }

    public static String getCustomerId() {
        return callString("getCustomerId", new Class<?>[0]);
    }

    public static String getUserId() {
        return callString("getUserId", new Class<?>[0]);
    }
}
