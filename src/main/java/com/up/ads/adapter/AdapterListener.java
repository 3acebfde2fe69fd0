package com.up.ads.adapter;

public interface AdapterListener {
	void onAdLoaded();
	void onAdError();
	void onAdShown();
	void onAdClosed();
}
