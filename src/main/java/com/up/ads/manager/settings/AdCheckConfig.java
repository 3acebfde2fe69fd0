/*
 * Process-wide ad check switch, false until ConfigLoader sets it from the aws switch.
 */
package com.up.ads.manager.settings;

/*
 * 广告校验开关（配置 switches.aws）
 */
public class AdCheckConfig {
    private static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
