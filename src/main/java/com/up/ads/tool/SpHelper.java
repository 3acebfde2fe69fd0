/*
 * Static accessors over one private SharedPreferences file, shared by every caller in the SDK.
 * Each method tolerates a null context: reads return their default, and writes and removals do
 * nothing. Writes go through apply, which updates the in-memory values at once and writes them to
 * disk in the background.
 */
package com.up.ads.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class SpHelper {
    public static final String SP_FILE_NAME = "beldedor_ads_sdk";

    public static boolean contains(Context context, String key) {
        if (context == null) {
            return false;
        }
        // A null context yields false, the same answer as a missing key.
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBooleanWithDefault(context, key, false);
    }

    /**
     * The default is returned both for a null context and for a key that was never stored.
     */
    public static boolean getBooleanWithDefault(Context context, String key, boolean defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).getBoolean(key,
                defaultValue);
    }

    /**
     * A missing key reads as 0, so callers cannot tell an unset value from a stored 0.
     */
    public static int getInt(Context context, String key) {
        return getIntWithDefault(context, key, 0);
    }

    public static int getIntWithDefault(Context context, String key, int defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).getInt(key,
                defaultValue);
    }

    public static long getLong(Context context, String key) {
        return getLongWithDefault(context, key, 0);
    }

    public static long getLongWithDefault(Context context, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).getLong(key,
                defaultValue);
    }

    /**
     * The results differ by case: a null context returns an empty string, while a missing key
     * returns null.
     */
    public static String getString(Context context, String key) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static boolean millsOverOneDay(Context context, String key) {
        // A missing key reads as 0, so the result is true for any current time. The comparison is
        // strict: a stored time exactly 86400000 ms ago gives false, and 86400001 ms ago gives
        // true.
        return (System.currentTimeMillis() - getLong(context, key)) > 24 * 60 * 60 * 1000L;
    }

    /**
     * context 为空时不处理
     */
    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // apply does not report failure, so the caller gets no sign that the disk write failed.
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Removing a key that is not present leaves the file unchanged.
     */
    public static void remove(Context context, String key) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(SP_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        edit.apply();
    }

}
