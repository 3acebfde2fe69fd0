/*
 * Drives a single rewarded-video wrapper that every placement shares, and relays its events to
 * Unity as named messages. The placement id arrives only at show time and is stored on the
 * wrapper, so each message carries the id of the most recent show. That id is null for events that
 * come before any show. setActivity must run first: the wrapper is built lazily on the first load,
 * readiness check or show that finds an activity, and is never replaced.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.debug.DebugMode;
import com.up.ads.wrapper.video.RewardVideoAdWrapper;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

public class RewardVideoManager {

    private static  RewardVideoManager instance;
    private Activity activity;
    /**
     * The single wrapper. It is never cleared, so its displayed flag stays true after the first
     * showing.
     */
    private RewardVideoWrapper wrapper;
    private UnitySendMessageCallback unityMessenger;
    /**
     * Built on the first loadReward call and reused for every later load.
     */
    UPRewardVideoLoadCallback loadCallback;


    public static RewardVideoManager getInstance(){
        synchronized (RewardVideoManager.class) {
            if (instance == null) {
                instance = new RewardVideoManager();
            }

            return instance;
        }
    }

    /**
     * Does nothing when there is no activity or a wrapper already exists. The wrapper listens to
     * itself, so SDK callbacks reach the shared listener.
     */
    private void createWrapper(){
        if (activity != null && wrapper == null) {
            wrapper = new RewardVideoWrapper(activity);
            wrapper.setUpVideoAdListener(wrapper);
            wrapper.listener = listener;
        }
    }

    protected void setActivity(Activity activity){
        this.activity = activity;
    }

    protected void setCallback(UnitySendMessageCallback unityMessenger){
        this.unityMessenger = unityMessenger;
    }

    /**
     * Turns each wrapper event into a Unity message tagged with wrapper.placeId, and drops it when
     * no callback is set. onVideoAbandoned sends the stored placeId, not its cpPlaceId argument.
     */
    private RewardVideoWrapper.RewardVideoListener listener = new RewardVideoWrapper.RewardVideoListener() {
        @Override
        public void onVideoClosed(RewardVideoWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("reward_didclose", "RewardVideo Ad onVideoAdClosed()", wrapper.placeId);
            }

        }

        @Override
        public void onVideoAbandoned(RewardVideoWrapper wrapper, String cpPlaceId) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("reward_didabandon", "RewardVideo Ad onVideoAdDontReward()", wrapper.placeId);
            }

        }

        @Override
        public void onVideoClicked(RewardVideoWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("reward_didclick", "RewardVideo Ad onVideoAdClicked()", wrapper.placeId);
            }
        }

        @Override
        public void onVideoOpened(RewardVideoWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("reward_didopen", "RewardVideo Ad onVideoAdDisplayed()", wrapper.placeId);
            }

        }

        @Override
        public void onVideoRewarded(RewardVideoWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("reward_didgiven", "RewardVideo Ad onVideoAdReward()", wrapper.placeId);
            }

        }

        @Override
        public void onVideoLoadFailed(RewardVideoWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("reward_didloadfail", "RewardVideo Ad onVideoAdLoadFail()", wrapper.placeId);
            }
        }

        @Override
        public void onVideoLoadSuccessed(RewardVideoWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("reward_didloadsuccess", "RewardVideo Ad onVideoAdLoadSuccess()", wrapper.placeId);
            }
        }
    };

    protected void reportPluginShowDid(String message){
        if (wrapper != null) {
            wrapper.reportPluginShowDid(message);
        }
    }

    /**
     * The wrapper is created before the callback is first built, and the activity check above
     * makes that creation succeed. The callback checks the wrapper again when the SDK answers.
     */
    protected void loadReward(){
        if (activity == null) return;
        if(loadCallback == null){
            if (wrapper == null) {
                createWrapper();
            }
            loadCallback = new UPRewardVideoLoadCallback() {
                @Override
                public void onLoadFailed() {
                    if (wrapper != null) {
                        listener.onVideoLoadFailed(wrapper);
                    }
                }

                @Override
                public void onLoadSuccessed() {
                    if (wrapper != null) {
                        listener.onVideoLoadSuccessed(wrapper);
                    }
                }
            };
        }

        wrapper.load(loadCallback);

    }

    protected void reportRewardGiven(String message){
        if (wrapper != null) {
            wrapper.reportRDRewardGiven(message);
        }
    }

    protected void reportRewardCancel(String message){
        if (wrapper != null) {
            wrapper.reportRDRewardCancel(message);
        }
    }

    /**
     * May create the wrapper as a side effect; returns false without an activity.
     */
    protected boolean isRewardReady(){
       if (activity == null) {
           return false;
       }
        if (wrapper == null) {
            createWrapper();
        }
       if (wrapper != null) {
           return wrapper.isReady();
       }
       return false;
    }

    protected void reportRewardClick(String message){
        if (wrapper != null) {
            wrapper.reportRDRewardClick(message);
        }
    }

    protected void reportRewardClose(String message){
        if (wrapper != null) {
            wrapper.reportRDRewardClose(message);
        }
    }

    //REWARD
    protected void showReward(String cpPlaceId) {
        // With no wrapper it logs and then creates one, so the readiness check below runs on a
        // real wrapper once the activity is set.
        if (activity == null) {
            PolyProxy.unityLogi("Reward ===>", "showReward show() fail, mGameActivity is ull "  );
            return;
        }
        if (this.wrapper == null) {
            PolyProxy.unityLogi("Reward ===>", "showReward show() fail, mSingleWrapper is ull "  );
            createWrapper();
        }
        PolyProxy.unityLogi("Reward ===>", "showReward : " + cpPlaceId+ ", loadview: " + this.wrapper.displayed + ",ready: " + this.wrapper.isReady());
        // placeId is stored before show, so callbacks during playback carry this id. The early
        // returns only skip the debug reports, which are sent when DebugMode is on.
        if (this.wrapper.isReady() ) {
            PolyProxy.unityLogi("Reward ===>", "showReward show() : " + cpPlaceId  );
            this.wrapper.placeId = cpPlaceId;
            this.wrapper.show(cpPlaceId);
            if(!DebugMode.isEnabled())return;
            this.wrapper.reportPluginShow("will show reward ad from plugin.");
        } else {
            if(!DebugMode.isEnabled())return;
            this.wrapper.reportPluginShow("try to show reward ad from plugin, but not ready.");
        }
    }

    /**
     * Adapts the SDK's rewarded-video callbacks into RewardVideoListener calls, passing itself so
     * the listener can read placeId.
     */
    private static class RewardVideoWrapper extends RewardVideoAdWrapper implements UPRewardVideoAdListener {
        RewardVideoListener listener;
        boolean displayed;
        String placeId;

        public RewardVideoWrapper(Activity activity){
            super(activity);
        }

        protected interface RewardVideoListener {
            void onVideoClosed(RewardVideoWrapper wrapper);

            void onVideoAbandoned(RewardVideoWrapper wrapper, String cpPlaceId);

            void onVideoClicked(RewardVideoWrapper wrapper);

            void onVideoOpened(RewardVideoWrapper wrapper);

            void onVideoRewarded(RewardVideoWrapper wrapper);

            void onVideoLoadFailed(RewardVideoWrapper wrapper);

            void onVideoLoadSuccessed(RewardVideoWrapper wrapper);
        }

        @Override
        public void onVideoAdClicked() {
            if (listener != null) {
                listener.onVideoClicked(this);
            }
        }

        @Override
        public void onVideoAdClosed() {
            if (listener != null) {
                listener.onVideoClosed(this);
            }
        }

        @Override
        public void onVideoAdDisplayed() {
            // Set before the listener is notified. showReward only logs this flag and does not use
            // it to decide whether to show.
            displayed = true;
            if (listener != null) {
                listener.onVideoOpened(this);
            }
        }

        @Override
        public void onVideoAdDontReward(String cpPlaceId) {
            if (listener != null) {
                listener.onVideoAbandoned(this, cpPlaceId);
            }
        }

        @Override
        public void onVideoAdReward() {
            if (listener != null) {
                listener.onVideoRewarded(this);
            }
        }


    }


}
