/*
 * Process-wide debug flag with plain static accessors; it starts false.
 */
package com.up.ads.debug;

/**
 * 调试模式开关（配置 switches.debug_mode）
 */
public class DebugMode {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
