/*
 * Routes analytics calls to whichever statistics SDK is on the classpath, preferring the one
 * checked by Util.analysisSdkExists over the core SDK and doing nothing when neither is found.
 * init sets up the chosen SDK once per process, guarded by a static flag, and passes
 * ReportUrl.useOfficialHost to the core SDK, so that flag must be set before init. The id getters
 * catch every Throwable and fall back to an empty string, while count, the log overloads and
 * setCustomerId let exceptions from the SDK propagate.
 */
package com.up.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.tool.AdLogger;
import com.up.ads.tool.analysis.AnalysisCoreSdk;
import com.up.ads.tool.analysis.AnalysisSdk;

import java.util.List;
import java.util.Map;

public class UpAnalysis {

    /**
     * Set once either SDK has been initialized; later init calls skip initialization, so the first
     * call with non-empty product and channel ids decides the setup.
     */
    private static boolean sChannelInited = false;

    /**
     * The context is not passed on; the tag goes to the outer SDK when present, otherwise to the
     * core SDK.
     */
    public static void count(Context context, String tag) {
        if (Util.analysisSdkExists()) {
            AnalysisSdk.count(tag);
        } else if (Util.analysisCoreSdkExists()) {
            AnalysisCoreSdk.count(tag);
        }
    }

    /**
     * Failures from either SDK are caught and printed so the caller carries on.
     */
    public static void disableAccessPrivacyInformation() {
        try {
            if (Util.analysisSdkExists()) {
                AnalysisSdk.disableAccessPrivacyInformation();
            } else if (Util.analysisCoreSdkExists()) {
                AnalysisCoreSdk.disableAccessPrivacyInformation();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Passing false only logs a message; it does not switch debug mode off in either SDK.
     */
    public static void enableDebugMode(boolean flag) {
        if (flag) {
            AdLogger.log("聚合广告统计包，开启debug模式！！！");
            try {
                if (Util.analysisSdkExists()) {
                    AnalysisSdk.enableDebugMode(true);
                } else if (Util.analysisCoreSdkExists()) {
                    AnalysisCoreSdk.enableDebugMode(true);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        } else {
            AdLogger.log("聚合广告统计包，不开启debug模式！！！");
        }
    }

    /**
     * Starts from an empty string so that a missing SDK, a null result or an exception all yield
     * "".
     */
    public static String getAId(Context context) {
        String str = "";
        try {
            if (Util.analysisSdkExists()) {
                str = AnalysisSdk.getAId(context);
            } else if (Util.analysisCoreSdkExists()) {
                str = AnalysisCoreSdk.getAId(context);
            }
            if (str == null ) {
                str = "";
            }
        } catch (Throwable exception) {
            Log.i(AdLogger.TAG, "Analysis getAId exception:"+exception);
            exception.printStackTrace();
        }
        return str;
    }

    public static String getCustomerId() {
        String str = "";
        try {
            if (Util.analysisSdkExists()) {
                str = AnalysisSdk.getCustomerId();
            } else if (Util.analysisCoreSdkExists()) {
                str = AnalysisCoreSdk.getCustomerId();
            }
            if (str == null) {
                str = "";
            }
        } catch (Throwable exception) {
            Log.i(AdLogger.TAG, "Analysis getCustomerId exception:"+exception);
            exception.printStackTrace();
        }
        return str;
    }

    public static String getDId(Context context) {
        String str = "";
        try {
            if (Util.analysisSdkExists()) {
                str = AnalysisSdk.getDId(context);
            } else if (Util.analysisCoreSdkExists()) {
                str = AnalysisCoreSdk.getDId(context);
            }
            if (str == null) {
                str = "";
            }
        } catch (Throwable exception) {
            Log.i(AdLogger.TAG, "Analysis getDId exception:"+exception);
            exception.printStackTrace();
        }
        return str;
    }

    public static String getOpenId(Context context) {
        String str = "";
        try {
            if (Util.analysisSdkExists()) {
                str = AnalysisSdk.getOpenId(context);
            } else if (Util.analysisCoreSdkExists()) {
                str = AnalysisCoreSdk.getOpenId(context);
            }
        } catch (Throwable exception) {
            Log.i(AdLogger.TAG, "Analysis getOpenId exception:"+exception);
            exception.printStackTrace();
        }
        return str;
    }

    /**
     * The outer SDK takes the context and the core SDK does not; any Throwable, or no SDK at all,
     * gives "".
     */
    public static String getProductId(Context context) {
        try {
            if (Util.analysisSdkExists()) {
                return AnalysisSdk.getProductId(context);
            }
            if (Util.analysisCoreSdkExists()) {
                return AnalysisCoreSdk.getProductId();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String getUserId() {
        try {
            if (Util.analysisSdkExists()) {
                return AnalysisSdk.getUserId();
            }
            if (Util.analysisCoreSdkExists()) {
                return AnalysisCoreSdk.getUserId();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Ignores the context and delegates to the no-argument getUserId.
     */
    public static String getUserId(Context context) {
        return getUserId();
    }

    /**
     * context must be non-null because its application context is taken first, so the SDKs receive
     * the application-wide context rather than the component that was passed.
     */
    public static void init (Context context, String productId, String channelId) {
        context = context.getApplicationContext();
        Log.i(AdLogger.TAG, "productId:"+productId);
        Log.i(AdLogger.TAG, "channelId:"+channelId);
        if (Util.analysisSdkExists()) {
            Log.i(AdLogger.TAG, "已经单独接入了统计SDK, 不使用内部统计");
            // An empty productId or channelId skips initialization and leaves the flag false, so a
            // later call with real ids can still initialize.
            if (!sChannelInited && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(channelId)) {
                AnalysisSdk.init(context, productId, channelId);
                sChannelInited = true;
                Log.i(AdLogger.TAG, "outer sdk inited:"+sChannelInited);
            }
        } else {
            // Taken whenever the outer SDK is absent; it calls the core SDK directly and hands it
            // the current ReportUrl.useOfficialHost value.
            Log.i(AdLogger.TAG, "没有单独接入统计SDK，使用内部统计");
            if (!sChannelInited && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(channelId)) {
                AnalysisCoreSdk.init(context, productId, channelId, ReportUrl.useOfficialHost);
                sChannelInited = true;
            }
            Log.i(AdLogger.TAG, "finish to init analysis SDK："+sChannelInited);
        }
    }

    /**
     * The log overloads share one pattern: outer SDK first, core SDK otherwise, and no call when
     * neither class is found; the context is not forwarded.
     */
    public static void log(Context context, String eventName) {
        if (Util.analysisSdkExists()) {
            AnalysisSdk.log(eventName);
        } else if (Util.analysisCoreSdkExists()) {
            AnalysisCoreSdk.log(eventName);
        }
    }

    public static void log(Context context, String eventName, String eventData) {
        if (Util.analysisSdkExists()) {
            AnalysisSdk.log(eventName, eventData);
        } else if (Util.analysisCoreSdkExists()) {
            AnalysisCoreSdk.log(eventName, eventData);
        }
    }

    public static void log(Context context, String eventName, List<Map<String, String>> eventData) {
        if (Util.analysisSdkExists()) {
            AnalysisSdk.log(eventName, eventData);
        } else if (Util.analysisCoreSdkExists()) {
            AnalysisCoreSdk.log(eventName, eventData);
        }
    }

    public static void log(Context context, String eventName, Map<String, String> eventData) {
        if (Util.analysisSdkExists()) {
            AnalysisSdk.log(eventName, eventData);
        } else if (Util.analysisCoreSdkExists()) {
            AnalysisCoreSdk.log(eventName, eventData);
        }
    }

    /**
     * Same dispatch as the log overloads; exceptions from the SDK are not caught here.
     */
    public static void setCustomerId(String customerId) {
        if (Util.analysisSdkExists()) {
            AnalysisSdk.setCustomerId(customerId);
        } else if (Util.analysisCoreSdkExists()) {
            AnalysisCoreSdk.setCustomerId(customerId);
        }
    }

}
