/*
 * Exposes native entry points of the playad_ext_support library to Java; the static block tries to
 * load that library once when the class initializes.
 */
package com.up.playablead.ext;

import android.content.Context;

import java.util.Map;

/**
 * 可玩广告对外调用类
 * 此类方法均为native方法，不可改此类中方法的参数类型和返回值类型，否则会找不到native方法。
 */
public class PlayableADCall {
    /**
     * True only if loading succeeded; when false, any native method here throws
     * UnsatisfiedLinkError, so callers should check it first.
     */
    public static boolean libraryLoaded = false;
    static {
        try {
            System.loadLibrary("playad_ext_support");
            libraryLoaded = true;
        } catch (Throwable tr) {
            // noop
        }

    }

    public static native void notifyPlayAdApply(String adConfigStr);

    public static native String notifyCheckText(String text);

    public static native String getPlayAdId(String key);

    public static native void notifyPlayAdCheck(Map<String, Object> reason, Object callback);

    public static native void notifyPlayAdLaunch(Context context);

}
