/*
 * Builds the SDK's file paths, all under one fixed folder inside the app's files directory, with
 * one subfolder per kind of data. It only joins strings and creates no directories. For example,
 * getFilePath(context, name) gives <files>/<sdk folder>/pa_config/name.
 */
package com.beldedor.playablead.business;

import android.content.Context;

import java.io.File;

// Folders of the playable SDK, all under files/beldedor_playable
public final class PathUtil {

    /**
     * Same value as UPAdsSdk.SDK_VERSION; SdkInfo reads this constant.
     */
    public static final String SDK_VERSION = "3006.8";

    private static String root(Context context, String folder) {
        return context.getFilesDir() + File.separator + "beldedor_playable" + File.separator + folder;
    }

    // cached video_ads answers
    public static String getFilePath(Context context, String name) {
        return root(context, "pa_config") + File.separator + name;
    }

    // unzipped playable ads
    public static String getStorageDir(Context context, String name) {
        return root(context, "pa_res") + File.separator + name;
    }

    // cached recommended ad lists
    public static String getConfigPath(Context context, String name) {
        return root(context, "paht_config") + File.separator + name;
    }

    public static String getConfigRootPath(Context context) {
        return root(context, "paht_ad_config");
    }

    // per recommended ad config
    public static String getAdConfigPath(Context context, String name) {
        return getConfigRootPath(context) + File.separator + name;
    }

    public static String getGameRootPath(Context context) {
        return root(context, "paht_res");
    }

    // recommended ads unzip where they are looked up
    public static String getUnzipTempPath(Context context) {
        return getGameRootPath(context);
    }

    public static String getResourcePath(Context context, String name) {
        return getGameRootPath(context) + File.separator + name;
    }
}
