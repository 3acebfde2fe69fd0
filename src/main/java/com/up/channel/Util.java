package com.up.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

    public static final int NETWORK_TD_SCDMA = 17;
    public static final int NETWORK_HUAWEI_TDS_HSDPA = 18;

    public static final int TYPE_NONE = -1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_WIFI = 1;

    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;

    private static final String ANALYSIS_SDK_CLASS = "com.hola.sdk.HolaAnalysis";
    private static final String ANALYSIS_SDK_CORE_CLASS = "com.up.ads.tool.analysis.AnalysisCoreSdk";

    private static boolean isExistOuterSdk = false;
    private static boolean isExistCoreSdk = false;

    public static boolean analysisCoreSdkExists() {
        try {
            if (isExistCoreSdk) {
                return true;
            }
            Class.forName(ANALYSIS_SDK_CORE_CLASS);
            isExistCoreSdk = true;
            return true;
        } catch (ClassNotFoundException ex) {
        }
        return false;
    }

    public static boolean analysisSdkExists() {
        try {
            if (isExistOuterSdk) {
                return true;
            }
            Class.forName(ANALYSIS_SDK_CLASS);
            isExistOuterSdk = true;
            return true;
        } catch (ClassNotFoundException ex) {
        }
        return false;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Throwable ignored) {

        }
        return null;
    }

    public static int getNetworkSubType(Context context) {
        ConnectivityManager connMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMan.getNetworkInfo(1);
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return 1;
        }
        networkInfo = connMan.getNetworkInfo(0);
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
            switch (networkInfo.getSubtype()) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                    return 2;

                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                case 17: // TD_SCDMA
                case 18: // TDS_HSDPA
                    return 3;

                case 13:
                    return 4;
            }
            return 0;
        } else {
            return -1;
        }
    }

    public static String getNetworkSubTypeName(int type) {
        return getNetworkSubTypeName(type, "NA");
    }

    public static String getNetworkSubTypeName(int type, String default_type_name) {
        switch (type) {
            case 1:
                return "WIFI";

            case 2:
                return "2G";

            case 3:
                return "3G";

            case 4:
                return "4G";

            case 0:
                return "NA";

            case -1:
                return "NONE";
        }
        return default_type_name;
    }

    public static String getNetworkSubTypeName(Context context) {
        return getNetworkSubTypeName(context, "NA");
    }

    public static String getNetworkSubTypeName(Context context, String default_type_name) {
        return getNetworkSubTypeName(getNetworkSubType(context), default_type_name);
    }

    public static int getNetworkType(Context context) {
        return getNetworkSubType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(getActiveNetworkInfo(context));
    }

    public static boolean isNetworkAvailable(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

}
