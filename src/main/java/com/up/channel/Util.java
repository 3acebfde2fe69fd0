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
            return TYPE_WIFI;
        }
        networkInfo = connMan.getNetworkInfo(0);
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
            switch (networkInfo.getSubtype()) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                    return TYPE_2G;

                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                case NETWORK_TD_SCDMA:
                case NETWORK_HUAWEI_TDS_HSDPA:
                    return TYPE_3G;

                case 13:
                    return TYPE_4G;
            }
            return TYPE_UNKNOWN;
        } else {
            return TYPE_NONE;
        }
    }

    public static String getNetworkSubTypeName(int type) {
        return getNetworkSubTypeName(type, "NA");
    }

    public static String getNetworkSubTypeName(int type, String default_type_name) {
        switch (type) {
            case TYPE_WIFI:
                return "WIFI";

            case TYPE_2G:
                return "2G";

            case TYPE_3G:
                return "3G";

            case TYPE_4G:
                return "4G";

            case TYPE_UNKNOWN:
                return "NA";

            case TYPE_NONE:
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
