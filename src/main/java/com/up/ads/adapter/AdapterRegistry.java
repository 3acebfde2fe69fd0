/*
 * Process-wide static holder for one AdapterListener per ad kind: interstitial, reward, banner and
 * splash. Each setter replaces the previous listener for its kind. Each getter returns whatever
 * was set last, or null before any set.
 */
package com.up.ads.adapter;

public class AdapterRegistry {
	private static AdapterListener interstitialListener,rewardListener,bannerListener,splashListener;
	public static AdapterListener getInterstitialListener() {
		return interstitialListener;
	}

	public static void setInterstitialListener(AdapterListener listener) {
		interstitialListener = listener;
	}

	public static AdapterListener getRewardListener() {
		return rewardListener;
	}

	public static void setRewardListener(AdapterListener listener) {
		rewardListener = listener;
	}

	public static AdapterListener getBannerListener() {
		return bannerListener;
	}

	public static void setBannerListener(AdapterListener listener) {
		bannerListener = listener;
	}
	
	public static AdapterListener getSplashListener() {
		return splashListener;
	}

	public static void setSplashListener(AdapterListener listener) {
		splashListener = listener;
	}

}
