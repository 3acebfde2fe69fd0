/*
 * Rewarded video wrapper on one fixed placement; the caller's place ID is supplied on each show
 * instead. show resets a reward flag that onAdRewarded sets. If no reward came, the listener hears
 * onVideoAdDontReward with that place ID before onVideoAdClosed, and then the ad is refilled. The
 * report methods log receive events as method:id, while reportPluginShow logs a send event with
 * the raw text.
 */
package com.up.ads.wrapper.video;

import android.app.Activity;

import com.up.ads.adapter.AdapterListener;
import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.callback.AdLoadCallback;
import com.up.ads.report.OnlineReporter;
import com.up.ads.wrapper.AdWrapper;

/**
 * 激励视频广告，广告位为 REWARDVIDEO_rewarded_video
 */
public class RewardVideoAdWrapper extends AdWrapper {
    private UPRewardVideoAdListener listener;
    /**
     * Overwritten by each show. The close callback reads this field, so it reports the place ID of
     * the latest show.
     */
    private String cpPlaceId;
    private boolean rewarded;

    public RewardVideoAdWrapper(Activity activity) {
        super(activity, AdType.REWARDVIDEO + "_rewarded_video");
    }

    public void setUpVideoAdListener(UPRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void load(final UPRewardVideoLoadCallback callback) {
        boolean found = requestAd(new AdLoadCallback() {
            @Override
            public void onLoadSuccess(String adUnitId) {
                callback.onLoadSuccessed();
            }

            @Override
            public void onLoadFailed(String adUnitId, String message) {
                callback.onLoadFailed();
            }
        });
        // Failure carries no reason, whether the placement is missing or a unit failed to load.
        if (!found) {
            callback.onLoadFailed();
        }
    }

    public void show(String cpPlaceId) {
        this.cpPlaceId = cpPlaceId;
        // Reset on every show so that a reward from an earlier ad cannot suppress the no-reward
        // callback.
        rewarded = false;
        showAd(new AdapterListener() {
            @Override
            public void onAdOpened() {
                listener.onVideoAdDisplayed();
            }

            @Override
            public void onAdClicked() {
                listener.onVideoAdClicked();
            }

            @Override
            public void onAdRewarded() {
                rewarded = true;
                listener.onVideoAdReward();
            }

            @Override
            public void onAdClosed() {
                if (!rewarded) {
                    listener.onVideoAdDontReward(RewardVideoAdWrapper.this.cpPlaceId);
                }
                listener.onVideoAdClosed();
                refill();
            }
        });
    }

    private void report(String method, String id) {
        // For example, reportRDRewardGiven with id "7" sends "reportRDRewardGiven:7".
        OnlineReporter.reportMethodReceive(method + ":" + id);
    }

    public void reportPluginShowDid(String id) {
        report("reportPluginShowDid", id);
    }

    public void reportRDRewardGiven(String id) {
        report("reportRDRewardGiven", id);
    }

    public void reportRDRewardCancel(String id) {
        report("reportRDRewardCancel", id);
    }

    public void reportRDRewardClick(String id) {
        report("reportRDRewardClick", id);
    }

    public void reportRDRewardClose(String id) {
        report("reportRDRewardClose", id);
    }

    public void reportPluginShow(String text) {
        OnlineReporter.reportMethodSend(text);
    }
}
