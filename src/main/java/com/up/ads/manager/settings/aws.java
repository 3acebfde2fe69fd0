package com.up.ads.manager.settings;

/*
 * 广告校验开关（配置 switches.aws）
 */
public class aws {
    private static boolean va;

    public static boolean va() {
        return va;
    }

    public static void setVa(boolean value) {
        va = value;
    }
}
