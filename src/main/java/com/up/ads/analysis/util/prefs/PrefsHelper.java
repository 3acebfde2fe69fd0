/*
 * Static wrapper over SpHelper that stores the application context once and passes it along with
 * each int, string and long read or write.
 */
package com.up.ads.analysis.util.prefs;

import android.content.Context;

import com.up.ads.tool.SpHelper;

/**
 * 统计模块的 SP 读写，init 之前不做任何事
 */
public class PrefsHelper {
    private static Context sContext;

    public static boolean isInitialized() {
        return sContext != null;
    }

    public static void init(Context context) {
        // Keeping the application context avoids holding on to an activity; a null argument throws
        // here.
        sContext = context.getApplicationContext();
    }

    public static int getInt(String key) {
        // Check isInitialized first if init may not have run, since sContext is passed through
        // without a check.
        return SpHelper.getInt(sContext, key);
    }

    public static void setInt(String key, int value) {
        SpHelper.putInt(sContext, key, value);
    }

    public static String getString(String key) {
        return SpHelper.getString(sContext, key);
    }

    public static void storeString(String key, String value) {
        SpHelper.putString(sContext, key, value);
    }

    /**
     * Same as storeString.
     */
    public static void setString(String key, String value) {
        storeString(key, value);
    }

    public static long getLong(String key) {
        return SpHelper.getLong(sContext, key);
    }

    public static void setLong(String key, long value) {
        SpHelper.putLong(sContext, key, value);
    }
}
