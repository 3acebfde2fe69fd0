/*
 * Global static log switches, all false until set; sandbox is a separate flag beside the three
 * levels.
 */
package com.up.ads.analysis.config.log;

/**
 * 日志开关：enabled 基本日志，debug 详细日志，verbose 最详细
 */
public class LogConfig {
    public static boolean debug;
    public static boolean verbose;
    public static boolean enabled;
    public static boolean sandbox;
}
