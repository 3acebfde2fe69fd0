/*
 * Exposes the playable SDK's version string, taken from PathUtil.SDK_VERSION.
 */
package com.beldedor.playablead.business;

public final class SdkInfo {
    public static final String sdkVersion = PathUtil.SDK_VERSION;
}
