/*
 * Callbacks for an ad's open, click, reward and close events.
 */
package com.up.ads.adapter;

public interface AdapterListener {
	void onAdOpened();
	void onAdClicked();
	void onAdRewarded();
	void onAdClosed();
}
