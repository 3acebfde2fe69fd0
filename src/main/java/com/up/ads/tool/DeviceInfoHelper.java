/*
 * Collects device and app facts as plain values for reporting. Most values are read at call time
 * from the Context, Build, Settings or the default locale, and the user and device IDs come from
 * UpAnalysis. Package lookups that fail fall back to 0 or an empty string instead of throwing. The
 * advertising ID is the only cached value: once fetched it is stored through SpHelper, and it is
 * returned only while AccessPrivacyInfoManager allows it.
 */
package com.up.ads.tool;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.up.channel.UpAnalysis;

import java.util.Locale;

/**
 * 设备与应用信息
 */
public class DeviceInfoHelper {
    private static final String KEY_GAID = "key_gaid";
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Any failure, such as a missing package, yields 0.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName becomes an empty string, so callers never receive null.
            return name == null ? "" : name;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getLocale(Context context) {
        // The context argument is not used. The value comes from the default locale, for example
        // "en_US".
        return Locale.getDefault().toString();
    }

    public static String getUserId(Context context) {
        return UpAnalysis.getUserId(context);
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }

    public static String getBuildBrand() {
        return Build.BRAND;
    }

    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDmWidth(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
    }

    public static String getDmHeight(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * 是否安装了 Facebook
     */
    public static boolean hasFB(Context context) {
        try {
            // getPackageInfo throws when the package is absent, so the catch that returns false is
            // the normal not-installed path.
            return context.getPackageManager().getPackageInfo("com.facebook.katana", 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 用户允许时取 GAID：先读 SP 的缓存，没有时在工作线程向 Google Play 服务查询
     */
    public static String getGaid(Context context) {
        try {
            // The privacy check comes first. When it fails, the method returns "" without reading
            // the cache.
            if (!AccessPrivacyInfoManager.isGetGaidAllowed(context)) {
                return "";
            }
            String gaid = SpHelper.getString(context, KEY_GAID);
            if (!TextUtils.isEmpty(gaid)) {
                return gaid;
            }
            // AdvertisingIdClient blocks and is not allowed on the main thread. On the main thread
            // an uncached ID therefore yields "", and a later call from a worker thread fills the
            // cache.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                if (!TextUtils.isEmpty(id)) {
                    // An empty ID is not cached, so the next call asks again.
                    SpHelper.putString(context, KEY_GAID, id);
                    return id;
                }
            }
        } catch (Throwable e) {
            // 没有 Google Play 服务等
        }
        return "";
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAId(Context context) {
        return getAndroidId(context);
    }

    public static String getDId(Context context) {
        return UpAnalysis.getDId(context);
    }

    public static String getOrientation(Context context) {
        // Any orientation other than landscape, including undefined, reports "p".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }
}
