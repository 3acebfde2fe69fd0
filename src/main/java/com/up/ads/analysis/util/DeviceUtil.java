/*
 * Device and file helpers for analytics: a numeric device id, the package name, UTF-8 file reading
 * and writing, and the network state.
 */
package com.up.ads.analysis.util;

import android.content.Context;

import com.up.ads.tool.DeviceInfoHelper;
import com.up.channel.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DeviceUtil {

    public static int getDeviceId(Context context) {
        String androidId = DeviceInfoHelper.getAndroidId(context);
        // The device id is the Android id's String.hashCode, so it can be negative and two ids can
        // share a value; a null Android id gives 0.
        return androidId == null ? 0 : androidId.hashCode();
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String readFile(File file) {
        try {
            // Any read failure, a missing file included, returns null.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void writeFile(String content, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Overwrites the file; write errors are dropped, so callers cannot tell whether it was
            // saved.
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    public static boolean shouldRunStartupTasks(Context context) {
        // Returns true for every context.
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        return Util.isNetworkAvailable(context);
    }
}
