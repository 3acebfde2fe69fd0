/*
 * Returns the app's external files directory path, or null when it cannot be resolved.
 */
package com.up.ads.analysis.util;

import android.content.Context;

public class PathUtil {
    /**
     * 应用的外部数据目录，放入 log.txt 即打开 debug 日志
     */
    public static String getDataDir(Context context) {
        try {
            return context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Throwable e) {
            return null;
        }
    }
}
