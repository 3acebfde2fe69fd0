/*
 * Holds one process-wide static on/off flag that isEnabled reads and setEnabled writes; it starts
 * as false.
 */
package com.up.ads.report;

/**
 * 在线上报开关（配置 switches.online_report）
 */
public class OnlineReportConfig {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
