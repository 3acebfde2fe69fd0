/*
 * Thin static wrappers over android.util.Log that all use the tag "UP_ADS". log, info and logInfo
 * write at info level, while debug and error write at their own levels.
 */
package com.up.ads.tool;

import android.util.Log;

public class AdLogger {
    public static final String TAG = "UP_ADS";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }
}
