/*
 * Interstitial wrapper for one caller placement ID. load turns the base class's unit-level
 * callbacks into the caller's load callback. show bridges adapter events to the
 * UPInterstitialAdListener and refills after close. The report methods send receive events tagged
 * with the placement ID.
 */
package com.up.ads.wrapper.interstitial;

import android.app.Activity;

import com.up.ads.adapter.AdapterListener;
import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.report.OnlineReporter;
import com.up.ads.wrapper.AdWrapper;

/**
 * 插屏广告，广告位为 INTERSTITIAL_<cpPlaceId>
 */
public class InterstitialAdWrapper extends AdWrapper {
    private String cpPlaceId;
    private UPInterstitialAdListener listener;

    public InterstitialAdWrapper(Activity activity, String cpPlaceId) {
        super(activity, AdType.INTERSTITIAL + "_" + cpPlaceId);
        this.cpPlaceId = cpPlaceId;
    }

    public void setUpInterstitialAdListener(UPInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load(final UPInterstitialLoadCallback callback) {
        boolean found = requestAd(new AdLoadCallback() {
            @Override
            public void onLoadSuccess(String adUnitId) {
                // The ad unit ID is passed as the message argument.
                callback.onLoadSuccessed(adUnitId);
            }

            @Override
            public void onLoadFailed(String adUnitId, String message) {
                callback.onLoadFailed(message);
            }
        });
        // A missing placement fails at once with "placement not found". Otherwise results arrive
        // later through the strategy callback.
        if (!found) {
            callback.onLoadFailed("placement not found");
        }
    }

    public void show() {
        // The listener field is read when each event fires, not when show is called, so it must be
        // set by then.
        showAd(new AdapterListener() {
            @Override
            public void onAdOpened() {
                listener.onDisplayed();
            }

            @Override
            public void onAdClicked() {
                listener.onClicked();
            }

            @Override
            public void onAdRewarded() {
            }

            @Override
            public void onAdClosed() {
                listener.onClosed();
                // refill runs after the caller's onClosed, so the next ad loads only once this one
                // is finished.
                refill();
            }
        });
    }

    public void reportILDidShow(String customerId) {
        // The text has the form method:placeId:customerId, for example reportILDidShow:home:42.
        OnlineReporter.reportMethodReceive("reportILDidShow:" + cpPlaceId + ":" + customerId);
    }

    public void reportILDidClose(String customerId) {
        OnlineReporter.reportMethodReceive("reportILDidClose:" + cpPlaceId + ":" + customerId);
    }

    public void reportILDidClick(String customerId) {
        OnlineReporter.reportMethodReceive("reportILDidClick:" + cpPlaceId + ":" + customerId);
    }
}
