/*
 * Builds the flat string map of app, device and state values sent with ad requests; every value
 * goes in as a string, with flags encoded as "1"/"0" or "true"/"false" and some states as short
 * codes.
 */
package com.beldedor.playablead.business;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import com.beldedor.playablead.util.DeviceStateUtil;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.channel.Util;

import java.util.HashMap;

public class RequestParams {

    /**
     * Each call reads the current state, so orientation, volume, sound and battery values reflect
     * the moment of the call, and each call returns a new map.
     */
    public static HashMap<String, String> buildRequestParams(Context context, String appKey) {

        HashMap<String, String> params = new HashMap<>();
        params.put("__app_key", appKey);
        params.put("__os", "android");
        params.put("__ver_code", DeviceInfoHelper.getVersionName(context));
        params.put("__system_version", Build.VERSION.RELEASE);
        params.put("__language", DeviceInfoHelper.getLocale(context));
        params.put("__sta_token", DeviceInfoHelper.getUserId(context));
        params.put("__model", DeviceInfoHelper.getBuildModel());
        params.put("__brand", DeviceInfoHelper.getBuildBrand());
        params.put("__w", DeviceInfoHelper.getDmWidth(context));
        params.put("__h", DeviceInfoHelper.getDmHeight(context));
        params.put("__install_fb", DeviceInfoHelper.hasFB(context) ? "1" : "0");
        // "1" only when the storage state equals MEDIA_MOUNTED; storage mounted read-only, or any
        // other state, is sent as "0".
        params.put("__has_sd_card", Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "1" : "0");
        params.put("__gaid", DeviceInfoHelper.getGaid(context));
        params.put("__android_id", DeviceInfoHelper.getAndroidId(context));
        params.put("__target_api", String.valueOf(Build.VERSION.SDK_INT));
        // Any orientation other than landscape, undefined included, is sent as "p".
        params.put("__orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p");
        params.put("__net", Util.getNetworkSubTypeName(context));
        params.put("__device_type", DeviceStateUtil.isTablet(context) ? "tablet" : "phone");
        // "volume" is the only key here without the "__" prefix.
        params.put("volume", String.valueOf(DeviceStateUtil.getVolume(context)));
        // String.valueOf on a boolean gives "true" or "false", unlike the "1"/"0" flags above.
        params.put("__sound_enabled", String.valueOf(DeviceStateUtil.isSoundEnabled(context)));
        params.put("__battery_state", DeviceStateUtil.getBatteryState(context));
        params.put("__battery_level", String.valueOf(DeviceStateUtil.getBatteryLevel(context)));
        return params;
    }
}
