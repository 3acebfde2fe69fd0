/*
 * Helpers for the analytics bridge and for network state. The two exists checks probe for SDK
 * classes by name with Class.forName and cache only a positive answer, so a missing class is
 * probed again on every call. getNetworkSubType classifies the current connection into the TYPE_
 * codes, the name methods turn those codes into short labels, and isNetworkAvailable separately
 * checks the active network.
 */
package com.up.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Util {

    /**
     * Extra mobile subtype values that getNetworkSubType groups under 3G.
     */
    public static final int NETWORK_TD_SCDMA = 17;
    public static final int NETWORK_HUAWEI_TDS_HSDPA = 18;

    /**
     * Codes returned by getNetworkSubType: TYPE_NONE when neither Wi-Fi nor mobile is up,
     * TYPE_UNKNOWN for a connected mobile network with an unrecognized subtype.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_WIFI = 1;

    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;

    private static final String ANALYSIS_SDK_CLASS = "com.hola.sdk.HolaAnalysis";
    private static final String ANALYSIS_SDK_CORE_CLASS = "com.up.ads.tool.analysis.AnalysisCoreSdk";

    /**
     * Latched to true on the first successful lookup and never reset.
     */
    private static boolean isExistOuterSdk = false;
    private static boolean isExistCoreSdk = false;

    /**
     * A ClassNotFoundException means the class is absent; false is not cached, so the next call
     * tries Class.forName again.
     */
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

    /**
     * Any Throwable, such as a null service, gives null, which isNetworkAvailable treats as no
     * network.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Throwable ignored) {

        }
        return null;
    }

    /**
     * Wi-Fi is checked first and wins even if mobile is also up; Wi-Fi counts when merely
     * connecting, while mobile must also be available. Example: mobile on LTE with Wi-Fi off gives
     * TYPE_4G, which is 4. Unlike getActiveNetworkInfo, exceptions are not caught here.
     */
    public static int getNetworkSubType(Context context) {
        ConnectivityManager connMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return TYPE_WIFI;
        }
        networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return TYPE_2G;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case NETWORK_TD_SCDMA:
                case NETWORK_HUAWEI_TDS_HSDPA:
                    return TYPE_3G;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return TYPE_4G;
            }
            // A connected mobile network whose subtype matches no case above lands here.
            return TYPE_UNKNOWN;
        } else {
            return TYPE_NONE;
        }
    }

    public static String getNetworkSubTypeName(int type) {
        return getNetworkSubTypeName(type, "NA");
    }

    /**
     * TYPE_UNKNOWN always maps to "NA" whatever default is given; the default is used only for
     * codes outside -1 to 4, so type 7 returns default_type_name.
     */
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

    /**
     * Returns the same code as getNetworkSubType; there is no separate type classification.
     */
    public static int getNetworkType(Context context) {
        return getNetworkSubType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(getActiveNetworkInfo(context));
    }

    /**
     * Requires a fully connected network; a connecting one counts as unavailable, unlike the Wi-Fi
     * check in getNetworkSubType.
     */
    public static boolean isNetworkAvailable(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

}
