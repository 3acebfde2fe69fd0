/*
 * Writes info-level messages to logcat under the UpAnalysis tag.
 */
package com.up.ads.analysis.util;

import android.util.Log;

public class Logger {
    public static void log(String msg) {
        Log.i("UpAnalysis", msg);
    }
}
