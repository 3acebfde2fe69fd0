/*
 * Keeps one interstitial ad wrapper per placement id and relays each wrapper's ad events to Unity
 * as named messages that carry that placement id. setActivity must run before load, readiness or
 * show calls do anything; setCallback must run before any message reaches Unity. A wrapper is
 * built on first use with the stored activity and gets the shared listener, which sends the Unity
 * messages. When an ad closes, its wrapper is dropped from the map, so the next call for that id
 * starts with a fresh wrapper. The report methods never build a wrapper; they only forward to one
 * already stored.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.up.ads.wrapper.interstitial.InterstitialAdWrapper;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InterstitialManager {

    /**
     * Built on the first getInstance call, under the class lock.
     */
    private static InterstitialManager instance;
    private Activity activity;
    private UnitySendMessageCallback unityMessenger;
    /**
     * Keyed by placement id. Created on the first getOrCreateWrapper call, and an entry is removed
     * when that wrapper's ad closes.
     */
    private Map<String,InterstitialWrapper> wrappers;

    public static InterstitialManager getInstance(){
        synchronized (InterstitialManager.class) {
            if (instance == null) {
                instance = new InterstitialManager();
            }
        }
        return instance;
    }

    /**
     * Returns the stored wrapper for the id, or builds and stores one. For example, the first call
     * for "a" creates a wrapper, a second call returns the same one, and after its ad closes the
     * next call creates a new one.
     */
    private InterstitialWrapper getOrCreateWrapper(String cpPlaceId){
        if (wrappers == null) {
            wrappers = new ConcurrentHashMap<>(4);
        }

        InterstitialWrapper wrapper = null;

        synchronized (wrappers) {
            if (wrappers.containsKey(cpPlaceId)) {
                wrapper = wrappers.get(cpPlaceId);
            }
        }

        if (wrapper == null) {
            wrapper = new InterstitialWrapper(activity, cpPlaceId);
            // The wrapper is its own SDK listener, so the SDK's click, close and display callbacks
            // come back to it and are passed on to the shared listener.
            wrapper.setUpInterstitialAdListener(wrapper);
            wrapper.placeId = cpPlaceId;
            wrapper.listener = listener;
            synchronized (wrappers) {
                wrappers.put(cpPlaceId, wrapper);
            }
        }

        return wrapper;
    }

    protected void setActivity(Activity activity){
        this.activity = activity;
    }

    protected void setCallback(UnitySendMessageCallback unityMessenger){
        this.unityMessenger = unityMessenger;
    }

    /**
     * Shared by all wrappers. Each event becomes a Unity message whose last argument is the
     * wrapper's placement id, so Unity can tell placements apart. If no callback has been set, the
     * event is dropped.
     */
    private InterstitialWrapper.InterstitialListener listener = new InterstitialWrapper.InterstitialListener() {
        @Override
        public void onInterstitialClosed(InterstitialWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didclose", "Interstitial Ad onClosed()",wrapper.placeId);
            }
            // Removing the closed wrapper discards its displayed flag, which is set to true. The
            // next load or show for this id then gets a new wrapper with displayed false, and
            // showInterstitial needs that to show again.
            synchronized (wrappers) {
                if (wrappers.containsKey(wrapper.placeId)) {
                    wrappers.remove(wrapper.placeId);
                }
            }

        }

        @Override
        public void onInterstitialDisplayed(InterstitialWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didshow", "Interstitial Ad onDisplayed()",wrapper.placeId);
            }
        }

        @Override
        public void onInterstitialClicked(InterstitialWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didclick", "Interstitial Ad onClicked()",wrapper.placeId);
            }
        }

        @Override
        public void onInterstitialLoadFailed(InterstitialWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didloadfail", "Interstitial Ad loadfail()",wrapper.placeId);
            }
        }

        @Override
        public void onInterstitialLoadSuccessed(InterstitialWrapper wrapper) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didloadsuccess", "Interstitial Ad loadsuccess()",wrapper.placeId);
            }
        }
    };

    /**
     * Returns false when there is no activity. Otherwise it may create and store a wrapper as a
     * side effect before asking the SDK whether that wrapper is ready.
     */
    protected boolean isInterstitialReady(String cpPlaceId){
        if (activity == null) {
            return false;
        }
        InterstitialWrapper wrapper = getOrCreateWrapper(cpPlaceId);
        PolyProxy.unityLogi("Innter ===>", "showInterstitial : " + wrapper + ",cpPlaceId: " + cpPlaceId);
        if (wrapper != null) {
            return wrapper.isReady();
        }
        return false;
    }

    /**
     * Checks the activity first and then the placement id. Each failure sends
     * interstitial_didloadfail with a reason instead of returning without a word.
     */
    protected void loadInterstitial(String cpPlaceId){
        if (activity == null) {
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didloadfail","activity is null" ,cpPlaceId);
            }
            return;
        }

        if (TextUtils.isEmpty(cpPlaceId)) {
            PolyProxy.unityLogi("Innter ===>", "插件回调对象依赖的cp广告位不能为空");
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didloadfail", "the cpPlaceId is empty", cpPlaceId);
            }
            return;
        }

        InterstitialWrapper wrapper = getOrCreateWrapper(cpPlaceId);

        if (wrapper != null){
            wrapper.loadAd();
        }else{
            if (unityMessenger != null) {
                unityMessenger.invokeUnitySendMessage("interstitial_didloadfail","Interstitial Wrapper is not created" ,cpPlaceId);
            }
        }
    }

    /**
     * Looks the id up without creating a wrapper, so the report is skipped for a placement that
     * has no stored wrapper.
     */
    protected void reportDidShow(String cpPlaceId,String message){
        InterstitialWrapper wrapper = null;
        if (wrappers.containsKey(cpPlaceId)) {
            wrapper = wrappers.get(cpPlaceId);
        }

        if (wrapper != null){
            wrapper.reportILDidShow(message);
        }
    }

    /**
     * Shows only a wrapper that is ready and has not displayed yet. When the ad is not shown,
     * nothing is sent to Unity.
     */
    protected void showInterstitial(String cpPlaceId) {
        if (activity == null) {
            return;
        }
        InterstitialWrapper wrapper = getOrCreateWrapper(cpPlaceId);
        PolyProxy.unityLogi("Innter ===>", "showInterstitial : " + cpPlaceId + ", loadview: " + wrapper.displayed  + ",ready: " + wrapper.isReady());
        if (!wrapper.displayed && wrapper.isReady()) {
            PolyProxy.unityLogi("Innter ===>", "showInterstitial show()");
            wrapper.show();
        }
    }

    /**
     * Uses the same lookup-only rule as reportDidShow.
     */
    protected void reportDidClose(String cpPlaceId,String message){
        InterstitialWrapper wrapper = null;
        if (wrappers.containsKey(cpPlaceId)) {
            wrapper = wrappers.get(cpPlaceId);
        }
        if (wrapper != null){
            wrapper.reportILDidClose(message);
        }
    }

    /**
     * Uses the same lookup-only rule as reportDidShow.
     */
    protected void reportDidClick(String cpPlaceId,String message){
        InterstitialWrapper wrapper = null;
        if (wrappers.containsKey(cpPlaceId)) {
            wrapper = wrappers.get(cpPlaceId);
        }

        if (wrapper != null){
            wrapper.reportILDidClick(message);
        }
    }

    /**
     * Adapts the SDK wrapper's callbacks into InterstitialListener calls, passing itself so the
     * listener can read placeId.
     */
    private static class InterstitialWrapper extends InterstitialAdWrapper implements UPInterstitialAdListener {

        String placeId;
        /**
         * Set to true in onDisplayed and never reset; after a close the wrapper is replaced
         * instead.
         */
        boolean displayed;
        InterstitialListener listener;
        UPInterstitialLoadCallback loadCallback;

        public InterstitialWrapper(Activity activity, String cpPlaceId) {
            super(activity, cpPlaceId);
        }

        protected interface InterstitialListener{

            void onInterstitialClosed(InterstitialWrapper wrapper);

            void onInterstitialDisplayed(InterstitialWrapper wrapper);

            void onInterstitialClicked(InterstitialWrapper wrapper);

            void onInterstitialLoadFailed(InterstitialWrapper wrapper);

            void onInterstitialLoadSuccessed(InterstitialWrapper wrapper);

        }

        /**
         * The load callback is built on the first load and reused by later loads of this wrapper.
         * It forwards success and failure to the listener.
         */
        public void loadAd(){
            if(loadCallback == null){
                loadCallback = new UPInterstitialLoadCallback() {
                    @Override
                    public void onLoadFailed(String msg) {
                        if(listener!=null){
                            listener.onInterstitialLoadFailed(InterstitialWrapper.this);
                        }
                    }

                    @Override
                    public void onLoadSuccessed(String msg) {
                        if(listener!=null){
                            listener.onInterstitialLoadSuccessed(InterstitialWrapper.this);
                        }
                    }
                };
            }
            load(loadCallback);
        }


        @Override
        public void onClicked() {
            if (listener != null) {
                listener.onInterstitialClicked(this);
            }
        }

        @Override
        public void onClosed() {
            if (listener != null) {
                listener.onInterstitialClosed(this);
            }
        }

        @Override
        public void onDisplayed() {
            // Set before the listener is notified, so showInterstitial sees the wrapper as
            // displayed from then on.
            displayed = true;
            if (listener != null) {
                listener.onInterstitialDisplayed(this);
            }
        }
    }
}
