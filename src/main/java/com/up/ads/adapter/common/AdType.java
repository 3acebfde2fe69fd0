/*
 * Ad formats; placements and adapters are filtered and configured by these values.
 */
package com.up.ads.adapter.common;

/*
 * 广告类型
 */
public enum AdType {
    BANNER,
    RECTANGLE,
    INTERSTITIAL,
    REWARDVIDEO,
    EXIT
}
