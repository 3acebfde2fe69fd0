/*
 * Chooses the report server base address; useOfficialHost picks one of two fixed hosts and is also
 * read by UpAnalysis.init.
 */
package com.up.channel;

/**
 * 上报服务器地址
 */
public class ReportUrl {

    public static boolean useOfficialHost = true;

    public static String getReportUrl() {
        if (useOfficialHost) {
            return "https://report-ads-sdk.reporting.example/";
        }
        return "https://report-adsdk.reporting.example/";
    }

}
