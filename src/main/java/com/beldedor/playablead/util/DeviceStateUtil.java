/*
 * Reads device state: screen size class, audio, battery, memory and storage, locale, carrier,
 * network, brightness and installed apps. It also offers small helpers for deleting files and
 * splitting JSON. Nothing is cached, so each reader queries the system again on every call.
 * Several methods return a fallback instead of failing, such as -1, an empty string or null.
 */
package com.beldedor.playablead.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.up.channel.Util;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public final class DeviceStateUtil {

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout; LARGE and XLARGE both pass, while NORMAL and SMALL
        // do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getVolume(Context context) {
        // The music stream's current volume index, not a percentage; its range depends on the
        // device.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean isSoundEnabled(Context context) {
        // Only the normal ringer mode counts; silent and vibrate give false.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public static String getBatteryState(Context context) {
        Intent battery = batteryIntent(context);
        // The raw BatteryManager status code as text, 0 when the extra is missing, and empty when
        // no battery intent is available.
        return battery == null ? "" : String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
    }

    public static int getBatteryLevel(Context context) {
        Intent battery = batteryIntent(context);
        if (battery == null) {
            return -1;
        }
        // Scales the level to a percentage with integer division: level 37 of scale 50 gives 3700
        // / 50 = 74. A missing scale counts as 100 and a missing level as 0.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private static Intent batteryIntent(Context context) {
        // A null receiver registers nothing and just returns the last sticky battery broadcast, or
        // null if there is none.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static double formatFloat(float f) {
        // Rounds to two decimals: 3.14159f becomes round(314.159) = 314, then 3.14. Math.round on
        // a float returns a saturating int, so results are capped near 21474836.47.
        return Math.round(f * 100) / 100.0;
    }

    public static long getTotalRam(Context context) {
        // In bytes, as ActivityManager reports them once getMemoryInfo has filled the struct.
        return memoryInfo(context).totalMem;
    }

    public static long getAvailableRam(Context context) {
        return memoryInfo(context).availMem;
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getTotalRom() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Size of the data partition in bytes: block count times block size, both as long so large
        // disks do not overflow.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    public static long getAvailableRom() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Counts only the blocks available to apps, which can be fewer than the free blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static String getCountry(Context context) {
        // Ignores context and returns the default locale's country code, which may be empty.
        return Locale.getDefault().getCountry();
    }

    public static String getCarrier(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public static String getNetState(Context context) {
        return Util.getNetworkSubTypeName(context);
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static int getBrightness(Context context) {
        // -1 when the brightness setting cannot be read.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // The result of delete is not checked, and a missing file is simply skipped.
            file.delete();
        }
    }

    public static boolean isAppInstalled(String pkg, Context context) {
        // Null or empty names are never looked up.
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // the keys and values of a JSON object; null for empty or invalid text
    public static HashMap<String, Object> parseParams(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            HashMap<String, Object> params = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values stay as org.json holds them: nested objects and arrays remain JSONObject
                // and JSONArray, and JSON null becomes JSONObject.NULL.
                params.put(key, object.get(key));
            }
            return params;
        } catch (Exception e) {
            return null;
        }
    }
}
