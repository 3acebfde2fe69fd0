/*
 * Holds two process-wide static values with plain getters and setters: the SDK context and the
 * flag for extra reporting.
 */
package com.up.ads;

import android.content.Context;

/**
 * SDK 的 context 与是否同时上报业务服务器的开关
 */
public class UpBaseSdk {
    /**
     * Null until setContext runs; the getter returns whatever was last set.
     */
    private static Context sContext;
    private static boolean sOpenReporting;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    public static boolean isOpenReporting() {
        return sOpenReporting;
    }

    public static void setOpenReporting(boolean openReporting) {
        sOpenReporting = openReporting;
    }
}
